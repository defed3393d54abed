package de.elvotec.idea.bb.user.imex;

/**
 * Names and dialog definition of the filtered user transport item: a transport item that exports
 * all users found by a user query and imports them again like single user items.
 */
public interface FilteredUserTransportItemConstants extends UserTransportItemConstants {

    /** Summary of the user filter; shown read-only and set through the user query wizard. */
    String USER_FILTER_SUMMARY = "userFilterSummary";

    /**
     * The filter attributes of the dialog data, as written by
     * {@link FilteredUserTransportItemDialogHelper#setUserQueryAttributes} and read by
     * {@link FilteredUserTransportItemDialogHelper#getUserQuery}.
     */
    String[] USER_FILTER_ATTRIBUTES = {
        "userLoginFilter",
        "userNameFilter",
        "userFirstNameFilter",
        "userLastNameFilter",
        "userEmailFilter",
        "userStatusFilter",
        "userLocaleFilter",
        "userGroupFilter",
        "userRoleFilter",
        "userRoleParamFilter",
        "userAttrFilter",
        "userAttrValueFilter",
        "userCreatedFromFilter",
        "userCreatedToFilter",
        "userLastLogonFromFilter",
        "userLastLogonToFilter",
        "userPasswordExpiredFilter",
        USER_FILTER_SUMMARY
    };

    /** Folder below the item entry that holds the exported user items. */
    String SUBITEMS = "subitems";

    /**
     * Same seven-column layout as {@link UserTransportItemConstants#USER_ITEM_DIALOG}: the filter
     * summary with the button of the user query wizard, then the import behaviour that is passed
     * on to every imported user.
     */
    String[][] USER_FILTER_DIALOG = {
        { USER_FILTER_SUMMARY, null, "cis-textbox", "display-nowrite", "", null, null },
        { USER_FILTER_SUMMARY, "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },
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
}
