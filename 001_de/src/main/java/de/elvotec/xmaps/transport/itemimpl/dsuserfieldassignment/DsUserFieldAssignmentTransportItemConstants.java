/*
 * Holds the attribute names, option values and dialog layout used by the ds user field assignment
 * transport item. The item reads and writes its dialog data and metadata under these names, builds
 * its AttributeAssignment from ASSIGNMENT_PARAMETER, and compares its stored project assignment
 * setting with the four option values.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserfieldassignment;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attrdecl.AttributeAssignmentBean;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DsUserFieldAssignmentTransportItemConstants {

    // Display attribute names
    String ATTR_ASSIGN_FIELD_NAME = "ds_field_assign_fieldName";
    String ATTR_ASSIGN_PATH = "ds_field_assign_path";
    String ATTR_ASSIGN_PROJECT = "ds_field_assign_project";
    String ATTR_ASSIGN_CONNECTOR = "ds_field_assign_connector";
    String DS_FIELD_ASSIGNMENT = "ds_field_assignment";
    String NOT_IMPORT_IF_EXISTS = "not_import_if_exists";
    /**
     * A stored value matching none of the four options below is used as a key into the
     * "rde.trpackage.mapPlaceHolder" context map to pick one target project.
     */
    String DS_USERFIELD_ASSIGNMENT_PROJECT_ASSIGN = "dsuserfieldassignment_project_assignment";
    String DS_USERFIELD_ASSIGNMENT_ASSIGNMENT = "ds_field_assignment_assignment";

    // Possible values of the project assignment behaviour
    String OPT_NOT_EXISTS_PROJECT_ASSIGN_TOO = "optNotExistingProjectAssignToo"; // Assign to not exist project as well
    /**
     * Both this option and OPT_DO_NOT_IMPORT_DS_FIELD_ASSIGNMENT import nothing when the imported
     * or the existing project set is empty; the latter also drops the whole item if any listed
     * project is missing.
     */
    String OPT_ONLY_EXISTS_PROJECT_ASSIGN = "optOnlyExistingProjectAssign"; // Assign only to already exist projects + ignore not existing
    String OPT_IMPORT_WITHOUT_LIMITATION = "optImportWithoutLimitation"; // Import without project limitation
    String OPT_DO_NOT_IMPORT_DS_FIELD_ASSIGNMENT = "optDoNotImportDsFieldAssignment"; // Do not import if there are not existing projects

    /**
     * The four names are passed positionally, so their order must match the
     * AttributeAssignmentBean constructor parameters.
     */
    AttributeAssignmentBean ASSIGNMENT_PARAMETER = new AttributeAssignmentBean(
            ATTR_ASSIGN_PROJECT,
            ATTR_ASSIGN_PATH,
            ATTR_ASSIGN_FIELD_NAME,
            ATTR_ASSIGN_CONNECTOR
    );

    /**
     * The field name has two rows: one as read-only text and one as a param button bound to
     * "self::doTransportItemParamButtonAction".
     */
    String[][] DS_FIELD_ASSIGNMENT_ITEM_DIALOG = {

            { DS_FIELD_ASSIGNMENT, null, "cis-fieldset", "display-ever",
                    null, null, null
            },
            { ATTR_ASSIGN_FIELD_NAME, null, "cis-text", "display-readonly",
                    "", null, null
            },
            { ATTR_ASSIGN_FIELD_NAME, "self::doTransportItemParamButtonAction",
                    "cis-param-button", "display-ever", "select",
                    "Select",
                    null
            },
            { ATTR_ASSIGN_PATH, null, "cis-text", "display-readonly",
                    "", null, null
            },
            { ATTR_ASSIGN_PROJECT, null, "cis-optionlist", "display-ever",
                    null, null, null
            },
            { ATTR_ASSIGN_CONNECTOR, null, "cis-optionlist", "display-ever",
                    null, null, null
            },
            { null, null, "cis-fieldset", "display-ever",
                    null, null, null
            },

            { "transport_groups", null, "cis-text", "display-ever",
                    null, null, null
            },
            { NOT_IMPORT_IF_EXISTS, null, "cis-checkbox", "display-ever",
                    null, null, null
            },
            { DS_USERFIELD_ASSIGNMENT_ASSIGNMENT, null, "cis-fieldset", "display-ever",
                    null, null, null
            },
            { DS_USERFIELD_ASSIGNMENT_PROJECT_ASSIGN, null, "cis-dyn-selectbox",
                    "display-ever", null, null, null
            },
            { null, null, "cis-fieldset", "display-ever",
                    null, null, null
            },
    } ;
}
