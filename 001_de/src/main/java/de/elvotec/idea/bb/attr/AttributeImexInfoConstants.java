package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Key names used in the building block exchange info file that controls attribute imports.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeImexInfoConstants {

    //--------------------------------------------------------------------
    // Values in building block exchange info file
    //--------------------------------------------------------------------
    /**
     * Project where to import the attributes
     */
    public static final String VALUE_PRJID = "prjid";
    /**
     * Attribute-Import-Id
     */
    public static final String VALUE_AIIID = "aiiid";
    /**
     * Lock for further import
     */
    public static final String VALUE_LOCK = "lock";
    /**
     * Path where to import the attributes
     */
    public static final String VALUE_ATTRIBUTE_PATH = "attributePath";
    /**
     * Path to the exported attributes
     */
    public static final String VALUE_EXPORT = "export";
    /**
     * If true then an import should be done
     */
    public static final String VALUE_IMPORT = "import";
    /**
     * If true then the imported attributes should replace existing ones. If false they will be added
     */
    public static final String VALUE_DELETE_BEFORE_IMPORT = "deleteBeforeImport";

}
