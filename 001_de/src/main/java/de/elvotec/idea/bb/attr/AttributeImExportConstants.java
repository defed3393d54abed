/*
 * Holds the string and int constants shared by attribute import and export code: request parameter
 * names, the three import-mode codes 0 to 2, the values for inserting, removing or overriding an
 * attribute, and the node names used in export data. It also builds encodeSet, a BitSet of
 * characters to escape, once when the class is initialised.
 */
package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;

import java.util.BitSet;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeImExportConstants {

    public static final String VALUE_INSERTATTRIBUTE =
            "attribute.import.insert.attribute";
    public static final String VALUE_REMOVEATTRIBUTE =
            "attribute.import.remove.attribute";
    public static final String VALUE_OVERRIDEATTRIBUTE =
            "attribute.import.override.attribute";

    // request parameters
    public static final String PARAM_RETURN_LIST = "param_return_list";

    public static final String PARAM_IMPORT_MODE = "param_import_mode";

    /**
     * The three import-mode codes are distinct ints, 0, 1 and 2.
     */
    public static final int IMPORT_MODE_OVERRIDE = 0;

    public static final int IMPORT_MODE_NONE = 1;

    public static final int IMPORT_MODE_PREFIX = 2;

    public static final String PARAM_ATTRIBUTE_EXPORT_DATA = "attribute.export.data";

    public static final String PARAM_FILENAME = "txFileName";

    public static final String PARAM_NAME = "txName";

    public static final String PARAM_WRITEDATE = "writeDate";

    public static final String PARAM_DESCRIPTION = "txDescription";

    public static final String PARAM_ATTRIBUTEIMPORTMETHOD =
            "attribute.import.method";

    public static final String PARAM_EXPORT_OWNER =
            "attribute.export.owner";

    public static final String PARAM_EXPORT_LOCALLY =
            "attribute.export.locally";

    public static final String PARAM_EXPORT_PATH =
            "export.path";

    public static final String PARAM_EXPORT_FILENAME =
            "export.filename";

    public static final String PARAM_EXPORT_ATTRIBUTE_PATH =
            "attribute.export.attribute.path";

    public static final String PARAM_IMPORT_ATTRIBUTE_PATH =
            "attribute.import.attribute.path";

    /**
     * Characters that must be escaped.
     * Same as LIVESERVER_RESERVEDCHARACTERS plus '<', '>', '"', '*', '|' and except '/'.
     */
    public static final BitSet encodeSet = (BitSet) BasicStringTool.LIVESERVER_RESERVEDCHARACTERS.clone();

    static {
        // Static initialisers run in source order, so the clone already exists when these edits
        // run. Because the set was cloned, changing it leaves
        // BasicStringTool.LIVESERVER_RESERVEDCHARACTERS as it was.
        encodeSet.set('<');
        encodeSet.set('>');
        encodeSet.set('"');
        encodeSet.set('*');
        encodeSet.set('|');
        // This runs last, so '/' is absent from the set even if the reserved set contains it.
        encodeSet.clear('/');
    }

    public static final String EXPORT_NODENAME_DESCRIPTION = "description";

    public static final String EXPORT_NODENAME_NAME = "name";

    public static final String EXPORT_NODENAME_PATH = "path";

    public static final String EXPORT_NODENAME_EXPORT = "export";

    public static final String EXPORT_NODENAME_DATE = "date";
}
