package de.elvotec.webservice.contentclassservice;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

@RevisionInfo( revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $" )
public class ContentClassValidator implements ContentClassValidateConstants {

    /**
     * Perform an xml verification on the content class template.
     * Each candidate element found by the given checker is validated
     * against its schema and the reports are stored in the reply.
     * @param contentClass String
     * @param xmlChecker XmlSyntaxValidator
     * @param reply ContentClassValidationReply
     * @return int
     */
    public int validateContentClass( String contentClass, XmlSyntaxValidator xmlChecker, ContentClassValidationReply reply ) {
        // Stays 0 when every candidate validates or no candidate is found.
        int result = 0;
        if( xmlChecker != null ) {

            List list = xmlChecker.collectCandidates( contentClass );

            // With no candidates, setReports is not called and the reply keeps whatever reports it
            // had.
            if( list.size() > 0 ) {

                ContentClassXmlReport[] reports = new ContentClassXmlReport[list.size()];

                for( int i=0; i<list.size(); i++ ) {
                    // The checker must return ContentClassXmlReport elements; anything else fails
                    // with ClassCastException.
                    reports[i] = (ContentClassXmlReport)list.get(i);
                    String source = reports[i].getSource();
                    boolean xmlSuccess = validateXml( source, xmlChecker, reports[i] );
                    // Validation goes on after a failure so every candidate gets its report; a
                    // single failure sets the whole result.
                    if( !xmlSuccess) result = ERRCODE_VERIFICATION_FAILED;
                }
                reply.setReports(reports);
            }
        }else {
            // A null checker yields ERRCODE_UNKNOWN_SCHEMA whichever schema was meant.
            result = ERRCODE_UNKNOWN_SCHEMA;
        }
        return result;
    }


    /**
     * Validate the xml snippet against the given XmlSyntaxValidator.
     *
     * @param element String
     * @param xmlChecker XmlSyntaxValidator
     * @param report ContentClassXmlReport
     * @return boolean
     */
    protected boolean validateXml( String element, XmlSyntaxValidator xmlChecker, ContentClassXmlReport report ) {
        // A null checker counts as a failed validation.
        boolean successful = false;
        if( xmlChecker != null ) {
            successful = xmlChecker.validateXml( element, report );
        }
        return successful;
    }

}
