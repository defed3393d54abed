/*
 * String constants for the import process: form parameter names, session keys, attribute names,
 * entry value names, the modes for project elements that already exist, and image keys for sort
 * direction. Most are plain literals. PARM_PRJ is the only one computed at class initialisation,
 * through WebFormDefinition. Several strings match their export counterparts in ExportConstants
 * and ExportUtils, and others deliberately differ from them.
 */
package de.elvotec.xmaps.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.process.WebFormDefinition;

/**
 * Contains constants for the importmanager and the importweblet.
 */
@RevisionInfo(
    revision = "$Revision: 67501 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ImportConstants {
    /**
     * The form parameter names use a "tx" prefix. PARAM_SORT below is the one dotted exception.
     */
    public final static String PARAM_PROJECT = "txProject";
    public final static String PARAM_SELECTED_DIRECTORY = "txSelected_Directory";
    public static final String PARAM_SOURCE = "txSource";
    public static final String PARAM_FINALONLY = "txFinalOnly";
    public static final String PARAM_FINALASDRAFT = "txFinalAsDraft";
    public static final String PARAM_PROJECTSETTINGS = "txProjectSettings";
    public static final String PARAM_PROJECT_NAME = "txProjectName";
    public static final String PARAM_PROJECT_ELEMENTS_IMPORT_MODE = "txProjElemImportMode";
    
    /**
     * Four ways to treat project elements that already exist at the target. Each mode is
     * identified by its string value.
     */
    public static final String MODE_DO_NOT_IMPORT_ITEMS = "doNotImportItems";
    public static final String MODE_DISCARD_EXISTING_ITEMS = "discardExistingItems";
    public static final String MODE_APPEND_AND_OVERWRITE_ITEMS = "appendAndOverWriteItems";
    public static final String MODE_APPEND_DO_NOT_IMPORT_EXISTING_ITEMS = "appendDoNotImportExistingItems";
    /**
     * The default appends new elements and leaves existing ones untouched, because it refers to
     * that mode's constant.
     */
    public static final String DEFAULT_PROJECT_ELEMENTS_IMPORT_MODE = MODE_APPEND_DO_NOT_IMPORT_EXISTING_ITEMS;

    public static final String PARAM_NOARCHIVE = "txNoArchive";
    public static final String PARAM_IMPORT_DEFINITION = "txImportDefinition";
    public static final String PARAM_SORT = "import.sort.files";
    public static final String IMAGE_ASCEDING = "image.sort.ascending.active";
    public static final String IMAGE_DESCEDING = "image.sort.descending.active";
    public static final String IMAGE_ASC_INACTIVE = "image.sort.ascending.inactive";

    public final static String DEFAULT_METHOD_NAME = "import";
    public final static String MY_NAME = "XmapsImportWeblet";

    public final static String SESSION_REQUEST = "ximp.request";
    public final static String SESSION_SWAP_MAPPING = "ximp.swap_mapping";

    /**
     * These session keys carry an ImportWeblet path prefix, which keeps them apart from the
     * ExportWeblet-prefixed keys in ExportUtils.
     */
    public final static String SESSION_PROJECT = "de.elvotec.xmaps.db.ImportWeblet.project";
    public final static String SESSION_IMPORTS = "de.elvotec.xmaps.db.ImportWeblet.imports";
    public final static String SESSION_PROJECT_DIRECTORY = "de.elvotec.xmaps.db.ImportWeblet.project.directory";
    public final static String SESSION_RETURN_URL = "de.elvotec.xmaps.db.ImportWeblet.returnURL";

    /**
     * Same tab indices as ExportUtils: 0 for the main tab and 1 for reports.
     */
    public final static int TAB_IMPORT = 0;
	public final static int TAB_REPORTS = 1;

    /**
     * Attribute names are hyphenated. ATTR_FINAL_ONLY has the same text as
     * ExportConstants.ATTR_FINAL_ONLY.
     */
    public static final String ATTR_DIRECTORY = "directory";
	public static final String ATTR_FINAL_ONLY = "final-only";
	public static final String ATTR_PROJECT_SETTINGS = "project-settings";
	public static final String ATTR_FINAL_AS_DRAFT = "final-as-draft";
	public static final String ATTR_NO_ARCHIVE = "no-archive";
	public static final String INDEX = "mapping_index";

	public static final String DEFAULT_IMPORT_NAME = "Standard Import";

    /**
     * This is computed at class initialisation from "session:", the project session key, "=" and
     * WebFormDefinition.get("project"). Because of the method call it is not a compile-time
     * constant: other classes read it at run time rather than inlining it, and WebFormDefinition
     * must load with this class.
     */
    public final static String PARM_PRJ = "session:" + SESSION_PROJECT + "=" +
									WebFormDefinition.get("project");

	/**
	 * Value names use camelCase, for example "finalOnly" against the attribute "final-only", so
	 * the VALUE_ and ATTR_ keys are not interchangeable.
	 */
	public static final String VALUE_PRJID = "prjid";
	public static final String VALUE_ZIP_ENTRYPATH = "zip-entryPath";
	public static final String SELECTED_PATH = "selected_path";
	public static final String VALUE_SOURCE = "source";
	public static final String VALUE_FINALONLY = "finalOnly";
	public static final String VALUE_FINAL_AS_DRAFT = "finalAsDraft";
	public static final String VALUE_PROJECT_SETTINGS = "projectSettings";
	public static final String VALUE_NO_ARCHIVE = "noArchive";
	public static final String VALUE_DISPLAYABLE = "displayable";
	public static final String VALUE_SELECTABLE = "selectable";
	/**
	 * This has the same text as ATTR_DIRECTORY, so both address "directory".
	 */
	public static final String VALUE_PROJECT_DIRECTORY = "directory";
    public final static String VALUE_IMPORT_REPORTS = "reports";
    public final static String VALUE_SORT_MODE = "sort.comparator";
    /**
     * This is distinct from SESSION_SWAP_MAPPING ("ximp.swap_mapping"). One names a value entry,
     * the other a session key.
     */
    public final static String VALUE_SWAP_MAPPING = "swapmapping";
    
	public static final String VALUE_PROJECT_ELEMENTS_IMPORT_MODE = "projectElementsImportMode";
 
	/**
	 * This differs from the export's "xexp_zip_output_handler", so both handlers can sit in one
	 * session. VALUE_TRANSPORT_PATH has the same text as the export constant.
	 */
	public final static String SESSION_ZIP_HANDLER = "ximp_zip_input_handler";
 	public final static String VALUE_TRANSPORT_PATH = "transport_path";

}
