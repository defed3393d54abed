/*
 * Holds the keys and table data for a CSV user import as interface constants, available to
 * implementers alongside those of AttributeConstants: session attribute names for parser state,
 * resource-key prefixes for labels and messages, and dialogue definitions. Each dialogue
 * definition is a String[][] whose rows have seven cells: the field key, an action such as
 * "icsvcoldef::rule" (set only on cis-param-button rows), the widget type, a display mode, a
 * default or option value, a label or nested-definition key, and the tab key. A cis-option field
 * appears as one row per choice; the rows share the field key and differ in value and label.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.weblet.support.LocaleToCharsetMap;

/**
 * Keys used within weblet data model to provide script access to imex functionality.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface UserCSVImportConstants extends AttributeConstants {

	/**
	 * prefix of keys for properties in user weblet
	 */
	String ROOT = "reddot.idea.user.csv-import";

	/**
	 * Carries neither the ROOT prefix nor RESOURCE_PREFIX, so it stands apart from both key
	 * families in this interface.
	 */
	String USER_FIELD_SELECT = "SELECT";

	/**
	 * session attribute key for current parser
	 */
	String SESSION_PARSER = "user.csv.import.parser";
	/**
	 * session attribute key for maximum line number that should be parsed
	 */
	String SESSION_PARSER_MAX_LINES = "user.csv.import.parser.maxlines";
	/**
	 * session attribute key for line number that will be read on next call to parser
	 */
	String SESSION_PARSER_CURRENT_LINE = "user.csv.import.parser.currentline";
	/**
	 * data item key for current line
	 */
	String DATA_ITEM = "user.csv.current.line";
	/**
	 * resource key prefix
	 */
	String RESOURCE_PREFIX = "UserCSVImport";
	/**
	 * cis-dialogue column title prefix
	 */
	String COL_DEF_PREFIX = "CSVColDef";
	/**
	 * error message on not fully defined import columns
	 */
	String COLUMN_DEFINITION_INCOMPLETE = RESOURCE_PREFIX + "ColumnDefinitionIncomplete";

	/**
	 * Written out in full, so it equals RESOURCE_PREFIX + "EndValue" without being built from it;
	 * a change to RESOURCE_PREFIX leaves this key as it is.
	 */
	String END_VALUE_KEY = "UserCSVImportEndValue";
	/**
	 * Tab keys fill the seventh cell of dialogue rows and are built from RESOURCE_PREFIX, e.g.
	 * FILE_TAB is "UserCSVImportFileTab".
	 */
	String DEFAULT_TAB = RESOURCE_PREFIX + "DefaultTab";
	String FILE_TAB = RESOURCE_PREFIX + "FileTab";
	String RULES_TAB = RESOURCE_PREFIX + "RulesTab";
	String IMPORT_TAB = RESOURCE_PREFIX + "ImportTab";
	/**
	 * Unlike the other tab keys, this one starts with "#", giving "#UserCSVImportColumnsTab", so
	 * it never equals RESOURCE_PREFIX + "ColumnsTab"; every row of COLUMNS_DIALOGUE_DEF and the
	 * column-definition row of DIALOG_DEFINITION use this exact value.
	 */
	String COLUMNS_TAB = "#" + RESOURCE_PREFIX + "ColumnsTab";
	/**
	 * The keys from here to COLUMN_DEFINITION go in the first cell of dialogue rows or in the
	 * label cell; one key can head several rows, as IMPORT_FROM does for its two choices.
	 */
	String HEADER_FIRST_LINE = "HeaderFirstLine";
	/**
	 * Its select box defaults to "," in DIALOG_DEFINITION, which is the first entry of
	 * COLUMN_SEPARATORS.
	 */
	String SEPARATOR_SELECT = "SeparatorSelect";
	/**
	 * Also appended to RESOURCE_PREFIX to form the label of the "u" entry in COLUMN_SEPARATORS,
	 * giving "UserCSVImportSeparatorIndividual".
	 */
	String INDIVIDUAL_SEPARATOR = "SeparatorIndividual";
	String TEXT_BLOCK_SEPARATOR = "TextBlockSeparator";
	/**
	 * The default for this field in DIALOG_DEFINITION is
	 * LocaleToCharsetMap.getSystemDefaultCharset(), evaluated once when this interface is
	 * initialised.
	 */
	String FILE_ENCODING = "FileEncoding";
	String COLUMNS_PREP_METHOD = "ColumnsPrepMethod";
	String DELETE_FILE_AFTER = "DeleteFileAfter";
	String TEMPLATE_USER = "TemplateUser";
	/**
	 * Heads two cis-option rows in DIALOG_DEFINITION with values "0" and "1", taken from
	 * USER_ACTION_INSERT_UPDATE and USER_ACTION_DELETE and labelled by ACTION_INSERT_UPDATE and
	 * ACTION_DELETE.
	 */
	String IMPORT_ACTION = "ImportAction";
	String ACTION_INSERT_UPDATE = "ActionInsertUpdate";
	String ACTION_DELETE = "ActionDelete";
	String BEFORE_USER_IMPORT = "BeforeUserImport";
	String USER_DELETE = "UserDelete";
	String INSERT_GROUPS = "InsertUserGroups";
	/**
	 * Starts in lower case, unlike its neighbours, so any lookup by this key must use
	 * "forcePassword" exactly.
	 */
	String FORCE_PASSWORD = "forcePassword";
	String NOT_IMPORT_EXISTING_USERS = "NotImportExistingUsers";
	String GROUPS_DELETE = "GroupsDelete";
	String ROLES_DELETE = "RolesDelete";
	String ATTRIBUTES_DELETE = "AttributesDelete";
	/**
	 * Chosen through two option rows on IMPORT_TAB with values "0" (label FIXED_FILE) and "1"
	 * (label MOST_RECENT_FILE), which match IMPORT_FROM_FIXED_FILE and IMPORT_MOST_RECENT_FILE.
	 */
	String IMPORT_FROM = "ImportFrom";
	String FIXED_FILE = "FixedFile";
	String MOST_RECENT_FILE = "MostRecentFile";
	String IMPORT_FILE_NAME = "ImportFileName";
	/**
	 * In COLUMNS_DIALOGUE_DEF this key heads both a dynamic select box and an
	 * "icsvcoldef::edit_definition" button.
	 */
	String FIELD_TYPE = "FieldType";
	String COLUMN_DETAILS = "ColumnDetails";
	String USER_FIELD = "UserField";
	String COLUMN_BINDING = "ColumnBinding";
	String COLUMN_VALUE = "ColumnValue";
	String ATTRIBUTE_PATH = "AttributePath";
	String ATTRIBUTE_RULE = "AttributeRule";
	String RETAIN_USER_VALUE = "RetainUserValue";
	/**
	 * All four binding dialogues use this key as a pair of option rows: value "0"
	 * (USE_DEFAULT_VALUE, label DEFAULT) and value "1" (ABORT_LINE, label SKIP_LINE).
	 */
	String ON_ERROR = "OnError";
	String DEFAULT_VALUE = "DefaultValue";
	String DEFAULT = "Default";
	String SKIP_LINE = "SkipLine";
	/**
	 * Heads the cis-dyndialogue row of DIALOG_DEFINITION. That row's label cell holds
	 * COLUMNS_DIALOGUE_DEFINITIONS, whose text "COLUMNS_DIALOGUE_DEF" is the same as the name of
	 * the column-binding definition array.
	 */
	String COLUMN_DEFINITION = "ColumnDefinitions";
	/**
	 * key of data item in model for array of column definitions
	 */
	String COLUMNS_DIALOGUE_DEFINITIONS = "COLUMNS_DIALOGUE_DEF";
	/**
	 * data item key for title of dialogue
	 */
	String COL_DEF_WIN_TITLE_KEY = COL_DEF_PREFIX + "tit" + "EditMajor";
	/**
	 * data item key for dialogue definition
	 */
	String DIALOG_DEF = "DIALOG_DEFINITION";
	/**
	 * These are mapping of column separator values to according resources used for labels.<br>
	 * the second dimensin is where not so easily to guess resource keys are needed.<br>
	 */
	String[][] COLUMN_SEPARATORS =
		new String[][]{
			{",", RESOURCE_PREFIX + "Comma"},
			{";", RESOURCE_PREFIX + "Semicolon"},
			{"t", RESOURCE_PREFIX + "TabCharacter"},
			{" ", RESOURCE_PREFIX + "Space"},
			{"u", RESOURCE_PREFIX + INDIVIDUAL_SEPARATOR}
		};
	/**
	 * same as column separators - mapping of block separators to labels
	 */
	String[][] BLOCK_SEPARATORS =
		new String[][]{
			{"\"", "\""},
			{"'", "\'"},
			{"", "None"}
		};

	/**
	 * Label resource keys for the four kinds of column binding. Each entry's index equals the
	 * matching TYPE_ constant, so FIELD_TYPES[TYPE_USER_ROLE] is "UserCSVImportRole".
	 */
	String[] FIELD_TYPES =
		new String[]{ // static values
		RESOURCE_PREFIX + "Field",
			RESOURCE_PREFIX + "Attribute",
			RESOURCE_PREFIX + "Role",
			RESOURCE_PREFIX + "Group"};

	/**
	 * Numbered 0 to 3 in the order of FIELD_TYPES; a new type must extend both in the same order,
	 * or the index pairing breaks.
	 */
	int TYPE_USER_FIELD = 0;
	int TYPE_ATTRIBUTE_VALUE = 1;
	int TYPE_USER_ROLE = 2;
	int TYPE_USER_GROUP = 3;

	/**
	 * Turned into text with String.valueOf for the ON_ERROR option rows, so the stored choice is
	 * "0" or "1", not an int.
	 */
	int USE_DEFAULT_VALUE = 0;
	int ABORT_LINE = 1;

	String INDIVIDUAL = "Individual";
	String NOT_SELECTED = "no.select";
	String SELECTED_HEADER = "selected.import.header";

	/**
	 * Built on RESOURCE_PREFIX, e.g. "UserCSVImportSelectRuleMessage", unlike ATTR_RULE_NAME and
	 * ATTR_RULE_LANGUAGE below, which are bare keys.
	 */
	String RULE_SELECT_MSG = RESOURCE_PREFIX + "SelectRuleMessage";
	String NO_RULES_AVAILABLE_MSG = RESOURCE_PREFIX + "NoRulesAvailableMessage";
	String ATTR_RULE_NAME = "AttributeRuleName";
	String ATTR_RULE_LANGUAGE = "AttributeRuleLanguage";
	/**
	 * Each value is the same text as the name of one binding dialogue array in this interface,
	 * e.g. ROLE_DIALOGUE is "ROLE_DIALOGUE_DEF"; renaming an array without changing its key breaks
	 * that match.
	 */
	String USER_FIELD_DIALOGUE = "USER_FIELD_DIALOGUE_DEF";
	String ATTRIBUTE_DIALOGUE = "ATTRIBUTE_DIALOGUE_DEF";
	String ROLE_DIALOGUE = "ROLE_DIALOGUE_DEF";
	String USER_GROUP_DIALOGUE = "USER_GROUP_DIALOGUE_DEF";
	/**
	 * Keys of the three settings found only in ATTRIBUTE_DIALOGUE_DEF; there the multivalue
	 * checkbox defaults to "false" and the separator text defaults to the empty string.
	 */
	String ATTR_IMPORT_ACTION = "AttributeImportAction";
	String ATTR_IMPORT_MULTIVALUE = "AttributeImportMultivalue";
	String ATTR_IMPORT_VAL_SEPCHAR = "AttributeImportSepChar";
	/**
	 * These words serve as both option value and label in ATTRIBUTE_DIALOGUE_DEF, so the stored
	 * choice is "Set", "Add" or "Append", not a number.
	 */
	String ATTR_SET = "Set";
	String ATTR_ADD = "Add";
	String ATTR_APPEND = "Append";

	/**
	 * Numeric counterparts in the same order as ATTR_SET, ATTR_ADD and ATTR_APPEND; the dialogue
	 * rows themselves store the words, not these numbers.
	 */
	int ATTRIBUTE_SET = 0;
	int ATTRIBUTE_ADD = 1;
	int ATTRIBUTE_APPEND = 2;

	/**
	 * Stored as "0" and "1" by the two IMPORT_FROM option rows in DIALOG_DEFINITION.
	 */
	int IMPORT_FROM_FIXED_FILE = 0;
	int IMPORT_MOST_RECENT_FILE = 1;

	/**
	 * Stored as "0" and "1" by the two IMPORT_ACTION option rows in DIALOG_DEFINITION.
	 */
	int USER_ACTION_INSERT_UPDATE = 0;
	int USER_ACTION_DELETE = 1;

	/**
	 * Definition for general info dialogue
	 */
	String[][] DIALOG_DEFINITION = new String[][]{
		{"description", null, "cis-textbox", "display-ever", "", null, DEFAULT_TAB},
		{IMPORT_ACTION, null, "cis-option", "display-ever", String.valueOf(USER_ACTION_INSERT_UPDATE), ACTION_INSERT_UPDATE, RULES_TAB},
		{IMPORT_ACTION, null, "cis-option", "display-ever", String.valueOf(USER_ACTION_DELETE), ACTION_DELETE, RULES_TAB},
		{NOT_IMPORT_EXISTING_USERS, null, "cis-checkbox", "display-ever", "false", null, RULES_TAB},
		{USER_DELETE, null, "cis-checkbox", "display-ever", "false", BEFORE_USER_IMPORT, RULES_TAB},
		{ATTRIBUTES_DELETE, null, "cis-checkbox", "display-ever", "false", ATTRIBUTES_DELETE, RULES_TAB},
		{GROUPS_DELETE, null, "cis-checkbox", "display-ever", "false", GROUPS_DELETE, RULES_TAB},
		{ROLES_DELETE, null, "cis-checkbox", "display-ever", "false", ROLES_DELETE, RULES_TAB},
		{TEMPLATE_USER, null, "cis-text", "display-ever", null, null, RULES_TAB},
		{INSERT_GROUPS, null, "cis-checkbox", "display-ever", "false", null, RULES_TAB},
		{FORCE_PASSWORD, null, "cis-checkbox", "display-ever", "false", null, RULES_TAB},
		{HEADER_FIRST_LINE, null, "cis-checkbox", "display-ever", "true", null, FILE_TAB},
		{SEPARATOR_SELECT, null, "cis-dyn-selectbox", "display-ever", ",", null, FILE_TAB},
		{INDIVIDUAL_SEPARATOR, null, "cis-text-notrim", "display-ever", null, null, FILE_TAB},
		{TEXT_BLOCK_SEPARATOR, null, "cis-text-notrim", "display-ever", "\"", null, FILE_TAB},
		{FILE_ENCODING, null, "cis-dyn-selectbox", "display-ever", LocaleToCharsetMap.getSystemDefaultCharset(), null, FILE_TAB},
		{COLUMNS_PREP_METHOD, null, "cis-text", "display-ever", null, null, FILE_TAB},
		{IMPORT_FROM, null, "cis-option", "display-ever", String.valueOf(IMPORT_FROM_FIXED_FILE), FIXED_FILE, IMPORT_TAB},
		{IMPORT_FROM, null, "cis-option", "display-ever", String.valueOf(IMPORT_MOST_RECENT_FILE), MOST_RECENT_FILE, IMPORT_TAB},
		{IMPORT_FILE_NAME, null, "cis-text", "display-ever", null, null, IMPORT_TAB},
		{DELETE_FILE_AFTER, null, "cis-checkbox", "display-ever", "false", null, IMPORT_TAB},
		{COLUMN_DEFINITION, null, "cis-dyndialogue", "display-ever", null, COLUMNS_DIALOGUE_DEFINITIONS, COLUMNS_TAB}
		};
	/**
	 * Definition for column binding dialog
	 */
	String[][] COLUMNS_DIALOGUE_DEF = new String[][]{
		{COLUMN_BINDING, null, "cis-text", "display-ever", null, null, COLUMNS_TAB},
		{COLUMN_BINDING, "icsvcoldef::bindings", "cis-param-button", "display-ever", "details", "BindingDetails", COLUMNS_TAB},
		{COLUMN_VALUE, null, "cis-text-notrim", "display-ever", null, null, COLUMNS_TAB},
		{FIELD_TYPE, null, "cis-dyn-selectbox", "display-ever", null, null, COLUMNS_TAB},
		{FIELD_TYPE, "icsvcoldef::edit_definition", "cis-param-button", "display-ever", "details", "ConfigureFields", COLUMNS_TAB},
		{COLUMN_DETAILS, null, "cis-textbox", "display-nowrite", "", null, COLUMNS_TAB}
	};

	/**
	 * Dialogue definition for configuration of column binding.
	 *
	 */
	String[][] USER_FIELD_DIALOGUE_DEF =
		new String[][]{
			{USER_FIELD, null, "cis-dyn-selectbox", "display-ever", null, null, DEFAULT_TAB},
			{ATTRIBUTE_RULE, null, "cis-dyn-selectbox", "display-ever", null, null, DEFAULT_TAB},
			{ATTRIBUTE_RULE, "icsvcoldef::rule", "cis-param-button", "display-ever", "select", "SelectRule", DEFAULT_TAB},
			{ON_ERROR, null, "cis-option", "display-ever", String.valueOf(USE_DEFAULT_VALUE), DEFAULT, DEFAULT_TAB},
			{ON_ERROR, null, "cis-option", "display-ever", String.valueOf(ABORT_LINE), SKIP_LINE, DEFAULT_TAB},
			{DEFAULT_VALUE, null, "cis-text-notrim", "display-ever", null, null, DEFAULT_TAB},
			{RETAIN_USER_VALUE, null, "cis-checkbox", "display-ever", null, null, DEFAULT_TAB}
		};

	/**
	 * Dialogue definition for configuration of column binding.
	 *
	 */
	String[][] ATTRIBUTE_DIALOGUE_DEF =
		new String[][]{
			{ATTRIBUTE_PATH, null, "cis-text", "display-ever", null, null, DEFAULT_TAB},
			{ATTRIBUTE_RULE, null, "cis-dyn-selectbox", "display-ever", null, null, DEFAULT_TAB},
			{ATTRIBUTE_RULE, "icsvcoldef::rule", "cis-param-button", "display-ever", "select", "SelectRule", DEFAULT_TAB},
			{ATTR_IMPORT_ACTION, null, "cis-option", "display-ever", ATTR_SET, ATTR_SET, DEFAULT_TAB},
			{ATTR_IMPORT_ACTION, null, "cis-option", "display-ever", ATTR_ADD, ATTR_ADD, DEFAULT_TAB},
			{ATTR_IMPORT_ACTION, null, "cis-option", "display-ever", ATTR_APPEND, ATTR_APPEND, DEFAULT_TAB},
			{ATTR_IMPORT_MULTIVALUE, null, "cis-checkbox", "display-ever", "false", null, DEFAULT_TAB},
			{ATTR_IMPORT_VAL_SEPCHAR, null, "cis-text-notrim", "display-ever", "", null, DEFAULT_TAB},
			{ON_ERROR, null, "cis-option", "display-ever", String.valueOf(USE_DEFAULT_VALUE), DEFAULT, DEFAULT_TAB},
			{ON_ERROR, null, "cis-option", "display-ever", String.valueOf(ABORT_LINE), SKIP_LINE, DEFAULT_TAB},
			{DEFAULT_VALUE, null, "cis-text-notrim", "display-ever", null, null, DEFAULT_TAB},
			{RETAIN_USER_VALUE, null, "cis-checkbox", "display-ever", null, null, DEFAULT_TAB}
		};

	/**
	 * Dialogue definition for configuration of role binding.
	 *
	 */
	String[][] ROLE_DIALOGUE_DEF =
		new String[][]{ // no attribute field
		{ATTRIBUTE_RULE, null, "cis-dyn-selectbox", "display-ever", null, null, DEFAULT_TAB},
			{ATTRIBUTE_RULE, "icsvcoldef::rule", "cis-param-button", "display-ever", "select", "SelectRule", DEFAULT_TAB},
			{ON_ERROR, null, "cis-option", "display-ever", String.valueOf(USE_DEFAULT_VALUE), DEFAULT, DEFAULT_TAB},
			{ON_ERROR, null, "cis-option", "display-ever", String.valueOf(ABORT_LINE), SKIP_LINE, DEFAULT_TAB},
			{DEFAULT_VALUE, null, "cis-text-notrim", "display-ever", null, null, DEFAULT_TAB},
			{RETAIN_USER_VALUE, null, "cis-checkbox", "display-ever", null, null, DEFAULT_TAB}
		};

	/**
	 * Dialogue definition for configuration of user group binding.
	 *
	 */
	String[][] USER_GROUP_DIALOGUE_DEF =
		new String[][]{ // no attribute field
		{ATTRIBUTE_RULE, null, "cis-dyn-selectbox", "display-ever", null, null, DEFAULT_TAB},
			{ATTRIBUTE_RULE, "icsvcoldef::rule", "cis-param-button", "display-ever", "select", "SelectRule", DEFAULT_TAB},
			{ON_ERROR, null, "cis-option", "display-ever", String.valueOf(USE_DEFAULT_VALUE), DEFAULT, DEFAULT_TAB},
			{ON_ERROR, null, "cis-option", "display-ever", String.valueOf(ABORT_LINE), SKIP_LINE, DEFAULT_TAB},
			{DEFAULT_VALUE, null, "cis-text-notrim", "display-ever", null, null, DEFAULT_TAB},
			{RETAIN_USER_VALUE, null, "cis-checkbox", "display-ever", null, null, DEFAULT_TAB}
		};
}
