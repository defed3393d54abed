/*
 * Collects the parameter names, dialog names and dialog field tables used to configure user
 * registration. The general table lists the top-level registration settings, and two of its rows
 * open the nested fields and attributes dialogs. The field and attribute tables describe the
 * entries of those nested dialogs. Both nested tables share the profile type, fixed value, inline
 * function and scope rows and differ only in their first row.
 */
package com.weldero.deliveryserver.authentication;

import de.elvotec.common.revision.RevisionInfo;

/**
 * This class defines constants of User registration configuration
 *
 */

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class UserRegistrationConstants {

    /**
     * Private so the class is only a holder of static constants and is never instantiated.
     */
    private UserRegistrationConstants() {
    }

    /**
     * Dialog name for user registration
     */
    public static final String USERCONFIGURATION_GENERAL_DIALOGNAME = "userconfiguration-general-dialog";
    /**
     * USERCONFIGURATION has the same value as the userconfiguration sub-tree prefix read by
     * ExternalAuthenticationConfiguration and CmsSSOConnector, so the keys below are parameter
     * names inside that sub-tree.
     */
    public static final String USERCONFIGURATION = "userconfiguration";
    public static final String LOGIN_EXPRESSION = "loginExpression";
    public static final String LOGIN_USER_ATTR = "loginUserAttr";
    public static final String CREATEUSER = "create";
    public static final String USERGROUPS = "usergroups";
    public static final String USERROLES = "userroles";
    public static final String USERFIELDS = "userfields";
    public static final String USERATTR = "userattr";

    public static final String USERCONFIGURATION_FIELDS_DIALOGNAME = "userconfiguration-fields-dialog";
    public static final String USERCONFIGURATION_ATTRS_DIALOGNAME = "userconfiguration-attrs-dialog";

    public static final String CONFIG_SCOPE = "scope";
    public static final String CONFIG_USERFIELD = "field";
    public static final String CONFIG_ATTR_PATH = "attr";
    public static final String CONFIG_PROFILE_TYPE = "profileType";
    public static final String CONFIG_FIX_VALUE = "fixValue";
    public static final String CONFIG_INLINEFUNCTION = "inlinefunction";

    /**
     * Each row has seven entries: parameter name, a second entry that is null except on the button
     * rows (where it holds a self:: reference), widget type, display mode, default value, a
     * further value such as a button label or sub-dialog name, and a last entry left null in this
     * table. USERGROUPS and USERROLES each appear twice under the same name, once as a text field
     * and once as a button. The LOGIN_EXPRESSION default is an inline-function expression on the
     * context login.
     */
    public static final String USERCONFIGURATION_GENERAL[][] = new String[][]{
            {LOGIN_USER_ATTR, null, "cis-text", "display-ever", null, null, null},
            {LOGIN_EXPRESSION, null, "cis-text", "display-ever", "[#context:login#]", null, null},
            {CREATEUSER, null, "cis-checkbox_event", "display-ever", "", null, null},
            {USERGROUPS, null, "cis-text", "display-ever", null, null, null},
            {USERGROUPS, "self::doSelectgroup", "cis-param-button", "display-ever", "select", "Select", null},
            {USERROLES, null, "cis-text", "display-ever", null, null, null},
            {USERROLES, "self::doSelectrole", "cis-param-button", "display-ever", "select", "Select", null},
            {USERFIELDS, null, "cis-multidialogue", "display-ever", null, USERCONFIGURATION_FIELDS_DIALOGNAME, null},
            {USERATTR, null, "cis-multidialogue", "display-ever", null, USERCONFIGURATION_ATTRS_DIALOGNAME, null},
    };

    /**
     * for user fields parameters
     */
    public static final String USERCONFIGURATION_FIELDCONFIG[][] = new String[][]{
            {CONFIG_USERFIELD, null, "cis-dyn-selectbox", "display-ever", null, null, null},
            {CONFIG_PROFILE_TYPE, null, "cis-dyn-selectbox_event", "display-ever", null, null, null},
            {CONFIG_FIX_VALUE, null, "cis-text", "display-ever", null, null, null},
            {CONFIG_INLINEFUNCTION, null, "cis-text", "display-ever", null, null, null},
            {CONFIG_SCOPE, null, "cis-dyn-selectbox", "display-ever", null, null, null},
    };

    /**
     * for user attr parameters
     */
    public static final String USERCONFIGURATION_ATTRCONFIG[][] = new String[][]{
            {CONFIG_ATTR_PATH, null, "cis-text", "display-ever", null, null, null},
            {CONFIG_PROFILE_TYPE, null, "cis-dyn-selectbox_event", "display-ever", null, null, null},
            {CONFIG_FIX_VALUE, null, "cis-text", "display-ever", null, null, null},
            {CONFIG_INLINEFUNCTION, null, "cis-text", "display-ever", null, null, null},
            {CONFIG_SCOPE, null, "cis-dyn-selectbox", "display-ever", null, null, null},
    };

}
