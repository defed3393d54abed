/*
 * Collects the constants for the content import: three bit flags selecting what a transfer copies,
 * with a name table indexed by their combined value, numeric codes for preview message types,
 * request and attribute keys, tab identifiers, and three tables describing the form parameters
 * shown on those tabs. The interface also inherits the constants of the two interfaces it extends,
 * so implementors see all of them through one type. The parameter tables are plain string rows, so
 * any code reading them depends on the column order that every row keeps.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.xmaps.importdefinition.ContentImportDefinitionConstants;

@RevisionInfo(
	    revision = "$Revision: 64560 $",
	    name = "$Name: 16.0.0.687_201612052302 $"
	)
public interface ImportContentConstants extends AttributeConstants, ContentImportDefinitionConstants {
	/**
	 * Each flag is a distinct bit, so flags combine with bitwise OR; for example
	 * TRANSFER_CONTENTDATA_ALLEXISTING | TRANSFER_ATTRIBUTES gives 0x05.
	 */
	int TRANSFER_CONTENTDATA_ALLEXISTING = 0x01;
	int TRANSFER_CONSTRAINTS = 0x02;
	int TRANSFER_ATTRIBUTES = 0x04;

	/**
	 * Indexed by a combined flag value to give its readable name: 0 is NONE, 3 is 0x01 | 0x02, and
	 * 5 = 0x04 | 0x01 selects the sixth entry, TRANSFER_ATTRIBUTES |
	 * TRANSFER_CONTENTDATA_ALLEXISTING. The eight entries cover exactly the combinations of the
	 * three flags, so a value of 8 or more has no entry here.
	 */
	String[] transferModes = { "NONE", "TRANSFER_CONTENTDATA_ALLEXISTING", "TRANSFER_CONSTRAINTS",
			"TRANSFER_CONTENTDATA_ALLEXISTING | TRANSFER_CONSTRAINTS", "TRANSFER_ATTRIBUTES",
			"TRANSFER_ATTRIBUTES | TRANSFER_CONTENTDATA_ALLEXISTING", "TRANSFER_ATTRIBUTES | TRANSFER_CONSTRAINTS",
			"TRANSFER_ATTRIBUTES | TRANSFER_CONSTRAINTS | TRANSFER_CONTENTDATA_ALLEXISTING" };

	String PARAM_PREVIEW_TYPE = "previewType";
	// preview messages constants
	int WS_ERROR = 1;
	int WS_INFO = 2;
	/**
	 * Boxed Integer copies of the two message codes, produced by autoboxing, for places where an
	 * object rather than an int is needed.
	 */
	Integer _WS_ERROR = WS_ERROR;
	Integer _WS_INFO = WS_INFO;
	String WS_MESSAGE_TYPE = "ws_messageType";
	String SELECTED_ATTRIBUTE = "selected_attribute";

	// data import
	String IMPORT_DOMAIN = "reddot.import";
	String PREFIX = "hflImport_";
	String IMPORT_TABULATOR_CONTENT = "import-tab-content";
	String IMPORT_TABULATOR_EMPLOYMENT = "import-tab-employment";
	String IMPORT_TABULATOR_CONTENT_EMPLOYMENT = "import-tab-content-employment";
	String IMPORT_TABULATOR_FULLTEXT = "import-tab-fulltext";
	String IMPORT_TABULATOR_EVENT = "import-tab-event";
	String IMPORT_PARAMETERS_NAME = "IMPORT_PARAMETERS";
	String IMPORT_DIRECTORY_NAME = "IMPORT_DIRECTORY";
	String IMPORT_FILE_NAME = "IMPORT_FILE";
	String IMPORT_MODE = "import_mode";
	/**
	 * Each row has seven entries in a fixed order: parameter name, an optional self:: action, a
	 * cis- widget kind, a display mode, a default value or null, a text such as Select or null,
	 * and the tab constant the row belongs to. A name may occur in two rows, as defContentGroup
	 * and event_for_import do: one row holds the plain or read-only field and the following
	 * cis-param-button row carries the action. Checkbox rows give their default as the string
	 * false.
	 */
	String[][] IMPORT_PARAMETERS =
	{{ IMPORT_MODE, null, null, null, null, null, IMPORT_TABULATOR_CONTENT },{ "defAfterImpDel", null,
				"cis-checkbox", "display-ever", "false", null, IMPORT_TABULATOR_CONTENT },{
				"defFileEncoding", null, "cis-dyn-selectbox", "display-ever", null, null,
				IMPORT_TABULATOR_CONTENT },{ "defImpSubdir", null, "cis-dyn-selectbox", "display-ever",
				null, null, IMPORT_TABULATOR_CONTENT },{ "defUpdateContent", null, "cis-checkbox",
				"display-ever", "false", null, IMPORT_TABULATOR_EMPLOYMENT },{ "defArchive", null,
				"cis-checkbox", "display-ever", "false", null, IMPORT_TABULATOR_EMPLOYMENT },{
				"defLogFile", null, "cis-checkbox", "display-ever", "false", null,
				IMPORT_TABULATOR_EMPLOYMENT },{ "defDifferenceDelete", null, "cis-checkbox", "display-ever",
				"false", null, IMPORT_TABULATOR_EMPLOYMENT },{ "defIgnoreMetaData", null,
				"cis-checkbox", "display-ever", "false", null, IMPORT_TABULATOR_EMPLOYMENT },{
				"defContentType", null, "cis-dyn-selectbox", "display-ever", null, null,
				IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{ "defContentLanguage", null, "cis-dyn-selectbox",
				"display-ever", null, null, IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{ "defContentStatus", null,
				"cis-checkbox", "display-ever", "false", null, IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{
				"defDefaultLeasing", null, "cis-text", "display-ever", null, null,
				IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{ "defDirPrefix", null, "cis-checkbox",
				"display-ever", "false", null, IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{ "defContentPrefix", null,
				"cis-text", "display-ever", null, null, IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{
				"defFunctionName", null, "cis-text", "display-ever", null, null,
				IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{ "defContentGroup", null, "cis-text", "display-ever",
				null, null, IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{ "defContentGroup", "self::doSelectgroup",
				"cis-param-button", "display-ever", "select", "Select", IMPORT_TABULATOR_CONTENT_EMPLOYMENT },{
				"defAssignGroup", null, "cis-checkbox", "display-ever",
				"false", null, IMPORT_TABULATOR_CONTENT_EMPLOYMENT },
			{ "defFullText", null, "cis-checkbox", "display-ever", "false", null, IMPORT_TABULATOR_FULLTEXT },
			{ "search_text_begin", null, "cis-checkbox", "display-ever", "false", null,
					IMPORT_TABULATOR_FULLTEXT },
			{ "search_text_chunk", null, "cis-checkbox", "display-ever", "false", null,
					IMPORT_TABULATOR_FULLTEXT },
			{ "search_text_contexttag", null, "cis-checkbox", "display-ever", "false", null,
					IMPORT_TABULATOR_FULLTEXT },
			{ "defContexttags", null, "cis-text", "display-ever", null, null, IMPORT_TABULATOR_FULLTEXT },
			{ "event_for_import", null, "cis-text", "display-readonly", null, null, IMPORT_TABULATOR_EVENT },
			{ "event_for_import", "self::doEventForImp", "cis-param-button", "display-ever", "select", "Select",
					IMPORT_TABULATOR_EVENT },
			{ "event_after_import", null, "cis-text", "display-readonly", null, null, IMPORT_TABULATOR_EVENT },
			{ "event_after_import", "self::doEventAfterImp", "cis-param-button", "display-ever", "select",
					"Select", IMPORT_TABULATOR_EVENT },
			{ "defContentScript", null, "cis-text", "display-ever", null, null, IMPORT_TABULATOR_EVENT },
			{ "defContentScript", "self::doActionForImp", "cis-param-button", "display-ever", "search", "Search",
					IMPORT_TABULATOR_EVENT },
			{ "defScriptAfterImport", null, "cis-text", "display-ever", null, null, IMPORT_TABULATOR_EVENT },
			{ "defScriptAfterImport", "self::doActionAfterImp", "cis-param-button", "display-ever", "search",
					"Search", IMPORT_TABULATOR_EVENT } };
	// file and directory

	String[][] IMPORT_DIRECTORY = { { "defUnderDir", null, "cis-text", "display-ever", null,
			null, IMPORT_TABULATOR_CONTENT },
			// Directory filter
			{ "defFilterNameType", null, "cis-option", "display-ever", "no",
					"IncludeFilter", IMPORT_TABULATOR_CONTENT },
			{ "defFilterNameType", null, "cis-option", "display-ever", "yes",
					"ExcludeFilter", IMPORT_TABULATOR_CONTENT },
			{ "defFileNameFilter", null, "cis-text", "display-ever", null, null,
					IMPORT_TABULATOR_CONTENT },
			// File extension filter
			{ "defFilterType", null, "cis-option", "display-ever", "no",
					"IncludeFilter", IMPORT_TABULATOR_CONTENT },
			{ "defFilterType", null, "cis-option", "display-ever", "yes",
					"ExcludeFilter", IMPORT_TABULATOR_CONTENT },
			{ "defFileExtension", null, "cis-text", "display-ever", "*", null,
					IMPORT_TABULATOR_CONTENT }, };
	/**
	 * Uses the same seven-column layout as IMPORT_PARAMETERS, and all four rows sit on the content
	 * tab; file_name and mime are read-only. In IMPORT_DIRECTORY above, pairs of cis-option rows
	 * share one name and differ only in their value, no or yes, and in their text, IncludeFilter
	 * or ExcludeFilter.
	 */
	String[][] IMPORT_FILE = { { "file_name", null, "cis-text", "display-readonly", null, null,
					IMPORT_TABULATOR_CONTENT },
			{ "mime", null, "cis-text", "display-readonly", null, null,
					IMPORT_TABULATOR_CONTENT },
			// import Name
			{ "import_name", null, "cis-text", "display-ever", null, null,
					IMPORT_TABULATOR_CONTENT },
			{ "file_description", null, "cis-textbox", "display-ever", null, null,
						IMPORT_TABULATOR_CONTENT } };
}
