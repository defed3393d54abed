package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants for declaration dialogues.
 *
 */
@RevisionInfo (revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class DeclarationConstants
{
    /**
     * User Attribute object class that represents a user attribute.
     */
    public static final String OBJECT_CLASS_USERATTRIBUTE = "__UserAttribute__";

    /**
     * Content Attribute object class that represents a content attribute.
     */
    public static final String OBJECT_CLASS_CONTENTATTRIBUTE = "__ContentAttribute__";

    /**
     * Session Attribute object class that represents a session attribute.
     */
    public static final String OBJECT_CLASS_SESSIONATTRIBUTE = "__SessionAttribute__";

    /**
     * Request Attribute object class that represents a request attribute.
     */
    public static final String OBJECT_CLASS_REQUESTATTRIBUTE = "__RequestAttribute__";

    /**
     * Registry Attribute object class that represents a registry attribute.
     */
    public static final String OBJECT_CLASS_REGISTRYATTRIBUTE = "__RegistryAttribute__";

    /**
     * System Attribute object class that represents a system attribute.
     */
    public static final String OBJECT_CLASS_SYSTEMATTRIBUTE = "__SystemAttribute__";

    /**
     * Group Attribute object class that represents a group attribute.
     */
    public static final String OBJECT_CLASS_GROUPATTRIBUTE = "__GroupAttribute__";

    /**
     * Cookie Attribute object class that represents a cookie attribute.
     */
    public static final String OBJECT_CLASS_COOKIEATTRIBUTE = "__CookieAttribute__";

    /**
     * Response Attribute object class that represents a response attribute.
     */
    public static final String OBJECT_CLASS_RESPONSEATTRIBUTE = "__ResponseAttribute__";

    /**
     * RDE id Attribute object class that represents an RDE id attribute.
     */
    public static final String OBJECT_CLASS_RDEIDATTRIBUTE = "__RdeIdAttribute__";

    /**
     * Portal Instance Attribute object class that represents a portal instance attribute.
     */
    public static final String OBJECT_CLASS_PORTALINSTANCEATTRIBUTE = "__PortalInstanceAttribute__";

    // standard parameters for the declarations
    // ----------------------------------------

    public static final String OBJECT_TYPE = "object_type";
    // Prefixing keeps standard parameter keys apart from other parameter names. For example,
    // STANDARD_PARAM_TYPE becomes "DeclarationStandardParam-Type".
    private static final String STANDARD_PARAM_PREFIX = "DeclarationStandardParam-";
    public static final String STANDARD_PARAM_TYPE = STANDARD_PARAM_PREFIX + "Type";
    public static final String STANDARD_PARAM_VALUES = STANDARD_PARAM_PREFIX + "Values";
    public static final String STANDARD_PARAM_DEFAULT = STANDARD_PARAM_PREFIX + "Default";
    public static final String STANDARD_PARAM_MULTIVALUE = STANDARD_PARAM_PREFIX + "Multivalue";
    public static final String STANDARD_PARAM_MULTIVALUE_SIZE = STANDARD_PARAM_PREFIX + "MultivalueSize";
    public static final String STANDARD_PARAM_MULTIVALUE_MODE = STANDARD_PARAM_PREFIX + "MultivalueMode";
    public static final String STANDARD_PARAM_READONLY = STANDARD_PARAM_PREFIX + "Readonly";
    public static final String STANDARD_PARAM_HIDDEN = STANDARD_PARAM_PREFIX + "Hidden";
    public static final String STANDARD_PARAM_ENCRYPTED = STANDARD_PARAM_PREFIX + "Encrypted";
    public static final String STANDARD_PARAM_SENDTASK = STANDARD_PARAM_PREFIX + "SendTask";
    // standard actions for the declarations
    // --------------------------------------
    private static final String ACTION_NAME_PREFIX = "DeclarationAction-";
    // Action names share a prefix of their own, so a read action resolves to
    // "DeclarationAction-StandardActionAttrRead".
    public static final String STANDARD_ACTION_ATTR_READ = ACTION_NAME_PREFIX + "StandardActionAttrRead";
    public static final String STANDARD_ACTION_ATTR_WRITE = ACTION_NAME_PREFIX + "StandardActionAttrWrite";
    public static final String STANDARD_ACTION_ATTR_REPOSITORY_WRITE =
        ACTION_NAME_PREFIX + "StandardActionAttrRepositoryWrite";
    // standard actions parameters names
    public static final String ACTION_CHECK_TYPE = ACTION_NAME_PREFIX + "CheckType";
    public static final String ACTION_CHECK_VALUES = ACTION_NAME_PREFIX + "CheckValues";
    // CIS values of the attribute values type
    public static final int ATTR_VALUE_TYPE_STRING = 1;
    // The numbers are the stored type codes, and SELECT_VALUES pairs each one with its label as a
    // string, so "2" maps to "Number". The list order there, with Number first, is the order of
    // the choices and differs from the numeric order.
    public static final int ATTR_VALUE_TYPE_NUMBER = 2;
    public static final int ATTR_VALUE_TYPE_BOOLEAN = 3;
    public static final String[][] SELECT_VALUES =
        new String[][]{
            {Integer.toString(ATTR_VALUE_TYPE_NUMBER), "Number"},
            {Integer.toString(ATTR_VALUE_TYPE_STRING), "String"},
            {Integer.toString(ATTR_VALUE_TYPE_BOOLEAN), "Boolean"}};

    // multivalue mode
    public static final int ATTR_VALUE_MODE_TRUNCATE = 1;
    // These are the allowed values for the multivalue mode parameter.
    public static final int ATTR_VALUE_MODE_IGNORE = 2;

    // params in the CIS definitions
    // ------------------------------

    // name of the document of the template
    public static final String DECLARATION_ATTR_TREE_ROOT_NAME = "attribute-declaration";
    public static final String DECLARATION_DESCRIPTION = "description";
    public static final String OBJECTCLASS = "objectclass";
    public static final String DECLARATION_ACTIONS = "declaration_actions";
    // dialog name of the declaration action dialog
    public static final String DECLARATION_ACTION_DIALOG_NAME = "DECLARATION_ACTIONS_DIALOG";
    public static final String ACTION_NAME = "action_name";
    public static final String STANDARD_PARAMETER = "standard_parameter";
    // used to reference locale names for parameter of subdialogs
    public static final String STANDARD_PARAMETERS_NAME = "standard_parameters_name";
    public static final String STANDARD_PARAMETER_LOCALE = "standard_parameter_locale";
    public static final String STANDARD_PARAMETER_VALUE = "standard_parameter_value";
    public static final String ADDITIONAL_PARAMETER = "additional_parameter";
    public static final String DECLARATION_ACTIVE = "active";
    public static final String PATH = "path";
    // used to reference locale names for parameter of subdialogs
    public static final String ADDITIONAL_PARAM_NAME = "additional_param_name";
    public static final String ADDITIONAL_PARAM_VALUE = "additional_param_value";
    // other parameter constants
    public static final String INHERITANCE = "inheritance";
    public static final String ADDITIONAL_ACTION_EVENT = "additional_action_event";
    public static final String SENDTASK = "sendTask";
    // CIS definitions of the declaration dialog tab
    public static final String DECLARATION_TABULATOR_ACTION = "declaration-tab-action";
    // parameter for the dialog definition
    public static final String DECLARATION_PARAMS_NAME = "DECLARATION_PARAMS";
    // This dialog name is used as the sixth column of ADDITIONAL_PARAMETER_DEF, which links that
    // tab to the dynamic dialog.
    public static final String ADDITIONAL_PARAMETER_DIALOG_NAME = "ADDITIONAL_DECLARATION_PARAMETER_DIALOG_NAME";
    // CIS dialog definitions
    // description, active, xml-tree, additional parameter and actions are tab definitions in this dialog
    public static final String[][] DECLARATION_PARAMS =
        new String[][]{
            {DECLARATION_DESCRIPTION, null, "cis-textbox", "display-ever", null, null,
                DECLARATION_TABULATOR_ACTION},
            {DECLARATION_ACTIVE, null, "cis-checkbox", "display-ever", null, null,
                DECLARATION_TABULATOR_ACTION},
            {null, null, "cis-group", null, null, null, DECLARATION_TABULATOR_ACTION},
            {OBJECTCLASS, null, "cis-text", "display-readonly", null, null,
                DECLARATION_TABULATOR_ACTION},
            {PATH, null, "cis-text", "display-ever", null, null, DECLARATION_TABULATOR_ACTION},
            {INHERITANCE, null, "cis-checkbox", "display-ever", null, null,
                DECLARATION_TABULATOR_ACTION},
            {STANDARD_PARAMETER, null, "cis-subdialogue", "display-ever", null, OBJECT_TYPE,
                "#" + DECLARATION_TABULATOR_ACTION}};
    // In these tab rows, the last column "#1" plus the tab name, and "#2" in the next definition,
    // keeps the tabs apart. The main parameters use "#" followed by the tab name.
    public static final String[][] ADDITIONAL_PARAMETER_DEF =
        new String[][]{
            {ADDITIONAL_PARAMETER, null, "cis-dyndialogue", "display-ever", null,
                ADDITIONAL_PARAMETER_DIALOG_NAME, "#1" + DECLARATION_TABULATOR_ACTION}};
    // The sixth column names DECLARATION_ACTION_DIALOG_NAME, the dialog whose fields
    // DECLARATION_ACTIONS_DIALOG_DEF lays out.
    public static final String[][] DECLARATION_ACTIONS_DEF =
        new String[][]{
            {DECLARATION_ACTIONS, null, "cis-dyndialogue", "display-ever", null,
                DECLARATION_ACTION_DIALOG_NAME, "#2" + DECLARATION_TABULATOR_ACTION}};

    // CIS dialog def for the declaration action dialog
    public static final String[][] DECLARATION_ACTIONS_DIALOG_DEF =
        new String[][]{
            {ACTION_NAME, null, "cis-dyn-selectbox_event", "display-ever", null, null,
                DECLARATION_TABULATOR_ACTION},
            {ADDITIONAL_ACTION_EVENT, null, "cis-text", "display-ever", null, null,
                DECLARATION_TABULATOR_ACTION},
            {"action_parameters", null, "cis-subdialogue", "display-ever", null, null,
                DECLARATION_TABULATOR_ACTION}};

    // Each row gives the field name, the widget type and the display mode, in the same
    // seven-column layout as the other dialog definitions.
    public static final String[][] ADDITIONAL_PARAMETER_DIALOG_DEF =
        new String[][]{
            {ADDITIONAL_PARAM_NAME, null, "cis-text", "display-ever", null, null,
                DECLARATION_TABULATOR_ACTION},
            {ADDITIONAL_PARAM_VALUE, null, "cis-text", "display-ever", null, null,
                DECLARATION_TABULATOR_ACTION}};


    // CIS attribute definitions
    // static Definition of one parameter used to fill with values the subdialog value of the parametrs
    public static final String[][] STANDARD_PARAMETERS =
        new String[][]{
            {STANDARD_PARAMETER_LOCALE, null, "cis-text", "display-ever", null, null, null},
            {STANDARD_PARAMETER_VALUE, null, "cis-text", "display-ever", null, null, null}};
}
