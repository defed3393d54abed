/*
 * Constants for the user and user-group transport items: stage numbers, attribute and option keys,
 * and the two tables that define their configuration dialogs. UserTransportItemDialogHelper
 * returns USER_ITEM_DIALOG as its dialog definition and writes the selected login into the child
 * attribute named USER_LOGIN. Each table row has seven columns. Rows that share a name make up one
 * select box; a fieldset row with a name opens a group, and a fieldset row with a null name closes
 * it.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public interface UserTransportItemConstants {
    /**
     * Stage numbers run from 0 to 6, consecutive and distinct; a new stage between existing ones
     * means renumbering the stages after it.
     */
    int STAGE_FIRST_CALL                = 0;
    int STAGE_CHECK_USER_EXISTS         = 1;
    int STAGE_RESOLVE_GROUP_LOOSEEND    = 2;
    int STAGE_CHECK_EXISTING_NDS_REFERENCE = 3;
    int STAGE_RESOLVE_NDS_LOOSEEND = 4;
    int STAGE_IMPORT_USER               =5;
    int STAGE_IMPORT_COMPLETE      = 6;
    

    /**
     * Keys of the transport item's child attributes and dialog fields; processParamButtonResult
     * looks up the USER_LOGIN child to store the chosen login.
     */
    String USER_LOGIN = "userLogin";
    String USER_URN = "userURN";
    String NOT_IMPORT_IF_USER_EXISTS = "doNotImportIfUserExists";
    String USE_EXISTING_USER_USERGROUPS = "UseExistingUser-UserGroups";
    String USERGROUP_IMPORT_BEHAVIOUR = "UserGroupImportBehaviour";
    /**
     * Option values of the select boxes below; OPT_DO_NOT_IMPORT_ON_LOOSEEND is shared by the
     * group and NDS boxes, so a reader of either box sees the same string for that choice.
     */
    String OPT_INTERACTIVE_GROUP_BEHAVIOUR = "optInteractiveGroupBehaviour";
    String OPT_IMPORT_IN_EXISTING_GROUPS_ONLY = "optImportInExistingGroupsOnly";
    String OPT_CREATE_GROUPS_ON_IMPORT = "optCreateUserGroupsOnImport";
    String OPT_DO_NOT_IMPORT_ON_LOOSEEND = "optDoNotImportUserOnLooseEnd";
    String DO_NOTHING = "doNothing";
    String NDS_USE_EXISTING_USER_REFERENCE = "ndsUseExistingUserReference";
    String NDS_IMPORT_BEHAVIOUR = "ndsImportBehaviour";
    String OPT_NDS_INTERACTIVE_BEHAVIOUR = "optInteractiveNdsBehaviour";
    String OPT_NO_NDS_REFERENCE = "optNoNdsReference";
    String CURRENT_DEFAULT_OPT = "context.currentDefaultOpt";
    String OPT_ACCEPT_NDS_CONNECTOR = "optAcceptNDSConnector";
    String OPT_SELECT_NDS_CONNECTOR = "optSelectNDSConnector";
    /**
     * These two keys name the fieldset rows that open the group section and the NDS section of
     * USER_ITEM_DIALOG.
     */
    String GROUP_LOOSE_END_ASSIGNMENT = "lblUserGroupLooseEndAssignment";
    String NDS_LOOSE_END_ASSIGNMENT = "lblNDSLooseEndAssignment";

    /**
     * Columns: field name, action, control type, display mode, then two values and a last column
     * that is null in every row. Select-box rows carry the option key in both value columns; the
     * param-button row carries "select" and "Select". The login appears twice, as read-only text
     * and as a param-button wired to the item's param-button action. Indentation only mirrors the
     * nesting; grouping comes from the fieldset rows.
     */
    static final String[][] USER_ITEM_DIALOG = {
        { USER_LOGIN, null, "cis-text", "display-readonly", null, null, null },
        { USER_LOGIN, "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },
        { NOT_IMPORT_IF_USER_EXISTS, null, "cis-checkbox", "display-ever", null, null, null },

        {"transport_groups", null, "cis-text", "display-ever", null, null, null},


        { GROUP_LOOSE_END_ASSIGNMENT, null, "cis-fieldset", "display-ever", null, null, null },
           { USE_EXISTING_USER_USERGROUPS, null, "cis-checkbox", "display-ever", null, null, null },
           { USERGROUP_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_INTERACTIVE_GROUP_BEHAVIOUR, OPT_INTERACTIVE_GROUP_BEHAVIOUR, null },
           { USERGROUP_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_CREATE_GROUPS_ON_IMPORT, OPT_CREATE_GROUPS_ON_IMPORT, null },
           { USERGROUP_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_IMPORT_IN_EXISTING_GROUPS_ONLY, OPT_IMPORT_IN_EXISTING_GROUPS_ONLY, null },
           { USERGROUP_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT_ON_LOOSEEND, OPT_DO_NOT_IMPORT_ON_LOOSEEND, null },
        { null, null, "cis-fieldset", "display-ever", null, null, null },

        { NDS_LOOSE_END_ASSIGNMENT, null, "cis-fieldset", "display-ever", null, null, null },
            { NDS_USE_EXISTING_USER_REFERENCE, null, "cis-checkbox", "display-ever", null, null, null },

           { NDS_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_NDS_INTERACTIVE_BEHAVIOUR, OPT_NDS_INTERACTIVE_BEHAVIOUR, null },
           { NDS_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT_ON_LOOSEEND, OPT_DO_NOT_IMPORT_ON_LOOSEEND, null },
           { NDS_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_NO_NDS_REFERENCE, OPT_NO_NDS_REFERENCE, null },

        { null, null, "cis-fieldset", "display-ever", null, null, null }
    };

    /**
     * Keys for the user-group item's fields and fieldsets; the "lbl" names serve as fieldset
     * labels, as in the user dialog.
     */
    String USER_GROUP_PATH = "userGroupPath";
    String USER_GROUPS = "usergroups";
    String USER_GROUP = "usergroup";
    String EXPORT_CHILDS_GROUP = "export_childs_group";
    String IMPORT_CHILDS_GROUP = "import_childs_group";
    String NOT_IMPORT_IF_GROUP_EXISTS = "not_import_group_exists";
    String GROUP_ASSIGNMENT = "lblGroupAssignment";
    String GROUP_IMPORT_BEHAVIOUR = "group_import_behaviour";
    String EXISTING_GROUP_ASSIGNMENT = "lblExistingGroupAssignment";
    String GROUP_FIELDS = "group_fields";
    String GROUP_ATTRIBUTES = "group_attributes";
    String CHILD_GROUPS = "childs_group";

    /**
     * Options for placing an imported group, offered in the GROUP_IMPORT_BEHAVIOUR select box.
     */
    String OPT_INTERACTIVE_GROUP_DIALOG = "optInteractiveGroupDialog";
    String OPT_CREATE_PARENT_GROUP = "optCreateParentGroup";
    String OPT_DO_NOT_IMPORT_GROUP = "optDoNotImportGroup";
    String OPT_DO_NOT_CREATE_PARENT_GROUP = "optDoNotCreateParentGroup";

    /**
     * Options for a group that already exists: overwrite or skip its fields; skip, overwrite or
     * add its attributes; and skip its child groups, recurse into them, or add them and recurse.
     */
    String OPT_OVERWRITE_FIELDS = "optOverwriteFields";
    String OPT_DO_NOT_IMPORT_FIELDS = "optDoNotImportFields";
    String OPT_DO_NOT_IMPORT_ATTRIBUTES = "optDoNotImportAttributes";
    String OPT_OVERWRITE_ATTRIBUTES = "optOverwriteAttributes";
    String OPT_ADD_ATTRIBUTES = "optAddAttributes";
    String OPT_DO_NOT_IMPORT_CHILDS = "optDoNotImportChilds";
    String OPT_PROCCED_RECURSION = "optProccedRecursion";
    String OPT_ADD_END_PROCCED_RECURSION = "optAddAndProccedRecursion";




    /**
     * Same seven-column layout as USER_ITEM_DIALOG, with two fieldsets: one for placing the group
     * and one for handling an existing group's fields, attributes and child groups. Unlike the
     * user login row, the USER_GROUP text row uses display-ever rather than display-readonly.
     */
    static final String[][] USERGROUP_ITEM_DIALOG = {
            { USER_GROUP, null, "cis-text", "display-ever", null, null, null },
            { USER_GROUP, "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },
            
            { EXPORT_CHILDS_GROUP, null, "cis-checkbox", "display-ever", null, null, null },
            { NOT_IMPORT_IF_GROUP_EXISTS, null, "cis-checkbox", "display-ever", null, null, null },
            { IMPORT_CHILDS_GROUP, null, "cis-checkbox", "display-ever", null, null, null },
            {"transport_groups", null, "cis-text", "display-ever", null, null, null},

            { GROUP_ASSIGNMENT, null, "cis-fieldset", "display-ever", null, null, null },
                { GROUP_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_INTERACTIVE_GROUP_DIALOG, OPT_INTERACTIVE_GROUP_DIALOG, null },
                { GROUP_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_CREATE_PARENT_GROUP, OPT_CREATE_PARENT_GROUP, null },
                { GROUP_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT_GROUP, OPT_DO_NOT_IMPORT_GROUP, null },
                { GROUP_IMPORT_BEHAVIOUR, null, "cis-selectbox", "display-ever", OPT_DO_NOT_CREATE_PARENT_GROUP, OPT_DO_NOT_CREATE_PARENT_GROUP, null },
            { null, null, "cis-fieldset", "display-ever", null, null, null },

            { EXISTING_GROUP_ASSIGNMENT, null, "cis-fieldset", "display-ever", null, null, null },
                { GROUP_FIELDS, null, "cis-selectbox", "display-ever", OPT_OVERWRITE_FIELDS, OPT_OVERWRITE_FIELDS, null },
                { GROUP_FIELDS, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT_FIELDS, OPT_DO_NOT_IMPORT_FIELDS, null },

                { GROUP_ATTRIBUTES, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT_ATTRIBUTES, OPT_DO_NOT_IMPORT_ATTRIBUTES, null },
                { GROUP_ATTRIBUTES, null, "cis-selectbox", "display-ever", OPT_OVERWRITE_ATTRIBUTES, OPT_OVERWRITE_ATTRIBUTES, null },
                { GROUP_ATTRIBUTES, null, "cis-selectbox", "display-ever", OPT_ADD_ATTRIBUTES, OPT_ADD_ATTRIBUTES, null },

                { CHILD_GROUPS, null, "cis-selectbox", "display-ever", OPT_DO_NOT_IMPORT_CHILDS, OPT_DO_NOT_IMPORT_CHILDS, null },
                { CHILD_GROUPS, null, "cis-selectbox", "display-ever", OPT_PROCCED_RECURSION, OPT_PROCCED_RECURSION, null },
                { CHILD_GROUPS, null, "cis-selectbox", "display-ever", OPT_ADD_END_PROCCED_RECURSION, OPT_ADD_END_PROCCED_RECURSION, null },
            { null, null, "cis-fieldset", "display-ever", null, null, null }
    };
}
