package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Internal class defining constants of the content DynaMent.
 */
@RevisionInfo(
    		revision="$Revision: 61735 $",
    		name="$Name: 16.0.0.687_201612052302 $")
   
public class XmlContentDynaMentConstants
{
    /**
     * Disallow usage of this class.
     */
    private XmlContentDynaMentConstants()
    {
        // Only a utility class, no constructor.
    }

    // ====================================================================
    // defined attributes

    /** constant "attachment" */
    public static final String ATTR_ATTACHMENT = "attachment";

    /** constant "ref-type" */
    public static final String ATTR_REFTYPE = "ref-type";

    /** constant "embedded" */
    public static final String REFTYPE_EMBEDDED = "embedded";

    /** constant "file" */
    public static final String REFTYPE_FILE = "file";

    /** constant "named" */
    public static final String REFTYPE_NAMED = "named";

    /** constant "content" */
    public static final String REFTYPE_CONTENT = "content";

    /** constant "attribute" */
    public static final String REFTYPE_ATTRIBUTE = "attribute";

    /** constant "ref" */
    public static final String ATTR_REF = "ref";

    /** constant "importtask" */
    public static final String ATTR_IMPORTTASK = "importtask";

    /** constant "importdef" */
    public static final String ATTR_IMPORTDEF = "importdef";

    /** constant "archive" */
    public static final String ATTR_ARCHIVE = "archive";

    /** constant "release" */
    public static final String ATTR_RELEASE = "release";

    /** constant "overwrite" */
    public static final String ATTR_OVERWRITE = "overwrite";

    /** constant "overwrite-group" */
    public static final String ATTR_OVERWRITE_GROUP = "overwrite-group";

    /** constant "fulltext-search" */
    public static final String ATTR_FULLTEXT_SEARCH = "fulltext-search";

    /** constant "delete-after-import" */
    public static final String ATTR_DELETE_AFTER_IMP = "delete-after-import";

    /** constant "ignore-metadata" */
    public static final String ATTR_IGNORE_METADATA = "ignore-metadata";
    
    /** constant "queue" */
    public static final String ATTR_QUEUE = "queue";
    
    /** constant "synchronized" */
    public static final String ATTR_SYNCHRONIZED = "synchronized";
    
    /** constant "retries" */
    public static final String ATTR_RETRIES = "retries";
}
