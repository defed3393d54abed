package de.elvotec.xmaps.transport.itemimpl.dsuserattributeassignment;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attrdecl.AttributeAssignmentBean;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DsUserAttributeAssignmentTransportItemConstants
{
    /**
     * The selected field name; the dialog shows it read-only next to a select button.
     */
    final String ATTR_ASSIGN_FIELD_NAME = "ds_attribute_assign_fieldName";

    /** Name of the parameterField in the dynamic Dialog definition (DsUserAttribute case) */
    final String ATTR_ASSIGN_PATH = "ds_attribute_assign_path";

    /** Name of the parameterField in the dynamic Dialog definition (DsUserAttribute case) */
    final String ATTR_ASSIGN_PROJECT = "ds_attribute_assign_project";

    /** Name of the parameterField in the dynamic Dialog definition (DsUserAttribute case) */
    final String ATTR_ASSIGN_CONNECTOR = "ds_attribute_assign_connector";

    /** Name of the parameterField in the dynamic Dialog definition */
    final String DS_ATTRIBUTE_ASSIGNMENT = "ds_attribute_assignment";

    /** Name of the parameterField in the dynamic Dialog definition */
    final String NOT_IMPORT_IF_EXISTS = "not_import_if_exists";

    /** Name of the parameterField in the dynamic Dialog definition */
    final String DS_USERATTRIBUTE_ASSIGNMENT_PROJECT_ASSIGN = "dsuserattributeassignment_project_assignment";

    /** Name of the parameterField in the dynamic Dialog definition */
    final String DS_USERATTRIBUTE_ASSIGNMENT_ASSIGNMENT = "ds_attribute_assignment_assignment";

    /**
     * Project behaviour options: import all projects, keep only existing ones, drop the project
     * limit, or skip the item when any project is missing. Any other value is treated as a
     * placeholder key.
     */
    final String OPT_NOT_EXISTS_PROJECT_ASSIGN_TOO = "optNotExistingProjectAssignToo";
    final String OPT_ONLY_EXISTS_PROJECT_ASSIGN = "optOnlyExistingProjectAssign";
    final String OPT_IMPORT_WITHOUT_LIMITATION = "optImportWithoutLimitation";
    final String OPT_DO_NOT_IMPORT_DS_ATTRIBUTE_ASSIGNMENT = "optDoNotImportDsAttributeAssignment";

    /**
     * Maps the dialog fields to the project, path, field-name and connector parts of an attribute
     * assignment.
     */
    final AttributeAssignmentBean ASSIGNMENT_PARAMETER = new AttributeAssignmentBean(ATTR_ASSIGN_PROJECT, ATTR_ASSIGN_PATH, ATTR_ASSIGN_FIELD_NAME, ATTR_ASSIGN_CONNECTOR);

    /**
     * Dynamic definition of the dialog.
     */
    public final static String[][] DS_ATTRIBUTE_ASSIGNMENT_ITEM_DIALOG = new String[][] {
        { DS_ATTRIBUTE_ASSIGNMENT,                          null, "cis-fieldset",    "display-ever", null, null, null },
        { ATTR_ASSIGN_FIELD_NAME,                           null, "cis-text",        "display-readonly", "", null, null },
        { ATTR_ASSIGN_FIELD_NAME,            "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },
        { ATTR_ASSIGN_PATH,                                 null, "cis-text",        "display-readonly", "", null, null },
        { ATTR_ASSIGN_PROJECT,                              null, "cis-optionlist",  "display-ever", null, null, null },
        { ATTR_ASSIGN_CONNECTOR,                            null, "cis-optionlist",  "display-ever", null, null, null },
        { null,                                             null, "cis-fieldset",    "display-ever", null, null, null },
        { "transport_groups",                               null, "cis-text",        "display-ever", null, null, null },
        { NOT_IMPORT_IF_EXISTS,                             null, "cis-checkbox",    "display-ever", null, null, null },
        { DS_USERATTRIBUTE_ASSIGNMENT_ASSIGNMENT,           null, "cis-fieldset",    "display-ever", null, null, null },
        { DS_USERATTRIBUTE_ASSIGNMENT_PROJECT_ASSIGN,       null, "cis-dyn-selectbox",       "display-ever", null, null, null },
        { null,                                             null, "cis-fieldset",    "display-ever", null, null, null }
    };
}
