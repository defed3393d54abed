package de.elvotec.webservice.contentclassservice;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Error codes are negative; 0 means success in the replies.
 */
@RevisionInfo( revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $" )
public interface ContentClassValidateConstants {


    /**
     * Cache key of the default validator; keys passed to setXmlSchema share the same cache.
     */
    public static final String DEFAULT_VALIDATOR_KEY = "de.elvotec.xmlschema";


    // --------------------------------------------------------------------------------------
    // error constants

    /** the xml check against the content class schema failed */
    public static final int ERRCODE_VERIFICATION_FAILED = -1;

    /** no default xml schema found in WEB-INF/additions/xml/templateeditor */
    public static final int ERRCODE_NODEFAULT_SCHEMA   = -11;

    /** no xml schema registered under the given key */
    public static final int ERRCODE_UNKNOWN_SCHEMA         = -12;



}
