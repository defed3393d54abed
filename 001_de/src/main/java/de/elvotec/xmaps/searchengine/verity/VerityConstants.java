package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;

/**
 * Constants for XMaps Verity.
 * 
 * @version $Revision: 1.43 $ $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.43 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface VerityConstants extends SearchEngineConstants {

  /**
   * Define names for administration Verity - tabulators.
   * 
   */
  public static final String VERITY_TABULATOR_COMMUNICATION = "verity-tab-communication";
  /**
   * Tabulator ids used as the last column of the parameter rows below, so renaming one moves every
   * row that names it.
   */
  public static final String VERITY_TABULATOR_MAPPING = "verity-tab-mapping";
  public static final String VERITY_TABULATOR_MISC = "verity-tab-miscellaneous";
  public static final String VERITY_TABULATOR_REINDEX = "verity-tab-reindex";
  public static final String VERITY_TABULATOR_DATABASES = "verity-tab-databases";

  /**
   * Name of Verity parameters.
   */

  public static final String VERITY_PARAMS_NAME = "VERITY_PARAMETERS";
  /**
   * Name of the Verity_2 parameter block; the se_http row refers to it by this same string in its
   * sixth column.
   */
  public static final String VERITY2_PARAMS_NAME = "VERITY2_PARAMETERS";
  /**
   * Name of the K2 parameter block; the se_k2 row refers to it by this same string in its sixth
   * column.
   */
  public static final String VERITY_K2_PARAMS_NAME = "VERITY_K2_PARAMETERS";

  /**
   * Describes the parameters common to Verity and K2.
   */
  public static final String VERITY_PARAMETERS[][] = {
      {"se_webserver", null, "cis-text", "display-readonly", null, null, VERITY_TABULATOR_COMMUNICATION},

      {"se_type_verity2", null, null, null, null, null, VERITY_TABULATOR_COMMUNICATION},

      {"se_dbpath", null, "cis-text", "display-ever", null, null, VERITY_TABULATOR_DATABASES},
      {"se_configpath", null, "cis-text", "display-ever", null, null, VERITY_TABULATOR_DATABASES},
      {"se_index_langid_method", null, "cis-text", "display-readonly", null, null, VERITY_TABULATOR_DATABASES},
      {"se_index_dateformat", null, "cis-text", "display-readonly", null, null, VERITY_TABULATOR_DATABASES},
      {"se_mapping_locale", null, "cis-text", "display-readonly", null, null, VERITY_TABULATOR_DATABASES},
      {"se_mapping_charset", null, "cis-text", "display-readonly", null, null, VERITY_TABULATOR_DATABASES},

      {"se_reindex_background", null, "cis-text", "display-readonly", null, null, VERITY_TABULATOR_REINDEX},

      {"se_remove_old_collections", null, "cis-checkbox", "display-ever", null, null, VERITY_TABULATOR_REINDEX},
      {"se_registry_check_interval", null, "cis-text", "display-ever", null, null, VERITY_TABULATOR_MISC},};

  /**
   * A single subdialogue row whose sixth column names the block it opens, here the Verity_2
   * parameters.
   */
  public static final String VERITY_HTTP_PARAMETERS[][] = {
      {"se_http", null, "cis-subdialogue", "display-ever", null, "VERITY2_PARAMETERS", VERITY_TABULATOR_COMMUNICATION},};

  /**
   * Describes the parameters for Verity_2.
   */
  public static final String VERITY2_PARAMETERS[][] = {
      {"se_verity2_server", null, "cis-text", "display-readonly", null, null, null},
      {"se_verity2_server_search_maxconcurrent", null, "cis-text", "display-readonly", null, null, null},
      {"se_verity2_server_search_queuelength", null, "cis-text", "display-readonly", null, null, null},
      {"se_verity2_server_search_maxwaittime", null, "cis-text", "display-readonly", null, null, null},};

  /**
   * Describes the parameters for Verity_K2.
   */
  public static final String VERITY_K2ENVIRONMENT_PARAMETERS[][] = {
      {"se_k2", null, "cis-subdialogue", "display-ever", null, "VERITY_K2_PARAMETERS", VERITY_TABULATOR_COMMUNICATION},};
  /**
   * Rows of the K2 subdialogue opened from se_k2; their tabulator column is null, so they belong
   * to that dialogue rather than to a tab.
   */
  public static final String VERITY_K2_PARAMETERS[][] = {
      {"se_verityk2admin_alias", null, "cis-text", "display-readonly", null, null, null},
      {"se_verityk2admin_addr", null, "cis-text", "display-readonly", null, null, null},
      {"se_verityk2search_alias", null, "cis-text", "display-readonly", null, null, null},
      {"se_verityk2search_addr", null, "cis-text", "display-readonly", null, null, null},
      {"se_verityk2index_aliases", null, "cis-text", "display-readonly", null, null, null},
      {"se_verityk2index_addrs", null, "cis-text", "display-readonly", null, null, null},
      {"se_verityk2search_localsuffix", null, "cis-text", "display-readonly", null, null, null},
      {"se_verityk2search_datadir", null, "cis-text", "display-readonly", null, null, null},};

  // ###################################################
  // ---------------------------------------------------
  // XMapsSearchEngineVerity SPECIFIC DEFINITIONS
  // ---------------------------------------------------
  // ###################################################

  // Folder structure
  // lib/se/verity/cis/style
  public static final String VERITY_STYLES[] = new String[] {"lib", "se", "verity", "cis", "style"};

  /**
   * Path segments below the install root, joined in order, so "var" then "verityDB".
   */
  public static final String VERITY_DB_ROOT[] = new String[] {"var", "verityDB"};

  /**
   * Path segments below the install root, joined in order, so "etc" then "seConfig".
   */
  public static final String VERITY_CONFIG_ROOT[] = new String[] {"etc", "seConfig"};

  // static constants
  /** Verity bulk insert filename prefix. */
  public static final String VERITY_BIF_FILENAMEPREFIX = "vrt";
  /** Verity bulk insert file extension. */
  public static final String VERITY_BIF_EXTENSION = ".bif";

  /**
   * VdkVgwKey tag.
   */
  public static final String VDK_VGW_KEY = "VdkVgwKey";

  /**
   * Pattern to search for the beginning of a substituded prjID in an URL
   */
  public static final String VERITY_PRJ_ID_PATTERN = "?prjID=";

  /**
   * Pattern to search for the correct length of a substituded prjID in an URL
   */
  public static final int VERITY_PRJ_ID_PATTERN_LENGTH = 7;

  /**
   * Pattern to search for the beginning of a substituded cntID in an URL
   */
  public static final String VERITY_CNT_ID_PATTERN = "&cntID=";

  /**
   * Pattern to search for the correct length of a substituded cntID in an URL
   */
  public static final int VERITY_CNT_ID_PATTERN_LENGTH = 7;

  /**
   * Pattern to search for the beginning of a substituded langID in an URL
   */
  public static final String VERITY_LANG_ID_PATTERN = "&langID=";

  /**
   * Pattern to search for the correct length of a substituded langID in an URL
   */
  public static final int VERITY_LANG_ID_PATTERN_LENGTH = 8;

  /**
   * The name of meta tag for index date in Verity
   */
  public static final String VERITY_TIMESTAMP = "_INDEX_DATE";

  /**
   * The empty MetaQuery for Verity
   */
  public static final String VERITY_TOCQUERY = VDK_VGW_KEY + " <STARTS> http ";

  /**
   * If locale cannot be found in _locale_mapping - use multilanguage collection.
   */
  public static final String MULTILANGUAGE_LOCALE_NAME = "uni";

  /**
   * Map locale to index and stylesheet name.
   */
  public static final String VERITY_LOCALE_MAPPING[][] = {{"", "uni/en"}, // default for empty locale
      {"en", "uni/en"}, {"de", "uni/de"},};

  /**
   * Column indexes into each row of VERITY_LOCALE_MAPPING: column 0 is the language, column 1 the
   * package, e.g. "uni/de" for "de".
   */
  public static final int VERITY_ILANGISO = 0;
  public static final int VERITY_IPACKAGE = 1;
  /**
   * The key under which the language identified by Verity is read.
   */
  public static final String VDK_LANGUAGE_IDENTIFICATION_KEY = "VLANG";

  /**
   * System property choosing the language identification mode; its values are the two constants
   * that follow.
   */
  public static final String VRTY_LANGUAGE_IDENTIFICATION_MODE = "reddot.searchengine.verity.langid.mode";
  public static final String VRTY_LANGUAGE_IDENTIFICATION_MODE_DOC = "document_specific";
  public static final String VRTY_LANGUAGE_IDENTIFICATION_MODE_COLL = "collection_locale";

  /**
   * contains this marker used to identify that the error message contains information about existing collection
   */
  public static final String VERITY_COLL_EXIST = "COLLECTION EXISTS";

  /**
   * Session debug level and debug file are read from these two system properties.
   */
  public static final String VRTY_DEBUG_LEVEL_SESSION = "reddot.searchengine.verity.session.debugLevel";
  public static final String VRTY_DEBUG_FILE_SESSION = "reddot.searchengine.verity.session.debugFile";

  /**
   * Collection debug level and debug file are read from these two system properties.
   */
  public static final String VRTY_DEBUG_LEVEL_COLLECTION = "reddot.searchengine.verity.collection.debugLevel";
  public static final String VRTY_DEBUG_FILE_COLLECTION = "reddot.searchengine.verity.collection.debugFile";

  /**
   * Search debug level and debug file are read from these two system properties.
   */
  public static final String VRTY_DEBUG_LEVEL_SEARCH = "reddot.searchengine.verity.search.debugLevel";
  public static final String VRTY_DEBUG_FILE_SEARCH = "reddot.searchengine.verity.search.debugFile";

  /**
   * Markers searched for in native error messages, each placed just before an error number.
   */
  public static final String JNIERROR_PATTERNS[] = {"error code = ", "with error#"};

  /**
   * The prefix for local mapping name. It is used together with parameter specific infix and "ALL" suffix.
   */
  public static final String SE_LOCALEMAPPING_PREFIX_SYSPROPPATH = "reddot.searchengine.verity.localemapping.";
  /**
   * Built like the locale mapping key: this prefix, a parameter specific infix, then either a
   * value or the "ALL" suffix.
   */
  public static final String SE_CHARSETMAPPING_PREFIX_SYSPROPPATH = "reddot.searchengine.verity.charsetmapping.";
  /**
   * Suffix naming the entry that applies to all parameters rather than one.
   */
  public static final String SE_SUFFIX_ALL_SYSPROPPATH = "ALL";
  /**
   * The prefix for dateformat parameter.
   */
  public static final String SE_DATEFORMAT_PREFIX_SYSPROPPATH = "reddot.searchengine.verity.dateformat.";
  /**
   * default value for dateformat at creating a new collection. Valid values are "MDY","DMY" or "YMD". Default is "DMY"
   */
  public static final String VERITY_DATEFORMAT_DEFAULT = "DMY";
  /**
   * Usage of additional locking? Values = "true"/"false".
   */
  public static final String VERITY_ADDITIONAL_LOCK_USAGE_SYSPROPPATH = "reddot.searchengine.verity.additionalLock.use";
  /**
   * waitloops of the additional lock.
   */
  public static final String VERITY_ADDITIONAL_LOCK_WAITLOOPS_SYSPROPPATH = "reddot.searchengine.verity.additionalLock.waitloops";
  /**
   * The string and int defaults must hold the same value; the string one serves as a property
   * default and the int one avoids parsing it.
   */
  public static final String VERITY_ADDITIONAL_LOCK_WAITLOOPS_DEFAULT_STRING = "5";
  /**
   * With the default wait time, five loops of three seconds give about 15 seconds in total.
   */
  public static final int VERITY_ADDITIONAL_LOCK_WAITLOOPS_DEFAULT_INT = 5;
  /**
   * waittime in seconds per waitloop of the additional lock.
   */
  public static final String VERITY_ADDITIONAL_LOCK_WAITTIME_SYSPROPPATH = "reddot.searchengine.verity.additionalLock.waittime";
  /**
   * Must match the int default below, in seconds per wait loop.
   */
  public static final String VERITY_ADDITIONAL_LOCK_WAITTIME_DEFAULT_STRING = "3";
  /**
   * Seconds per loop; multiplied by the number of loops it gives the total wait.
   */
  public static final int VERITY_ADDITIONAL_LOCK_WAITTIME_DEFAULT_INT = 3;
  /**
   * lock file suffix.
   */
  public static final String LOCK_SUFFIX = ".lck";

  /**
   * index number in {@link de.elvotec.AIAM.sprint.AIAMHelper#DBPATH_numdimTable DBPATH_numdimTable} which has
   * to be used to get parameters determining which collections are local.
   */
  public static final String SE_VERITY_LOCAL_COLLINDEX_SYSPROPPATH = "reddot.searchengine.local.collections.instance";
  /**
   * Used when the local collection instance property is not set.
   */
  public static final int SE_VERITY_LOCAL_COLLINDEX_DEFAULT = 0;
  /**
   * Fixed index for path information in {@link de.elvotec.AIAM.sprint.AIAMHelper#DBPATH_numdimTable DBPATH_numdimTable}.
   */
  public static final int SE_VERITY_LOCAL_DBPATH_IDX = 0;
  
  /**
   * Predefined checking interval for attach collections if all resources available.
   */
  public static final String SE_VERITY_K2_ATTACH_COLLS_CHECKING_INTERVAL_SYSPROPPATH = "reddot.searchengine.verity.registry.checktime";
  /**
   * Predefined checking interval for attach collections if all resources available.
   */
  public static final String SE_VERITY_K2_ATTACH_COLLS_CHECKING_INTERVAL_DEFAULT = "300";

  /**
   * possible values for constraint keys not covered in {@link de.elvotec.xmaps.rsConstants rsConstants}.
   */
  public static final String INDEXTYPE_KEY = "type";
  /**
   * Values stored under INDEXTYPE_KEY: 0 for internal and 1 for external indexes.
   */
  public static final Integer INDEXTYPE_INTERNAL = 0;
  public static final Integer INDEXTYPE_EXTERNAL = 1;

  /**
   * Collections whose names start with this prefix are the temporary ones used for background
   * reindexing.
   */
  public static final String PREFIX_BACKGROUND_COLLECTION = "rdls_tmp_";

  /**
   * Subaction names for K2 administration requests; each value is compared as a plain string.
   */
  public static final String SUBACTION_K2_GETSTATUS = "getK2Status";
  public static final String SUBACTION_K2_STARTENTITY = "start";
  public static final String SUBACTION_K2_STOPENTITY = "stop";
  public static final String SUBACTION_K2_RESTARTENTITY = "restart";
  public static final String SUBACTION_K2_ATTACHENTITY = "attach";
  public static final String SUBACTION_K2_DETACHENTITY = "detach";
  public static final String SUBACTION_K2_UNREGISTERANDDELETEENTITY = "unregisterNDelete";
  public static final String SUBACTION_K2_DELETEENTITY = "delete";
  public static final String SUBACTION_K2_CREATEJOB4ENTITY = "createjob";
  public static final String SUBACTION_K2_DELETEJOB4ENTITY = "deletejob";

  /**
   * Registration and availability states of an entity as reported to the administration.
   */
  public static final String STATE_UNKNOWN = "unknown";
  public static final String STATE_UNREGISTERED = "unregistered";
  public static final String STATE_REGISTERED = "registered";
  public static final String STATE_USED = "used";
  public static final String STATE_NOTAPPLICABLE = "not applicable";
  public static final String STATE_NOTAVAILABLE = "not available";

  /**
   * Run states of a K2 entity; these values start with a capital letter, unlike the states above.
   */
  public static final String STATE_STARTED = "Running";
  public static final String STATE_STOPPED = "Stopped";
}
