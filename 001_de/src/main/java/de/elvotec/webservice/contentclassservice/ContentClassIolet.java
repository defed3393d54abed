/*
 * Validates a content class sent in an iolet request and returns the validation result as an HTML
 * page. The request value goes to the SOAP service implementation's validateContentClass with a
 * null second argument. Each returned report adds its source and numbered errors to a StringBuffer
 * body, and the finished markup is wrapped in an IoletResponse.
 */
package de.elvotec.webservice.contentclassservice;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.app.io.IoletResponseFactory;
import de.elvotec.api.app.iolet.IoletAdapter;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;

@RevisionInfo( revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $" )
public class ContentClassIolet
extends IoletAdapter{

    /**
     * CSS written into the page head so that span elements with class error in the appended
     * sources show red and underlined.
     */
    public static final String ERROR_MARK_STYLE = "span.error{color:red;text-decoration:underline;}";


    public final IoletResponse doCheckContentClass( CoaSession session, IoletRequest req )
    throws Exception
    {
        String content = (String) req.getValue();
        ContentClassServiceSoapBindingImpl service = new ContentClassServiceSoapBindingImpl();
        ContentClassValidationReply reply = service.validateContentClass( content, null );
        StringBuffer result = new StringBuffer();
        result.append("<html><head>\n");
        result.append("<style>\n");
        result.append(ERROR_MARK_STYLE);
        result.append("\n</style>\n");
        result.append("</head><body>");
        try{
            // With a null reply the page is only the head and an empty body.
            if( reply != null ) {

                // list each report with its source and errors
                ContentClassXmlReport[] reports = reply.getReports();
                for( int i=0; i<reports.length; i++) {
                    Console.out.println("---");
                    Console.out.println(reports[i].getName());
                    Console.out.println("---");
                    String source = reports[i].getSource();
                    // The source is appended without escaping, so its markup renders as HTML,
                    // while error messages below are entity-escaped.
                    result.append(source).append("<br><br>\n");
                    ContentClassXmlError[] errors = reports[i].getErrors();
                    if( errors != null ) {
                        for( int j=0; j<errors.length; j++ ) {
                            // Each error becomes one line such as "12 : message<br>".
                            result.append(errors[j].getNumber()).append(" : ").append(BasicStringTool.replaceBasicEntities(errors[j].getMessage())).append("<br>\n");
                        }
                    }
                    result.append("<hr>\n");
                }
                
            }
        }catch( Exception ex ) {
            // A failure here is only logged, so the page is still closed and returned with
            // whatever was appended so far.
            ex.printStackTrace(Console.err);
        }
        result.append("</body></html>");

        IoletResponse response = IoletResponseFactory.getIoletResponse(result.toString());
        return response;
    }


}
