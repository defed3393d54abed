/*
 * Declares constants for the export, import and backup administration dialogs: resource and help
 * keys, request and session parameter names, column and label names, tab and mode numbers, root
 * attribute names, and two field tables. As an interface it has no behaviour. Any class that
 * implements it sees these names, together with those inherited from AttributeConstants, without
 * qualification. The label constants are reused as cells of EXPORT_DIALOG_DEF and
 * IMPORT_DIALOG_DEF, so renaming one changes both the row key and the repeated label cell in those
 * tables.
 */
package de.elvotec.idea.bb.db.admin;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

/**
 * The revision and name values are keyword strings kept as given; nothing in this interface reads
 * them.
 */
@RevisionInfo(
	revision = "$Revision: 61735 $",
	name = "$Name: 16.0.0.687_201612052302 $"
)
public interface DatabaseAdminConstants extends AttributeConstants{
	// resource keys
	public static final String EXPORT_LIST_DIALOG_ID =		"SDE0001F";
	/**
	 * Each dialog key ending in F has a help key below with the same stem and number ending in H,
	 * so adding a dialog means adding both constants.
	 */
	public static final String DEFINED_EXPORT_DIALOG_ID =	"SDE0002F";
	public static final String EXPORT_DIALOG_ID =			"SDE0003F";
	public static final String STD_EXPORT_DIALOG_ID =		"SDE0004F";
	public static final String BACKUP_DIALOG_ID =			"SDE0005F";
	public static final String EXPORT_DEF_DIALOG_ID =		"SDE0006F";
	public static final String EXPORT_REPORTS_DIALOG_ID =	"SDE0007F";
	public static final String EXPORT_REPORT_DIALOG_ID =	"SDE0008F";

	/**
	 * Help keys are paired with the dialog keys above by name stem, for example
	 * EXPORT_LIST_DIALOG_ID with EXPORT_LIST_DIALOG_HELP_ID.
	 */
	public static final String EXPORT_LIST_DIALOG_HELP_ID =		"SDE0001H";
	public static final String DEFINED_EXPORT_DIALOG_HELP_ID =	"SDE0002H";
	public static final String EXPORT_DIALOG_HELP_ID =			"SDE0003H";
	public static final String STD_EXPORT_DIALOG_HELP_ID =		"SDE0004H";
	public static final String BACKUP_DIALOG_HELP_ID =			"SDE0005H";
	public static final String EXPORT_DEF_DIALOG_HELP_ID =		"SDE0006H";
	public static final String EXPORT_REPORTS_DIALOG_HELP_ID =	"SDE0007H";
	public static final String EXPORT_REPORT_DIALOG_HELP_ID =	"SDE0008H";

	// resource keys
	public static final String IMPORT_LIST_DIALOG_ID =			 "SDI0001F";
	/**
	 * The import numbering order differs from the export list: STD_IMPORT_DIALOG_ID comes third
	 * and IMPORT_DIALOG_ID fourth. The same position therefore does not map to the same kind of
	 * dialog on both sides.
	 */
	public static final String DEFINED_IMPORT_DIALOG_ID =		 "SDI0002F";
	public static final String STD_IMPORT_DIALOG_ID =			 "SDI0003F";
	public static final String IMPORT_DIALOG_ID =		 		 "SDI0004F";
	public static final String IMPORT_DEF_DIALOG_ID =		     "SDI0005F";
	public static final String IMPORT_REPORTS_DIALOG_ID =		 "SDI0006F";
	public static final String IMPORT_REPORT_DIALOG_ID =		 "SDI0007F";

	public static final String IMPORT_LIST_DIALOG_HELP_ID =		"SDI0001H";
	public static final String DEFINED_IMPORT_DIALOG_HELP_ID =	"SDI0002H";
	public static final String STD_IMPORT_DIALOG_HELP_ID =		"SDI0003H";
	public static final String IMPORT_DIALOG_HELP_ID =			"SDI0004H";
	public static final String IMPORT_DEF_DIALOG_HELP_ID =		"SDI0005H";
	public static final String IMPORT_REPORTS_DIALOG_HELP_ID =	"SDI0006H";
	public static final String IMPORT_REPORT_DIALOG_HELP_ID =	"SDI0007H";

	/**
	 * Holds the same text as the lock parameter name that SystemBackupProcess.runMe sets literally
	 * on its backup request, so changing one does not change the other.
	 */
	public static final String PARAM_LOCK_DATABASE = "txLockProject";
	// tokens
	public static final String SESSION_PARAMS = 			"idatabases.session.params";
	/**
	 * These are lookup keys sharing one dotted prefix, so each must stay distinct from the others
	 * here and from the session-context keys further down.
	 */
	public static final String PARAM_DATABASE =    			"idatabases.database";
	public static final String PARAM_EXPORT_DEF =   		"idatabases.export.definition";
	public static final String PARAM_EXPORT_DIR =  			"idatabases.export.dir";
	public static final String PARAM_IMPORT_DIR = 			"idatabases.import.dir";

	/**
	 * Differs from PARAM_EXPORT_DEF only by lacking the prefix, so the two never match as keys.
	 */
	public static final String CALL_PARAM_EXPORT_DEF = 		"export.definition";

	/**
	 * Placed in the last cell of every row of both field tables below.
	 */
	public static final String MAIN_TAB = "MainTab";

	// column names
	public static final String EXPORT_MODE = "ExportMode";
	/**
	 * Column names used as keys, kept apart from the checkbox label names further down.
	 */
	public static final String ERRORS_ON_EXPORT = "ErrorsOnExport";
	public static final String WARNINGS_ON_EXPORT = "WarningsOnExport";
	public static final String OBJECTS_TO_IMPORT = "ObjectsToImport";

	// labels for COF
	public static final String EXPORT_NAME = "ExportName";
	/**
	 * Lower-case, unlike its neighbours. SystemExportContext.configure compares child attribute
	 * names against it to take the export description, rather than adding that child to its export
	 * set.
	 */
	public static final String DESCRIPTION = "description";
	// for import dialog extentions:
	public static final String IMPORT_DIRECTORY = "ImportDirectory";
	// Labels for checkboxes:
	public static final String USER_IMEX_JOBS = "UserImExJobs";
	/**
	 * Each checkbox label appears as both the first and the sixth cell of its row in the field
	 * tables below.
	 */
	public static final String FORMAT_VALID_RULES = "FormattingAndValidationRules";
	public static final String EVENT_DEFINITIONS = "EventDefinitions";
	public static final String CONNECTORS = "Connectors";
	public static final String SCHEDULED_TASKS = "ScheduledTasks";
	public static final String REGISTERED_OPERATIONS = "RegisteredOperations";
	public static final String IMEX_DEFINITIONS = "ImExDefinitions";
	public static final String PIPE_OPERATIONS = "PipeOperations";
	public static final String JAVA_METHODS = "JavaMethods";
	public static final String ATTRIBUTE_DECLARATIONS = "AttributeDeclarations";
	public static final String INDEXING_CONNECTORS = "IndexingConnectors";
	public static final String CONTENT_ATTR_ACCESS =  "ContentAttributeAccess";
	public static final String NDS_USER_MAPPINGS = "NdsUserMappings";
	public static final String HOT_DEPLOYMENT = "HotDeployment";
	public static final String REPORTING_CONNECTORS = "ReportingConnectors";
	public static final String URL_MAPPING = "URL_Mapping";
	public static final String SERVER_ELEMENTS = "ServerElements";
	// log directory names
	public static final String EXPORT_LOG_DIR = "export_rdemaster";
	/**
	 * Log directory names for export and import, one each.
	 */
	public static final String IMPORT_LOG_DIR = "import_rdemaster";

	/**
	 * Only 0 and 1 are declared as export mode codes; any other int has no named meaning here.
	 */
	public static final int EXPORT_MODE_COMPLETE = 0;
	public static final int EXPORT_MODE_CONSTRAINED = 1;

	/**
	 * Export and import tab numbers share the values 1 and 2, so a tab number alone does not tell
	 * which dialog it belongs to.
	 */
	public static final int EXPORT_DEFINITIONS_TAB = 1;
	public static final int EXPORT_REPORT_TAB = 2;

	public static final int IMPORT_DEFINITIONS_TAB = 1;
	public static final int IMPORT_REPORT_TAB = 2;

	// root attributes for rdemaster (defs)
	public static final String ROOT_EXPORT = "reddot.idea.system-exports";
	/**
	 * Root attribute names for the export and import definitions, one per direction.
	 */
	public static final String ROOT_IMPORT = "reddot.idea.system-imports";

	// prefix for a custom label for attributes
	public static final String LABEL_PREFIX = "SystemImEx";

	// define parameters for attributes
	public static final String SESSION_EXPORT_CONTEXT = 	"idatabases.export.context";
	/**
	 * Session keys for the export and import context objects; they share the prefix used by the
	 * parameter keys above.
	 */
	public static final String SESSION_IMPORT_CONTEXT = 	"idatabases.import.context";
	public static final String PARAM_EXPORT_SELECT =		"idatabases.export.select";
	public static final String PARAM_SELECTED_REPORT =		"idatabases.report.select";
	public static final String PARAM_DELETE_INCLUSIVE =     "idatabases.delete.inclusive";

	/**
	 * Each row has seven cells: a name constant; the same name or null; cis-textbox or
	 * cis-checkbox; display-ever; true or null; the name constant again or null; and MAIN_TAB. The
	 * export table has 16 rows: the description textbox with null in cells two, five and six are
	 * filled, then 15 checkboxes.
	 */
	public static final String[][] EXPORT_DIALOG_DEF = {
		{ DESCRIPTION, 			DESCRIPTION, 	"cis-textbox", 		"display-ever",	null,	null,			MAIN_TAB },
		{ USER_IMEX_JOBS, 		null,			"cis-checkbox",		"display-ever",	"true",	USER_IMEX_JOBS,	MAIN_TAB },
		{ FORMAT_VALID_RULES, 	null,			"cis-checkbox",		"display-ever",	"true",	FORMAT_VALID_RULES,	MAIN_TAB },
		{ EVENT_DEFINITIONS, 	null,			"cis-checkbox",		"display-ever",	"true",	EVENT_DEFINITIONS,MAIN_TAB },
		{ CONNECTORS, 			null,			"cis-checkbox",		"display-ever",	"true",	CONNECTORS,		MAIN_TAB },
		{ SCHEDULED_TASKS, 		null,			"cis-checkbox",		"display-ever",	"true",	SCHEDULED_TASKS,MAIN_TAB },
		{ IMEX_DEFINITIONS, 	null,			"cis-checkbox",		"display-ever",	"true",	IMEX_DEFINITIONS,MAIN_TAB },
		{ PIPE_OPERATIONS, 		null,			"cis-checkbox",		"display-ever",	"true",	PIPE_OPERATIONS,MAIN_TAB },
		{ JAVA_METHODS, 		null,			"cis-checkbox",		"display-ever",	"true",	JAVA_METHODS,	MAIN_TAB },
		{ ATTRIBUTE_DECLARATIONS,null,			"cis-checkbox",		"display-ever",	"true",	ATTRIBUTE_DECLARATIONS,MAIN_TAB },
		{ INDEXING_CONNECTORS, 	null,			"cis-checkbox",		"display-ever",	"true",	INDEXING_CONNECTORS,MAIN_TAB },
		{ CONTENT_ATTR_ACCESS,  null,			"cis-checkbox",     "display-ever",	"true",	CONTENT_ATTR_ACCESS,MAIN_TAB },
		{ NDS_USER_MAPPINGS,    null,			"cis-checkbox",     "display-ever",	"true",	NDS_USER_MAPPINGS,MAIN_TAB },
		{ HOT_DEPLOYMENT, 		null,			"cis-checkbox",		"display-ever",	"true",	HOT_DEPLOYMENT,	MAIN_TAB },
		{ URL_MAPPING, 			null,			"cis-checkbox",		"display-ever",	"true",	URL_MAPPING,	MAIN_TAB },
		{ SERVER_ELEMENTS, 			null,			"cis-checkbox",		"display-ever",	"true",	SERVER_ELEMENTS,	MAIN_TAB }};

	/**
	 * Same layout as EXPORT_DIALOG_DEF, minus the description row, giving 15 checkbox rows in the
	 * same order. Code reading both tables by index must allow for that one-row offset.
	 */
	public static final String[][] IMPORT_DIALOG_DEF = {
		{ USER_IMEX_JOBS, 		null,			"cis-checkbox",		"display-ever",	"true",	USER_IMEX_JOBS,	MAIN_TAB },
		{ FORMAT_VALID_RULES, 	null,			"cis-checkbox",		"display-ever",	"true",	FORMAT_VALID_RULES,	MAIN_TAB },
		{ EVENT_DEFINITIONS, 	null,			"cis-checkbox",		"display-ever",	"true",	EVENT_DEFINITIONS,MAIN_TAB },
		{ CONNECTORS, 			null,			"cis-checkbox",		"display-ever",	"true",	CONNECTORS,		MAIN_TAB },
		{ SCHEDULED_TASKS, 		null,			"cis-checkbox",		"display-ever",	"true",	SCHEDULED_TASKS,MAIN_TAB },
		{ IMEX_DEFINITIONS, 	null,			"cis-checkbox",		"display-ever",	"true",	IMEX_DEFINITIONS,MAIN_TAB },
		{ PIPE_OPERATIONS, 		null,			"cis-checkbox",		"display-ever",	"true",	PIPE_OPERATIONS,MAIN_TAB },
		{ JAVA_METHODS, 		null,			"cis-checkbox",		"display-ever",	"true",	JAVA_METHODS,	MAIN_TAB },
		{ ATTRIBUTE_DECLARATIONS,null,			"cis-checkbox",		"display-ever",	"true",	ATTRIBUTE_DECLARATIONS,MAIN_TAB },
		{ INDEXING_CONNECTORS, 	null,			"cis-checkbox",		"display-ever",	"true",	INDEXING_CONNECTORS,MAIN_TAB },
		{ CONTENT_ATTR_ACCESS,  null,			"cis-checkbox",     "display-ever",	"true",	CONTENT_ATTR_ACCESS,MAIN_TAB },
		{ NDS_USER_MAPPINGS,    null,			"cis-checkbox",     "display-ever",	"true",	NDS_USER_MAPPINGS,MAIN_TAB },
		{ HOT_DEPLOYMENT, 		null,			"cis-checkbox",		"display-ever",	"true",	HOT_DEPLOYMENT,	MAIN_TAB },
		{ URL_MAPPING, 			null,			"cis-checkbox",		"display-ever",	"true",	URL_MAPPING,	MAIN_TAB },
		{ SERVER_ELEMENTS, 			null,			"cis-checkbox",		"display-ever",	"true",	SERVER_ELEMENTS,	MAIN_TAB }};


}
