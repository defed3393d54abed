/*
 * String keys and default values for export settings: entry and attribute names, the accepted
 * policies for an existing destination directory, and default export names. ExportUtils reads
 * DEFAULT_EXPORT_ALIAS and VALUE_NAME when it resolves a definition name. Some defaults are
 * defined by pointing at other constants in this class.
 */
package de.elvotec.xmaps.db;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
    revision = "$Revision: 64807 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ExportConstants {
	public final static String VALUE_PROJECT_ALIAS = "project-alias";
	public final static String VALUE_EXPORT_ALIAS = "export-alias";
	/**
	 * If an alias attribute has this exact name and no "name" child,
	 * ExportUtils.getImexDefinitionName returns the caller's default name instead of the alias
	 * name.
	 */
	public final static String DEFAULT_EXPORT_ALIAS = "default";
	public static final String VALUE_DESTINATION = "destination";
	public static final String VALUE_FINAL_ONLY = "final-only";
	public static final String VALUE_ARCHIVE = "archive";
	public static final String VALUE_IF_DIR_EXIST = "if-dir-exist";
	public static final String VALUE_MODE = "mode";
	/**
	 * ExportUtils looks this up as a child of the alias attribute. If that child is present, its
	 * value is the definition's display name.
	 */
	public static final String VALUE_NAME = "name";
	public static final String VALUE_DESCRIPTION = "description";

	public static final String VALUE_DELETE_CHANGED = "delete-changed-list";
	public static final String VALUE_REPORT = "report";
	public static final String VALUE_META = "meta";

	public static final String VALUE_DEFINITION_NAME = "definition-name";

	public static final String MODE_FULL = "full";

	/**
	 * The three policies for an existing destination directory. DEFAULT_IF_DIR_EXIST below picks
	 * "rename".
	 */
	public static final String DESTINATION_RENAME = "rename";
	public static final String DESTINATION_DELETE = "delete";
	public static final String DESTINATION_OVERWRITE = "overwrite";

	/**
	 * A fully qualified class name held as a plain string, so renaming or moving that class does
	 * not update this value.
	 */
	public static final String CONFIGURATIONMANAGER = "de.elvotec.idea.bb.config.ConfigurationManager";
	/**
	 * The ATTR_ keys hold the same strings as the matching VALUE_ keys above, so both refer to the
	 * same entry text.
	 */
	public static final String ATTR_DESTINATION = "destination";
	public static final String ATTR_FINAL_ONLY = "final-only";
	public static final String ATTR_ARCHIVE = "archive";
	public static final String ATTR_IF_DIR_EXIST = "if-dir-exist";
	public static final String ATTR_MODE = "mode";
	public static final String ATTR_NAME = "name";

	public static final String DEFAULT_EXPORT_NAME = "Standard Export";
	public static final String SELECTED_EXPORT_NAME = "Selected_Export";

	/**
	 * These defaults refer to other constants, so changing DESTINATION_RENAME or MODE_FULL also
	 * changes the defaults.
	 */
	public static final String DEFAULT_IF_DIR_EXIST = DESTINATION_RENAME;
	public static final String DEFAULT_MODE = MODE_FULL;

	public static final String VALUE_EXP_CONT_DEF = "export_content_definition";

	/**
	 * Read as a SimpleDateFormat pattern, this gives a 15-character stamp: 8 digits of date, an
	 * underscore, then 6 digits of 24-hour time.
	 */
	public static final String DIR_SUFFIX_FORMAT = "yyyyMMdd_HHmmss";
	public static final String VALUE_FIX_DIR_NAME = "fixDirName";
    public static final String VALUE_DO_NOT_FLUSH_REPORT_TO_DATABASE = "doNotFlushReportToDatabase";

	public static final String SESSION_ZIP_HANDLER = "xexp_zip_output_handler";
	public static final String VALUE_TRANSPORT_PATH = "transport_path";
	public static final String PROJECT_PROPERTY_TRANSPORT = "project_property_transport";
}
