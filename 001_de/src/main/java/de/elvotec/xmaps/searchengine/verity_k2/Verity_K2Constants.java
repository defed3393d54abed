/*
 * Holds the K2 engine's system property keys with their defaults, the collection-instance
 * delimiter, the URL parameter patterns, job and styleset name prefixes, tool names, map keys,
 * entity types and data subdirectory names. Classes that implement this interface, such as
 * SearchEngineServiceManager and VerityCollectionInfo, use these names unqualified. It extends
 * VerityConstants, so implementers get those constants too.
 */
package de.elvotec.xmaps.searchengine.verity_k2;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.searchengine.verity.VerityConstants;

/**
  * K2 specific Constants
  *
  */
@RevisionInfo(revision = "$Revision: 1.32 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface Verity_K2Constants extends VerityConstants {
    /*
      K2 Searchengine relevant System properties
    */
    // K2_ADMIN_SERVER_ADDRESS
    public final static String SE_VERITY_K2ADMIN_SERVER_ADDR_SYSPROPPATH = "reddot.searchengine.k2.server.admin";
    /**
     * Server addresses are given as host:port strings.
     */
    public final static String SE_VERITY_K2ADMIN_SERVER_ADDR_DEFAULT = "localhost:9950";
    // K2_ADMIN_SERVER_ALIAS
    public final static String SE_VERITY_K2ADMIN_SERVER_ALIAS_SYSPROPPATH = "reddot.searchengine.k2.server.admin.alias";
    public final static String SE_VERITY_K2ADMIN_SERVER_ALIAS_DEFAULT = "rdls_k2masteradmin";
    // K2_SEARCH_SERVER_ALIAS
    public final static String SE_VERITY_K2SEARCH_SERVER_ALIAS_SYSPROPPATH = "reddot.searchengine.k2.server.search.alias";
    public final static String SE_VERITY_K2SEARCH_SERVER_ALIAS_DEFAULT = "rdls_k2server1";
    // K2_SEARCH_SERVER_ADDRESS
    public final static String SE_VERITY_K2SEARCH_SERVER_ADDR_DEFAULT = "localhost:9920";
    // K2_INDEX_SERVER_ALIAS
    public final static String SE_VERITY_K2INDEX_SERVER_ALIAS_SYSPROPPATH = "reddot.searchengine.k2.server.index.alias";
    public final static String SE_VERITY_K2INDEX_SERVER_ALIAS_DEFAULT = "rdls_k2indexserver1";
    // K2_INDEX_SERVER_ADDRESS
    public final static String SE_VERITY_K2INDEX_SERVER_ADDR_DEFAULT = "localhost:9960";
    // K2DATADIR
    public final static String SE_VERITY_K2_DATADIR_SYSPROPPATH = "reddot.searchengine.k2.datadir";
    /**
     * Property key for whether the date input format is applied when a collection is created.
     */
    public final static String SE_VERITY_K2_USEDATEINPUTFORMAT4COLLCREATION_SYSPROPPATH = "reddot.searchengine.verity.dateformat.k2.set.collcreation";
    
    public final static String SE_VERITY_K2_ATTACH_COLLS_SYSPROPPATH = "reddot.searchengine.k2.attach.colls";
    public final static String SE_VERITY_K2_ATTACH_COLLS_VALUE_NEVER = "never";
    public final static String SE_VERITY_K2_ATTACH_COLLS_VALUE_INITIALLY = "startup";
    public final static String SE_VERITY_K2_ATTACH_COLLS_VALUE_ALWAYS = "always";
    /**
     * If this default is used, collections are attached at startup, not never or always.
     */
    public final static String SE_VERITY_K2_ATTACH_COLLS_DEFAULT = SE_VERITY_K2_ATTACH_COLLS_VALUE_INITIALLY;
    
    /**
     * Ends collection names as alias + "_i_" + index, as getPath_LSPov and getStylesetAlias build
     * them. VerityCollectionInfo.getAlias cuts at the last occurrence, so "news_i_2" becomes
     * "news". A match at position 0 is kept whole.
     */
    public final static String SE_VERITY_K2_COLLECTIONINSTANCE_DELIMITER = "_i_";
    /**
     * Derived from the delimiter, so it is 3 and stays in step with it.
     */
    public final static int SE_VERITY_K2_COLLECTIONINSTANCE_DELIMITER_LENGTH = SE_VERITY_K2_COLLECTIONINSTANCE_DELIMITER.length();
    
    //K2 Constants
    public final static  String STYLESET_DIR_NAME ="stylesets";
    public final static  String UNIQUE_INFO_KEY ="K2DOCKEY";
    
    public final static  String VERITY_K2_PRJ_ID_PATTERN = "?prjID=";
    /**
     * 7 is the character count of "?prjID=". It is kept by hand, so it must change together with
     * the pattern.
     */
    public final static  int    VERITY_K2_PRJ_ID_PATTERN_LENGTH = 7;
    
    public final static  String VERITY_K2_CNT_ID_PATTERN = "&cntID=";
    /**
     * 7 is the character count of "&cntID=".
     */
    public final static  int    VERITY_K2_CNT_ID_PATTERN_LENGTH = 7;
    
    public final static  String VERITY_K2_LANG_ID_PATTERN = "&langID=";
    /**
     * 8 is the character count of "&langID=".
     */
    public final static  int    VERITY_K2_LANG_ID_PATTERN_LENGTH = 8;
    
    /**
     * This pattern has no length constant.
     */
    public final static  String VERITY_K2_AUTH_ID_PATTERN = "&authID=";
    
    public final static String SE_VERITY_ADDITIONAL_INDEXSERVER_ALIAS_SYSPROPPATH =  "reddot.searchengine.k2.additional.indexserver.alias";
    public final static String SE_VERITY_K2_OPTIMIZE_COLLS_REGULARLY_OPTS_SYSPROPPATH = "reddot.searchengine.k2.optimize.collections.options";
    /**
     * Default option passed when collections are optimized regularly.
     */
    public final static String SE_VERITY_K2_OPTIMIZE_COLLS_REGULARLY_OPTS_DEFAULT = "squeeze";
    
    public final static String DEFAULT_QUERY_PARSER = "Simple";
    public final static String DEFAULT_STYLESET_ALIAS = "rdls_style_def";
    
    //number of threads for the creation/re-creation of collections
    public final static  String SE_VERITY_K2_COLL_THREADS_SYSPROPPATH = "reddot.searchengine.k2.collection.threads";
    /**
     * Default thread count, 3, used for collection creation and re-creation when the property is
     * not set.
     */
    public final static int SE_VERITY_K2_COLL_THREADS_DEFAULT = 3;
    
    public final static String COLLECTION_PATH_PREFIX_DEFAULT_K2_PATH = "defaultK2Path";    
   
        //k2datadir path postfix
    public final static String [] K2_DATADIR_PATH = {"lib", "se", "verity", "data" };
	
    public final static String ADMINTOOL_NAME = "rcadmin";
    public final static String MKVDKTOOL_NAME = "mkvdk";
    
    /**
     * getStylesetAlias puts this prefix before the last path segment and the "_i_" suffix.
     */
    public final static String RDLS_STYLESET_PREFIX = "rdlsss_";
    public final static String RDLS_STYLESETJOB_PREFIX = "rdls_udj_styleset_";
    /**
     * Name prefixes for user-defined jobs, which ENTITYTYPE_USERDEFINEDJOB names.
     */
    public final static String RDLS_OPTIMIZECOLLECTION_PREFIX = "rdls_udj_optimize_";
    
    /**
     * Standard Java system property key for the operating system name.
     */
    public final static String OSNAME_PROPERTY = "os.name";
    
    public final static String ACTION_GETALLSTYLES ="getallstyles";
    public final static String ACTION_DELETESTYLE = "delstyle";
    public final static String ACTION_SETSTYLE = "setstyle";
	
    /**
     * The error marker ends in ':', and ERROR_SUB_MARKER is that same character.
     */
    public final static String ERROR_MARKER = "K2Errcode:";
    public final static char   ERROR_SUB_MARKER = ':';
	
    /**
     * These are the keys of a result map; KEY_ENTITYTYPE takes one of the ENTITYTYPE values below,
     * and KEY_RESULT takes RESULT_OK on success.
     */
    public final static String KEY_ALIAS = "alias";
    public final static String KEY_SPEC = "spec";
    public final static String KEY_STATE_CURRENT = "stateCurrent";
    public final static String KEY_STATE_TOBE = "stateTobe";
    public final static String KEY_CONF = "conf";
    public final static String KEY_ENTITYTYPE = "k2EntityType";
    public final static String KEY_RESULT = "result";
	
    public final static String RESULT_OK = "ok";
	
    public final static String ENTITYTYPE_SEARCHSERVER = "searcher";
    public final static String ENTITYTYPE_INDEXSERVER = "indexer";
    public final static String ENTITYTYPE_COLLECTION = "collection";
    public final static String ENTITYTYPE_STYLESET = "styleset";
    public final static String ENTITYTYPE_USERDEFINEDJOB = "user-defined-job";
    
    /**
     * "colls" matches the literal that getPath_LSPov adds under the K2 data dir.
     */
    public final static String K2_DATASUBDIR_COLLECTIONS = "colls";
    /**
     * Same text as STYLESET_DIR_NAME.
     */
    public final static String K2_DATASUBDIR_STYLESETS = "stylesets";
    public final static String K2_DATASUBDIR_JOBS = "jobs";

}
