/*
 * Holds the fixed keys, XML names, option values and form layouts for attribute declarations and
 * format-and-validate rules. As interface fields, every entry is implicitly public, static and
 * final, so implementers and callers read them directly. Several names share one value, such as
 * path, projectname, data-type, name and script, so a lookup keyed by one also matches the others.
 * The two-dimensional arrays describe form rows of seven strings each. Some *_NAME constants hold
 * the same text as the array beside them, pairing a layout name with its rows.
 */
package de.elvotec.idea.bb.attrdecl;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface AttributeRulesConstants extends CommonAttributeRulesConstants {
    /**
     * Kept as a String rather than a char so it can go straight to String methods; String.split
     * treats its argument as a regular expression, and a comma has no special meaning there.
     */
    String listSeparator = ",";
    String ALL_PROJECTS_SELECTED = "hflAllProjects";

    /**
     * Shared prefix for the session keys below, so SESSION_ATTRIBUTEDECLARATION becomes
     * de.elvotec.idea.bb.attrdecl.declaration; these concatenations are compile-time constants
     * inlined into classes that use them, so those classes must be recompiled after a change.
     */
    String SESSION_PREFIX = "de.elvotec.idea.bb.attrdecl.";
    String SESSION_ATTRIBUTEDECLARATION = SESSION_PREFIX + "declaration";
    String CHANGED_PARAMETRS = SESSION_PREFIX + "changed";
    String SESSION_SELECTED_ATTRIBUTE = SESSION_PREFIX + "selected_attribute";

    String ATTRIBUTEDECLARATIONMANAGER = "de.elvotec.idea.attrdecl.AttributeDeclarationManager";
    String STANDARD_ATTRIBUTE_DECLARATION_NAME = "RedDot CIS System Attribute Declarations";
    String ATTRDECL_PARAMETERS_NAME = "cis-attrdecl";
    /**
     * Unlike the session keys above, this one carries no prefix and is the bare text
     * session_rule_selected.
     */
    String SESSION_SELECTED_RULE = "session_rule_selected";

    String LANGUAGE_SEPARATOR = ":";
    /**
     * Includes its colon, so each tag below is a qualified name such as
     * rde-idea:format-and-validate-rule.
     */
    String XML_NAMESPACE = "rde-idea:";
    String XML_TAG_FORMATANDVALIDATE = XML_NAMESPACE + "format-and-validate";
    String XML_TAG_FORMAT_RULES = XML_NAMESPACE + "format-and-validate-rules";
    String XML_TAG_FORMAT_RULE = XML_NAMESPACE + "format-and-validate-rule";
    String XML_TAG_FORMAT_ASSIGNS = XML_NAMESPACE + "format-and-validate-assigns";
    String XML_TAG_FORMAT_ASSIGN = XML_NAMESPACE + "format-and-validate-assign";
    /**
     * These scope labels contain spaces, so they cannot double as XML element names.
     */
    String SCOPE_RULE_ASSIGN_PROJECT = "rule assign project";
    String SCOPE_RULE_ASSIGN_USER_IM_EXPORT = "rule assign user import export";
    String SCOPE_RULE_ASSIGN_USER_MAPPING = "rule assign user mapping";
    String SCOPE_RULE_ASSIGN_CONTENT_IMPORT = "rule assign content import";
    /**
     * Tab ids; every row of the four attribute declaration and rule assignment layouts below names
     * the general tab in its last entry.
     */
    String ATTRDECL_TABULATOR_GENERAL = "attrdecl-tab-general";
    String ATTRDECL_TABULATOR_PREFORMAT = "attrdecl-tab-preformat";
    String ATTRDECL_TABULATOR_VALIDATE = "attrdecl-tab-validate";
    String ATTRDECL_TABULATOR_POSTFORMAT = "attrdecl-tab-postformat";
    String ATTRDECL_TABULATOR_VIEWFORMAT = "attrdecl-tab-displayformat";

    /**
     * XML attribute names are case-sensitive, so isStandard and sourceReadOnly must match with
     * this exact casing.
     */
    String XML_ATTRDECL_GUID = "guid";
    String XML_ATTRDECL_NAME = "name";
    String XML_ATTRDECL_ISSTANDARD = "isStandard";
    String XML_ATTRDECL_PATH = "path";
    String XML_ATTRDECL_PROPERTYNAME = "propertyName";
    String XML_ATTRDECL_STRINGVALUE = "stringvalue";
    String XML_ATTRDECL_INLINEFUNCTION = "inlinefunction";
    String XML_ATTRDECL_INHERITANCEMODE = "inheritancemode";
    String XML_ATTRDECL_PROJECTNAME = "projectname";
    String XML_ATTRDECL_APPLICATION = "application";
    String XML_ATTRDECL_SCOPE = "scope";
    String XML_ATTRDECL_SRC_READONLY = "sourceReadOnly";

    /**
     * Several of these keys fill the first entry of the layout rows below; ATTRDECL_FIELD_PROJECT
     * and ATTRDECL_FIELD_ATTR_PATH carry the same text as XML_ATTRDECL_PROJECTNAME and
     * XML_ATTRDECL_PATH.
     */
    String ATTRDECL_FIELD_PROJECT = "projectname";
    String ATTRDECL_FIELD_ATTR_PATH = "path";
    String ATTRDECL_FIELD_NDS_CON = "nds-connector";
    String ATTRDECL_FIELD_DATATYPE = "data-type";
    String ATTRDECL_FIELD_USERGROUP = "usergroup";
    String ATTRDECL_FIELD_NDSATTRNAME = "nds-attrname";
    String ATTRDECL_FIELD_INLINEFUNCTION = "nds-inlinefunction";
    String ATTRDECL_FIELD_USERFIELD = "userfield";
    String ATTRDECL_FIELD_CONTENTATTRIBUTE = "contentattribute";
    String ATTRDECL_FIELD_USERATTRIBUTE = "userattribute";
    String ATTRDECL_FIELD_USERGROUPATTRIBUTE = "usergroupattribute";
    String ATTRDECL_FIELD_SOURCE_READONLY = "sourcereadonly";
    String ATTRDECL_FIELD_SE_FIELDNAME = "se-fieldname";
    String ATTRDECL_FIELD_SE_FIELDTYPE = "se-fieldtype";
    String ATTRDECL_FIELD_SE_INLINEFUNCTION = "se-inlinefunction";
    String ATTRDECL_INDEXING_CONNECTORS = "se-field-indexing-connectors";

    /**
     * Prepending one of these to a setting name, for example pref_ plus trim giving pref_trim,
     * yields distinct keys for the same setting under different tabs.
     */
    String PREFIX_PREFORMAT = "pref_";
    String PREFIX_POSTFORMAT = "postf_";
    String PREFIX_VIEWFORMAT = "viewf_";
    String PREFIX_VALIDATE = "val_";

    /**
     * ATTRDECL_FORM_SCRIPT and ATTRDECL_VAL_SCRIPT are both script, and ATTRDECL_FORMVAL_NAME
     * equals XML_ATTRDECL_NAME, so these pairs cannot be told apart by value alone.
     */
    String ATTRDECL_FORMVAL_NAME = "name";
    String ATTRDECL_FORMVAL_FORMATTING = "formatstring";
    String ATTRDECL_FORM_SUBSTR_OFS = "substr_ofs";
    String ATTRDECL_FORM_SUBSTR_LEN = "substr_len";
    String ATTRDECL_FORM_TRIM = "trim";
    String ATTRDECL_FORM_CASE = "case_modification";
    String ATTRDECL_FORM_SCRIPT = "script";
    String ATTRDECL_FORM_NUMERIC_TRIM = "trim_numeric";
    String ATTRDECL_FORM_SOURCE_PATTERN = "source_pattern";
    String ATTRDECL_FORM_FORMAT_PATTERN = "format_pattern";
    String ATTRDECL_FORM_TRUE_VALUE = "true_value";
    String ATTRDECL_FORM_FALSE_VALUE = "false_value";
    String ATTRDECL_VAL_VALUE_MIN = "value_minimum";
    String ATTRDECL_VAL_VALUE_MAX = "value_maximum";
    String ATTRDECL_VAL_LENGTH_MIN = "lenght_minimum";
    String ATTRDECL_VAL_LENGTH_MAX = "length_maximum";
    String ATTRDECL_VAL_VALUE_LIST = "valid_values";
    String ATTRDECL_VAL_PATTERN = "pattern";
    String ATTRDECL_VAL_IOLET_NAME = "iolet_name";
    String ATTRDECL_VAL_IOLET_METHOD = "iolet_method";
    String ATTRDECL_VAL_SCRIPT = "script";
    String ATTRDECL_VAL_TRUE_EXT = "true_extern";
    String ATTRDECL_VAL_FALSE_EXT = "false_extern";
    String ATTRDECL_FORM_TRUE_INT = "true_intern";
    String ATTRDECL_FORM_FALSE_INT = "false_intern";
    /**
     * FORMVAL_ASSIGN_SCOPE shares its text with XML_ATTRDECL_SCOPE, and FORMVAL_ASSIGN_ATTRPATH is
     * path like XML_ATTRDECL_PATH.
     */
    String FORMVAL_ASSIGN_SCOPE = "scope";
    String FORMVAL_ASSIGN_SCOPE_VALUE = "scopeValue";
    String FORMVAL_ASSIGN_ATTRSOURCE = "source";
    String FORMVAL_ASSIGN_ATTRPATH = "path";
    String FORMVAL_ASSIGN_RULE = "rule";
    String FORMVAL_ASSIGN_INHERIT = "inherit";
    String FORMVAL_ASSIGN_DEFVALUE = "defvalue";
    String FORMVAL_ASSIGN_FORCE = "force";
    String FORMVAL_ASSIGN_ACTIVE = "active";
    String FORMVAL_ASSIGN_PROJECT = "project";
    String ATTRDECL_DESCRIPTION = "decldescription";

    /**
     * Each source becomes one option row of FORMVAL_PARAMETERS_RULES_ASSIGN, with the value
     * repeated in the fifth and sixth entries.
     */
    String ATTRDECL_ATTRSOURCE_USER = "user";
    String ATTRDECL_ATTRSOURCE_CONTENT = "content";
    String ATTRDECL_ATTRSOURCE_REQUEST = "request";
    String ATTRDECL_ATTRSOURCE_SESSION = "session";
    /**
     * Text forms of the three inherit options used as rows below; the int INHERITANCE_* codes
     * further down are a separate encoding.
     */
    String ATTRDECL_INHERIT_DEF = "default";
    String ATTRDECL_INHERIT_YES = "yes";
    String ATTRDECL_INHERIT_NO = "no";
    String ATTRDECL_CASE_UNCHANGED = "unchanged";
    String ATTRDECL_CASE_LOWER = "lowercase";
    String ATTRDECL_CASE_UPPER = "uppercase";

    /**
     * The _indexed variants are separate values, not a flag added to a base type, and only the
     * string type has a case-sensitive indexed form.
     */
    String SE_SCOPE_STRING = "string";
    String SE_SCOPE_STRING_MULTI = "stringmulti";
    String SE_SCOPE_STRING_FIXED = "stringfix";
    String SE_SCOPE_INTEGER = "integer";
    String SE_SCOPE_FLOAT = "float";
    String SE_SCOPE_DATE = "date";
    String SE_SCOPE_LONG = "long";
    String SE_SCOPE_TEXT = "text";
    String SE_SCOPE_DOUBLE = "double";
    String SE_SCOPE_STRING_INDEXED = "string_indexed";
    String SE_SCOPE_STRING_INDEXED_CASESENSITIVE = "string_indexed_casesens";
    String SE_SCOPE_INTEGER_INDEXED = "integer_indexed";
    String SE_SCOPE_FLOAT_INDEXED = "float_indexed";
    String SE_SCOPE_DATE_INDEXED = "date_indexed";


    // Field names reserved by the search engine
    String[] reservedSearchEngineFields = new String[]{
            "_DDFLAG", "_DDVALUE", "_DDVALUE_OF", "_DDVALUE_SZ",
            "_DBVERSION", "_DDDSTAMP",
            "_DOCIDX", "_DOCIDX_OF", "_DOCIDX_SZ",
            "_PARTDESC", "_FtrCfg", "_SumCfg",
            "_SPARE1", "_SPARE2", "_STYLE", "_DOCID",
            "_PARENTID", "_SECURITY", "_INDEX_DATE",
            "_PARENTID_MI", "_PARENTID_MX",
            "_SECURITY_MI", "_SECURITY_MX",
            "_INDEX_DATE_MI", "_INDEX_DATE_MX",
            "VDKFEATURES", "VDKFEATURES_OF",
            "VDKSUMMARY", "VDKSUMMARY_OF",
            "DOC", "DOC_FN", "DOC_OF", "DOC_SZ",
            "DOC_FN_OF", "DOC_FN_SZ",
            "VdkVgwKey", "VdkVgwKey_IX",
            "VdkVgwKey_MI", "VdkVgwKey_MX",
            "VdkVgwKey_OF", "VdkVgwKey_SZ",
            "Title", "Subject", "Author", "Keywords",
            "Snippet", "MIME-Type", "Charset",
            "To", "Date", "NewsGroups", "PageMap",
            "Title_OF", "Title_SZ",
            "Subject_OF", "Subject_SZ",
            "Author_OF", "Author_SZ",
            "Keywords_OF", "Keywords_SZ",
            "Snippet_OF", "Snippet_SZ",
            "MIME-Type_OF", "MIME-Type_SZ",
            "Charset_OF", "Charset_SZ",
            "To_OF", "To_SZ",
            "NewsGroups_OF", "NewsGroups_SZ",
            "PageMap_OF", "PageMap_SZ",
            "_CACHE_FN", "_CACHE_DELETE",
            "_Modified", "_Created", "URL",
            "Ext", "Size", "Created",
            "_CACHE_FN_OF", "_CACHE_FN_SZ",
            "_Modified_OF", "_Modified_SZ",
            "_Created_OF", "_Created_SZ",
            "URL_OF", "URL_SZ",
            "Ext_OF", "Ext_SZ",
            "CIS_GROUP", "CIS_GROUP_IX",
            "CIS_GROUP_OF", "CIS_GROUP_SZ",
            "CIS_TYPE", "CIS_TYPE_IX",
            "CIS_TYPE_OF", "CIS_TYPE_SZ"
    };

    String CIS_DUMMY_PATH = "a cis-dummy-path";
    /**
     * Usable as indexes into inheritanceModes, so they must stay 0, 1 and 2 in this order.
     */
    int INHERITANCE_DEFAULT = 0;
    int INHERITANCE_NO = 1;
    int INHERITANCE_YES = 2;
    /**
     * Ordered to match the codes above: inheritanceModes[INHERITANCE_NO] is strInheritanceNo and
     * inheritanceModes[INHERITANCE_YES] is strInheritanceYes; an index of 3 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    String[] inheritanceModes = new String[]{"strInheritanceModeDefault", "strInheritanceNo", "strInheritanceYes"};
    /**
     * Distinct codes 0 to 3, unrelated to the inheritance codes even where the numbers coincide.
     */
    int REP_PLAIN = 0;
    int REP_ACCESS_CIS = 1;
    int REP_ACCESS_LDAP = 2;
    int REP_ACCESS_SE = 3;

    /**
     * Same text as the suffix of the array it precedes, pairing this layout name with
     * ATTRDECL_PARAMETERS_NDS_USERATTR.
     */
    String ATTRDECL_NDS_USERATTR_NAME = "ATTRDECL_NDS_USERATTR";
    /**
     * Each row holds seven strings: field key; XML attribute name, an action of the form
     * prefix::name, or null; control kind; display mode; two values whose use depends on the
     * control, such as select and Select for buttons; and tab id. A field with a chooser button
     * takes two consecutive rows, value row first, then its button row.
     */
    String[][] ATTRDECL_PARAMETERS_NDS_USERATTR = {
            {ATTRDECL_FIELD_PROJECT, XML_ATTRDECL_PROJECTNAME, "cis-optionlist", "display-ever", "", null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_PROJECT, "self::doSelectProjectsForNDSMapping", "cis-param-button", "display-ever", "select", "Select", ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_USERATTRIBUTE, XML_ATTRDECL_PATH, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_USERATTRIBUTE, "ideclaration::declaration", "cis-param-button", "display-ever", "declaration", "declaration", ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_DESCRIPTION, null, "cis-textbox", "display-nowrite", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_NDS_CON, XML_ATTRDECL_APPLICATION, "cis-optionlist", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_NDS_CON, "self::doSelectNdsConnectors", "cis-param-button", "display-ever", "select", "Select", ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_NDSATTRNAME, XML_ATTRDECL_STRINGVALUE, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_INLINEFUNCTION, XML_ATTRDECL_INLINEFUNCTION, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_SOURCE_READONLY, XML_ATTRDECL_SRC_READONLY, "cis-checkbox", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL}
    };

    String ATTRDECL_NDS_USERFIELD_NAME = "ATTRDECL_NDS_USERFIELD";
    /**
     * Uses the same row format, but the user field is a cis-dyn-selectbox instead of a text field
     * with a declaration button, and there is no description or read-only row.
     */
    String[][] ATTRDECL_PARAMETERS_NDS_USERFIELD = {
            {ATTRDECL_FIELD_PROJECT, XML_ATTRDECL_PROJECTNAME, "cis-optionlist", "display-ever", "", null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_PROJECT, "self::doSelectProjectsForNDSMapping", "cis-param-button", "display-ever", "select", "Select", ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_USERFIELD, XML_ATTRDECL_PATH, "cis-dyn-selectbox", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_NDS_CON, XML_ATTRDECL_APPLICATION, "cis-optionlist", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_NDS_CON, "self::doSelectNdsConnectors", "cis-param-button", "display-ever", "select", "Select", ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_NDSATTRNAME, XML_ATTRDECL_STRINGVALUE, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_INLINEFUNCTION, XML_ATTRDECL_INLINEFUNCTION, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL}
    };

    String ATTRDECL_SEARCHENGINE_FIELD_NAME = "ATTRDECL_SEARCHENGINE_FIELD";
    /**
     * The field name goes to stringvalue and its type to scope, while the indexing connectors take
     * application, which the two NDS layouts use for their connector instead.
     */
    String[][] ATTRDECL_PARAMETERS_SEARCHENGINE_FIELD = {
            {ATTRDECL_FIELD_PROJECT, XML_ATTRDECL_PROJECTNAME, "cis-optionlist", "display-ever", "", null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_PROJECT, "self::doSelectProjectsForSEFieldMapping", "cis-param-button", "display-ever", "select", "Select", ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_CONTENTATTRIBUTE, XML_ATTRDECL_PATH, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_CONTENTATTRIBUTE, "ideclaration::declaration", "cis-param-button", "display-ever", "declaration", "declaration", ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_DESCRIPTION, null, "cis-textbox", "display-nowrite", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_SE_FIELDNAME, XML_ATTRDECL_STRINGVALUE, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_SE_FIELDTYPE, XML_ATTRDECL_SCOPE, "cis-dyn-selectbox", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_FIELD_SE_INLINEFUNCTION, XML_ATTRDECL_INLINEFUNCTION, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_INDEXING_CONNECTORS, XML_ATTRDECL_APPLICATION, "cis-optionlist", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {ATTRDECL_INDEXING_CONNECTORS, "self::doSelectIndexingConnectors", "cis-param-button", "display-ever", "select", "Select", ATTRDECL_TABULATOR_GENERAL}
    };

    String FORMVAL_RULES_ASSIGN_NAME = "FORMVAL_RULES_ASSIGNMENT";
    /**
     * No row here has an XML name. Select boxes take one row per option, so source spans four rows
     * and inherit three; the force and active checkboxes carry false and true in the fifth entry.
     */
    String[][] FORMVAL_PARAMETERS_RULES_ASSIGN = {
            {FORMVAL_ASSIGN_ATTRPATH, null, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_RULE, null, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_ATTRSOURCE, null, "cis-selectbox", "display-ever", ATTRDECL_ATTRSOURCE_USER, ATTRDECL_ATTRSOURCE_USER, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_ATTRSOURCE, null, "cis-selectbox", "display-ever", ATTRDECL_ATTRSOURCE_CONTENT, ATTRDECL_ATTRSOURCE_CONTENT, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_ATTRSOURCE, null, "cis-selectbox", "display-ever", ATTRDECL_ATTRSOURCE_REQUEST, ATTRDECL_ATTRSOURCE_REQUEST, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_ATTRSOURCE, null, "cis-selectbox", "display-ever", ATTRDECL_ATTRSOURCE_SESSION, ATTRDECL_ATTRSOURCE_SESSION, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_INHERIT, null, "cis-selectbox", "display-ever", ATTRDECL_INHERIT_DEF, ATTRDECL_INHERIT_DEF, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_INHERIT, null, "cis-selectbox", "display-ever", ATTRDECL_INHERIT_YES, ATTRDECL_INHERIT_YES, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_INHERIT, null, "cis-selectbox", "display-ever", ATTRDECL_INHERIT_NO, ATTRDECL_INHERIT_NO, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_DEFVALUE, null, "cis-text", "display-ever", null, null, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_FORCE, null, "cis-checkbox", "display-ever", "false", null, ATTRDECL_TABULATOR_GENERAL},
            {FORMVAL_ASSIGN_ACTIVE, null, "cis-checkbox", "display-ever", "true", null, ATTRDECL_TABULATOR_GENERAL}
    };

    String PIPE_OPERATIONS_BINDNAME = "PipeOperationList";
    String ATTRIBUTE_RULESTREE_BINDNAME = "AttributeRulesTree";
    String ATTRIBUTE_RULESLIST_BINDNAME = "AttributeRulesList";
    String SEARCH_ENGINE_ATTRIBUTE = "SearchEngineAttribute";
    String DS_ATTRIBUTE_ASSIGNMENT = "DsAttributeAssignment";
    String RULES_DATATYPE = "data-type";
    String RULES_DESCRIPTION = "description";
    String RULES_LANGUAGE = "language";
    /**
     * Alias of XML_ATTRDECL_PROJECTNAME, so rule data and declaration data share the projectname
     * key.
     */
    String RULES_PROJECT = XML_ATTRDECL_PROJECTNAME;
    String RULES_OPERATIONS = "operations";
    String RULES_TRACE = "trace";
    String RULES_PREFIX = "AttrRules-";
    /**
     * Expands to AttrRules-tab-general, while the operations id below also gets a leading #,
     * giving #AttrRules-tab-operations.
     */
    String RULES_TABULATOR_GENERAL = RULES_PREFIX + "tab-general";
    String RULES_TABULATOR_OPERATIONS = "#" + RULES_PREFIX + "tab-operations";
    /**
     * FORM_RULE and FORM_RULE_OPERATIONS hold the same text as the names of the two arrays that
     * follow.
     */
    String FORM_RULE = "FORMDATA_RULE";
    String FORM_RULE_OPERATIONS = "FORMDATA_RULE_OPERATIONS";
    /**
     * The operations row is a cis-dyndialogue whose sixth entry, FORM_RULE_OPERATIONS, names the
     * nested layout below; only that row uses the operations tab. The trace checkbox repeats its
     * own key as its sixth entry.
     */
    String[][] FORMDATA_RULE = new String[][]{
            {RULES_LANGUAGE, null, "cis-dyn-selectbox", "display-edit-readonly", null, null, RULES_TABULATOR_GENERAL},
            {RULES_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, RULES_TABULATOR_GENERAL},
            {RULES_TRACE, null, "cis-checkbox", "display-ever", "false", RULES_TRACE, RULES_TABULATOR_GENERAL},
            {RULES_OPERATIONS, null, "cis-dyndialogue", "display-ever", null, FORM_RULE_OPERATIONS, RULES_TABULATOR_OPERATIONS},
    };

    /**
     * All rows sit on the operations tab; pipeop-name appears twice, as a select box and as an
     * ipipeop::edit details button, and pipeop-strict carries true in its fifth entry.
     */
    String[][] FORMDATA_RULE_OPERATIONS = new String[][]{
            {"pipeop-name", null, "cis-dyn-selectbox", "display-ever", null, null, RULES_TABULATOR_OPERATIONS},
            {"pipeop-name", "ipipeop::edit", "cis-param-button", "display-ever", "details", "OpDetails", RULES_TABULATOR_OPERATIONS},
            {"pipeop-summary", null, "cis-text", "display-readonly", null, null, RULES_TABULATOR_OPERATIONS},
            {"pipeop-strict", null, "cis-checkbox", "display-ever", "true", "pipeop-strict", RULES_TABULATOR_OPERATIONS},
    };
}
