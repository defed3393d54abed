/*
 * Validates content class text against XML schemas for a SOAP service. Each public service method
 * logs its call through WSLog and then hands off to a private implementation. Schema validators
 * are kept in the cache reached through the static XmlSyntaxValidator.getCache(), keyed by string.
 * setXmlSchema adds or removes entries there, while validation looks up the caller's key or lazily
 * loads the default schema from WEB-INF under DEFAULT_VALIDATOR_KEY. Results come back as reply
 * objects carrying a numeric return code and, for validation, an HTML report body.
 */
package de.elvotec.webservice.contentclassservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.webservice.VersionInfoReply;
import de.elvotec.webservice.WSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

@RevisionInfo( revision = "$Revision: 1.22 $", name = "$Name: 11.0.0.329_201201102318 $" )
public class ContentClassServiceSoapBindingImpl implements ContentClassService, ContentClassValidateConstants {

    /**
     * Only consulted to decide whether the full schema text goes into the result log.
     */
    private static  Logger webservicesLogger = LoggerFactory.getLogger(BasicLoggerConstants.WEBSERVICES);

    public VersionInfoReply getServiceVersion() throws RemoteException {
        WSLog.logCall(6, "getServiceVersion");
        return new VersionInfoReply( 0,
                                     "$Revision: 1.22 $"
                                   );
    }
    
    public ContentClassValidationReply validateContentClass( String content, String key ) throws RemoteException {
        WSLog.logCall(6, "validateContentClass( " + content + "," + key + ")");
        return validateContentClassImpl( content, key );
    }
    
    public void setXmlSchema( String key, String xmlSchema ) throws RemoteException {
        WSLog.logCall(6, "setXmlSchema( " + key + "," + xmlSchema + ")");
        setXmlSchemaImpl( key, xmlSchema );
    }

    public ContentClassXmlSchemaReply getDefaultXmlSchema() throws RemoteException{
        WSLog.logCall(6, "getDefaultXmlSchemaImpl()" );
        return getDefaultXmlSchemaImpl();
    }


    // ---------------------------------------------------------------------------------------------------
    // service implementation

    private ContentClassXmlSchemaReply getDefaultXmlSchemaImpl(){
        // The return code is 0 on success or ERRCODE_NODEFAULT_SCHEMA (-11) when reading the file
        // throws. On failure the schema field of the reply is left unset.
        ContentClassXmlSchemaReply reply = new ContentClassXmlSchemaReply();
        String schema = null;
        
        try {
            schema = readDefaultXmlSchema();
            reply.setXmlSchema( schema );
            reply.setReturnCode(0);
            // The whole schema is logged only at trace level, since it can be large.
            if( webservicesLogger.isTraceEnabled() ) {
                WSLog.logResult(6, "getDefaultXmlSchemaImpl()", "returnCode=0 schema=" + schema );
            }else {
                WSLog.logResult(6, "getDefaultXmlSchemaImpl()", "returnCode=0" );
            }
        }catch( IOException ex ) {
            WSLog.logException(6, ex );
            WSLog.logResult(6, "getDefaultXmlSchemaImpl()", "returnCode=" + ERRCODE_NODEFAULT_SCHEMA );
            reply.setReturnCode(ERRCODE_NODEFAULT_SCHEMA);
        }

        return reply;
    }

    private ContentClassValidationReply validateContentClassImpl( String content, String key ) {
        ContentClassValidationReply reply = new ContentClassValidationReply();
        // This sentinel survives only if an exception escapes before a lookup fails or the content
        // validator returns, so -999 marks an unexpected failure.
        int returnCode = -999;
        try {
            XmlSyntaxValidator xmlValidator = null;
            if( key != null && key.length()>0 ) {
                // look up a schema registered under the caller's key
                xmlValidator = XmlSyntaxValidator.getCache().get(key);
                // An unknown key yields -12 with no fallback to the default schema.
                if( xmlValidator == null ) returnCode = ERRCODE_UNKNOWN_SCHEMA;
            }else{
                // use the schema from WEB-INF
                xmlValidator = forceDefaultValidator();
                if( xmlValidator == null ) returnCode = ERRCODE_NODEFAULT_SCHEMA;
            }

            // validate the content class
            if( xmlValidator != null ) {
                ContentClassValidator ccValidator = new ContentClassValidator();
                // Per ContentClassValidator, this is 0 when every candidate passes and -1 if any
                // fails. Its reports are stored on the reply, which the report body below reads.
                returnCode = ccValidator.validateContentClass( content, xmlValidator, reply );
            }

            // build the html body
            StringBuilder reportBody = createReportBody( content, reply );
            reply.setReportBody( reportBody.toString() );
        }catch( Exception ex ) {
            WSLog.logException(6, ex );
        }
        // Set after the try block so the code reaches the reply even when an exception was caught.
        reply.setReturnCode(returnCode);
        WSLog.logResult(6, "validateContentClass(...)", "returnCode=" + returnCode );
        return reply;
    }

    private boolean setXmlSchemaImpl( String key, String xmlSchema ) {
        // The schema is trimmed before the emptiness test, so a null or empty schema removes the
        // key.
        xmlSchema = fixEncoding(xmlSchema);
        if( xmlSchema != null && xmlSchema.length()>0 ) {
            XmlSyntaxValidator validator = null;
            try{
                // If the constructor rejects the schema, the exception is logged, put never runs,
                // any earlier validator for the key stays cached, and false is returned.
                validator = new XmlSyntaxValidator(xmlSchema);
                XmlSyntaxValidator.getCache().put( key, validator );
            }catch( Exception e ) {
                WSLog.logException(6, e );
            }
            return (validator != null);
        }else {
            // xmlSchema empty -> remove from cache
            XmlSyntaxValidator.getCache().remove(key);
            return true;
        }
    }


    /**
     * Cuts off anything in front of the first '<' of the schema.
     * @param xmlSchema String
     * @return String
     */
    private String fixEncoding(String xmlSchema) {
        if( xmlSchema == null ) {
            return null;
        }
        // For example, "xx<xs:schema/>" becomes "<xs:schema/>", while text without any '<' is
        // returned unchanged.
        int index = xmlSchema.indexOf('<');
        if( index >= 0 ) {
            xmlSchema = xmlSchema.substring(index);
        }
        return xmlSchema;
    }

    private String readDefaultXmlSchema() 
    throws IOException
    {
        String DEFAULT_SCHEMA_PATH = "/additions/xml/templateeditor/dynament_declaration.xml";

        // The file under the WEB-INF directory is decoded as UTF-16. A missing or unreadable file
        // surfaces as an IOException to the caller.
        String filePath = FileNames.getWebInfDir()+DEFAULT_SCHEMA_PATH;
        String result = FileUtils.readFileToString(new File(filePath),"UTF-16");
        return result;
    }

    private XmlSyntaxValidator forceDefaultValidator() 
    {
        // The default validator is built once and then served from the cache, so the file is not
        // reread. A failed build is logged and returns null, and the next call tries again.
        // Calling setXmlSchema with the same key string replaces or removes this entry.
        XmlSyntaxValidator validator = XmlSyntaxValidator.getCache().get(DEFAULT_VALIDATOR_KEY);
        if( validator == null ) {
            try{
                String schema =readDefaultXmlSchema();
                validator = new XmlSyntaxValidator( schema );

                XmlSyntaxValidator.getCache().put(DEFAULT_VALIDATOR_KEY, validator);
            }catch( FileNotFoundException ex ) {
                WSLog.logException(6, ex );
            }catch( IOException ex ) {
                WSLog.logException(6, ex );
            }catch( Exception ex ) {
                WSLog.logException(6, ex );
            }
        }
        return validator;
    }


    /**
     * Build the body for the result of the validation.
     * @param content String
     * @param reply ContentClassValidationReply
     * @return StringBuilder
     */
    protected StringBuilder createReportBody( String content, ContentClassValidationReply reply ) {
        StringBuilder result = new StringBuilder();
        // Each report becomes a location line, the source in a pre block, an optional title and
        // its error list. Titles and error messages pass through replaceBasicEntities.
        result.append("<div class='cpsCCValReply'>\n");
        result.append("  <div class='cpsCCValReports'>\n");
        try{
            if( reply != null ) {
                ContentClassXmlReport[] reports = reply.getReports();
                // An empty report array produces the single text "No CPS Elements found." instead
                // of any report blocks.
                if( reports.length == 0 ) {
                    result.append("    No CPS Elements found.");
                }else {
    
                    // one block per report
                    for( int i=0; i<reports.length; i++) {
    
                        String source = reports[i].getSource();
                        
    
                        result.append("    <div class='cpsCCValReport'>\n");
                        result.append("      <div class='cpsCCValLocation'>line ").append(reports[i].getLineNumber());
                        if( reports[i].getLinePos() >= 0 ) {
                            result.append(" column ").append(reports[i].getLinePos());
                        }
                        result.append("</div>\n");
                        result.append("      <pre class='cpsCCValSource'>\n").append(source).append("</pre>\n");
                        if( reports[i].getTitle() != null )
                        result.append("      <div class='cpsCCValTitle'>").append(BasicStringTool.replaceBasicEntities(reports[i].getTitle())).append("</div>\n");
                        ContentClassXmlError[] errors = reports[i].getErrors();
                        result.append("      <div class='cpsCCValErrors'>\n");
                        // A report with no errors prints "ok" in place of error divs.
                        if( errors.length > 0 ) {
                            for( int j=0; j<errors.length; j++ ) {
                                result.append("        <div class='cpsCCValError'>").append(BasicStringTool.replaceBasicEntities(errors[j].getMessage())).append("</div>\n");
                            }
                        }else {
                            result.append("        ok\n" );
                        }
                        result.append("      </div>\n");
                        result.append("    </div>\n");
                    }
                }
            }
        }catch( Exception ex ) {
            // An exception mid-loop keeps the blocks already written, and the two outer divs below
            // are still closed.
            WSLog.logException(6, ex );
        }
        result.append("  </div>\n");
        result.append("</div>\n");

        return result;
    }

    /**
     * return a Map < "Name of the dynAment" <Map<parameter>> > with parts of parameter defined in the schema.
     * @return Map
     */
    public Map getDynamentParameter() {
        // Delegates with false, which is passed on to the default validator.
        return getDynamentParameter(false);
    }

    /**
     * return a Map < "Name of the dynAment" <Map<parameter>> > with parts of parameter defined in the schema.
     * @param withParameterData boolean
     * @return Map
     */
    public Map getDynamentParameter(boolean withParameterData) {
        // Always uses the default schema, never one registered under another key. Returns null
        // when that schema cannot be loaded or compiled.
        XmlSyntaxValidator xmlValidator = forceDefaultValidator();
        if( xmlValidator != null ) {
            return xmlValidator.getDynamentParameter(withParameterData);
        }
        return null;
    }

}
