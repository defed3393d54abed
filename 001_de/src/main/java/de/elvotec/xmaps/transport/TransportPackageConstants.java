package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.security.crypto.api.CipherContext;

/**
 * Constants for the transport packages
 **/
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 68093 $")
public class TransportPackageConstants {

   /**
    * MRTM TM_TRANSPORTPACKAGE object
    */
   public static final String ROOT_ATTR_NAME = "transportpackages";

   /**
    * The metdata attribute type
    */
   public static final String ITEM_METADATA_XML = "item-metadata.xml";

   /**
    * constant for type attribute
    */
   public static final String ITEM_TYPE = "itemType";

   /**
    * The attribute where the content group is stored
    */
   public static final String CONTENT_GROUP = "contentGroup";

   /**
    * constant for extension of file attributes attribute as string array
    */
   public static final String EXT = "ext";

   /**
    * Constant for urn of importet content item
    */
   public static final String FINAL_CONTENT_URN = "finalContentURN";

   /**
    * Constant for urn of importet root folder
    */
   public static final String DRAFT_CONTENT_URN = "draftContentURN";

   /**
    * Subattribute to store dialogdata content
    */
   public static final String DIALOG_DATA = "dialogData";

   /**
    * Constant for version attribute
    */
   public static final String VERSION = "version";

   /**
    * Constant for the localized content group name (reference)
    */
   public static final String CONTENT_GROUPS = "contentGroups";

   /**
    * Constant for the content group specific path within the content group
    */
   public static final String CONTENT_GROUP_PATH = "contentGroupPath";

   /**
    * Constant for all content items with their originla box group path
    */
   public static final String ORIGINAL_DIALOG_DATA_ATTR = "originalDialogDataAttr";

   /**
    * A constant which exists within a transport item interface
    */
   public static final String TRANSPORT_ITEM_CATEGORIES = "transportItemCategories";

   /**
    * A constant which exists within a transport item interface
    */
   public static final String TRANSPORT_ITEM_MULTIPLESELCETION = "multibleSelection";

   /**
    * A constant which exists within a transport item interface
    */
   public static final String TRANSPORT_ITEM_FORCESELECTION = "forceSocialMediaSelection";

   /**
    * constant for no default behaviour from resources
    */
   public static final String NO_DEFAULT_BEHAVIOUR = "noDefaultBehaviour";

   /**
    * constant for for interactive dialog
    */
   public static final String INTERACTIVE_DIALOG = "interactiveDialog";

   /**
    * constant for do not import
    */
   public static final String DO_NOT_IMPORT = "doNotImport";

   /**
    * constant for import value
    */
   public static final String IMPORT_VALUE = "importValue";

   /**
    * constant for import
    */
   public static final String IMPORT = "import";

   /**
    * constant for use current host name
    */
   public static final String USE_CURRENT_HOST_NAME = "useCurrentHostName";

   /**
    * constant for use default value
    */
   public static final String USE_DEFAULT_VALUE = "useDefaultValue";

   /// MAP KEYS -------------------------------------------------------------------------------------------------------

   /**
    * key prefix TransportPackage
    */
   private static final String KEY_PREFIX = "rde.trpackage.";

   /**
    * CMS session key to store the {@link TransportPackageController}
    */
   public static final String TRANSPORT_PACKAGE_CONTROLLER = KEY_PREFIX + "transportPackageController";

   /**
    * CMS session key to store the {@link ListComponentModel ListModel} containing interactive behavior that cannot
    * automatically handled during the import dialog.
    */
   public static final String SESSION_LIST_COMPONENT_MODEL = KEY_PREFIX + "listComponentModel";

   /**
    * CMS session key to store the {@link ProcessInfo ProcessInfo} for the import functions.
    */
   public static final String SESSION_PROCESS_INFO = KEY_PREFIX + "processInfo";

   /**
    * MRTM Request parameter key to store the name of the drop zone file.
    */
   public static final String REQUEST_ZIP_ARCHIVE_NAME = KEY_PREFIX + "zipArchiveName";

   /**
    * MRTM Request parameter key to store the package content group attribute.
    */
   public static final String REQUEST_PACKAGE_ATTR_NAME = KEY_PREFIX + "packageAttrName";

   /**
    * MRTM Request parameter key to store the collection containing all {@link PackageDefinition} objects which
    * should be imported.
    */
   public static final String REQUEST_IMPORT_PACKAGE_DEFINITION = KEY_PREFIX + "importPackageDefinition";

   /**
    * MRTM Request parameter key to store the flag that indicates if a import report file should be created.
    */
   public static final String REQUEST_WRITE_REPORT_FILE = KEY_PREFIX + "writeReportFile";

   /**
    * MRTM Request parameter key to store the selected import items.
    */
   public static final String REQUEST_SELECTED_IMPORT_ITEMS = KEY_PREFIX + "selectedImportItems";

   /**
    * MRTM Request parameter key to store the {@link CipherContext} object containing all encryption related
    * settings (like the key)
    */
   public static final String REQUEST_ENCRYPTION_CONTEXT = KEY_PREFIX + "request." + CipherContext.class.getName();

   /**
    * MRTM Request parameter key to store the Map which will be used for swapping the placeholder parameter.
    */
   public static final String REQUEST_PLACEHOLDER_PARAM = KEY_PREFIX + "placeholderParam";

   /**
    * Request key for project properties passed into the import.
    */
   public static final String REQUEST_PROJECT_PROP = KEY_PREFIX + "projectProp";

   /**
    * Request key for placeholder data; distinct from REQUEST_PLACEHOLDER_PARAM.
    */
   public static final String REQUEST_PLACEHOLDER = KEY_PREFIX + "placeholder";

   /**
    * Request key that marks an item with extern configuration.
    */
   public static final String REQUEST_EXTERN_ITEM = KEY_PREFIX + "extern_item";

   /**
    * Request key for the flag that triggers processing after the import.
    */
   public static final String REQUEST_PROCESS_IMPORT = KEY_PREFIX + "processImport";

   /**
    * MRTM Response parameter key which contains a mapping between swap path and the according ID (e.g. user name <-> user id)
    * from the MRTM server.
    */
   public static final String RESPONSE_PATH_TO_ITEM_ID_MAP = KEY_PREFIX + "path2ItemIdMap";

   /**
    * Response parameter that contains all items without dialog values.
    */
   public static final String RESPONSE_ITEMS_WITHOUT_DIALOG_DATA = KEY_PREFIX + "itemsWithoutDialogData";

   /**
    * Response key carrying project metadata back to the caller.
    */
   public static final String RESPONSE_PROJECT_META_DATA = KEY_PREFIX + "projectMetaData";

   /**
    * The prefix of the filename for the package log file.
    */
   public static final String LOG_FILE_PREFIX = "trpackage_";

   /**
    * Directory name for storing transport packages
    */
   public static final String EXPORT_DIRECTORY = "transportpackages";

   /**
    * The metadata within the TransportItem attribute tree
    */
   public static final String PACKAGE_METADATA = "package-metadata";

   /**
    * Name of the metadata file
    */
   public static final String PACKAGE_XML = "package.xml";

   /**
    * Name of the key property file
    */
   public static final String ENCRYPTION_KEY = "package.key";

   /**
    * Default file extension of all FIO XML files.
    */
   public static final String DOT_XML = ".xml";

   /**
    * suffix for zip-archive name based on package mode
    */
   public static final String ARCHIVE_NAME_SUFFIX = ".zip";

   /**
    * TrItem: Name of the metadata folder
    */
   public static final String METADATA  = "metadata";
   /**
    * Folder names inside an item's zip entry, beside the metadata folder; renaming any of them
    * breaks reading packages written earlier.
    */
   public static final String DATA      = "data";
   public static final String SUBITEMS  = "subitems";

   /**
    * Plain names without KEY_PREFIX, so they can clash with other unprefixed keys in the same map.
    */
   public static final String TEMP_EXPORT_DEFINITION = "tempExportDefinition";

   /**
    * A constant to define a temporary files
    */
   public static final String TEMP = "temp";

   /**
    * Alias used for the temporary export definition.
    */
   public static final String TEMP_EXPORT_DEF_ALIAS = "tempExportDefAlias";

   /**
    * File name prefix for temporary project exports; kept apart from the import prefix so the two
    * never collide.
    */
   public static final String TEMP_PROJECT_EXPORT_PREFIX = "temp_project_export_";

   /**
    * File name prefix for temporary project imports.
    */
   public static final String TEMP_PROJECT_IMPORT_PREFIX = "temp_project_import_";

   /**
    * A key to put the full package entry name to the context value section
    */
   public static final String KEY_PACKAGE_ENTRY_NAME = KEY_PREFIX + "packageEntryName";

   /**
    * A value to store the entryPrefix (eg.: metadata/folder) to access the package entry
    */
   public static final String KEY_ENTRY_PREFIX = KEY_PREFIX + "entryPrefix";

   /**
    * Context key for the zip entry prefix under which a content item's files are stored.
    */
   public static final String KEY_CONTENT_ITEM_ZIP_ENTRY_PREFIX = KEY_PREFIX + "contentItemZipEntryPrefix";

   /**
    * Context key for the swap types met so far in the run.
    */
   public static final String KEY_USED_SWAP_TYPES = KEY_PREFIX + "usedSwapTypes";

   /**
    * Context key for the mapping between swap paths and ids.
    */
   public static final String KEY_SWAP_PATH_ID_MAPPING = KEY_PREFIX + "swapPathIDMapping";

   /**
    * CMS Session key to store the {@link ListComponentModel ListModel} containing interactive behavior that cannot
    * automatically handled during the import dialog.
    */
   public static final String KEY_LIST_COMPONENT_MODEL = KEY_PREFIX + "listComponentModel";

   /**
    * Map of actual modified project properties during the import
    */
   public static final String KEY_MAP_PROJECT_PROP = KEY_PREFIX + "mapProjectProp";

   /**
    * Context key for the placeholders changed during the import, beside KEY_MAP_PROJECT_PROP.
    */
   public static final String KEY_MAP_PLACEHOLDER = KEY_PREFIX + "mapPlaceHolder";


   /**
    * Map for storing in context original role ids for items like workflow, targetgroup, userrole ..
    */
   public static final String KEY_USER_ROLE_MAPPING = KEY_PREFIX + "userRoleMapping";

   /**
    * Flag in props to prepare social media accounts
    */
   public static final String KEY_PREPARESOCIALMEDIA = KEY_PREFIX + "prepare.socialmedia";

   /**
    * Flag in props to prepare portlet connectors
    */
   public static final String KEY_PREPAREPORLETCONNECTOR = KEY_PREFIX + "prepare.portletconnector";

   /**
    * Context values to store already created user existing in destination
    */
   public static final String CONTEXT_USER = KEY_PREFIX + "context.user";

   /**
    * Context values to store already created user groups existing in destination
    */
   public static final String CONTEXT_USERGROUP = KEY_PREFIX + "context.usergroup";

   /**
    * Context key for search engine attributes already created in the destination.
    */
   public static final String CONTEXT_SEARCHENGINEATTR = KEY_PREFIX + "context.searchengineattr";

   /**
    * The name and value differ: the key ends in "contentGroupPrefix" although it stores the parent
    * content group path, so search by value, not by name.
    */
   public static final String KEY_PARENT_CONTENT_GROUP_PATH = KEY_PREFIX + "contentGroupPrefix";
}
