package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @version $Revision: 1.231 $
 */
@RevisionInfo(revision = "$Revision: 1.231 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class DynaMentConstants {

    /**
     * Each type owns a distinct error offset, and the codes below sit in that type's band. For
     * example, REPOSITORY(27000) matches REPOSITORY_DM_BASE and the -27xxx/27xxx codes,
     * CACHE(32000) matches CACHE_DM_BASE, and PORTLET(33000) matches PORTLET_DM_BASE. Keep offsets
     * unique when adding a type so its bands do not overlap another type's.
     */
    public static enum DynamentType {
        ATTRIBUTE(3000), 
        CACHE(32000), 
        CONTAINER(16000), 
        CONTENT(26000), 
        CONTEXT(36000), 
        CPS(24000), 
        IMAGE(13000), 
        INCLUDE(7000),  
        IOLET(10000), 
        LINK(12000), 
        LIVELINK(31000), 
        MESSAGE(19000), 
        METADATA(8000), 
        PORTAL(23000), 
        PROCESS(29000), 
        QUERY(5000), 
        RDB(9000), 
        REFERENCE(14000), 
        REPORTING(28000), 
        REPOSITORY(27000), 
        SCRIPT(11000), 
        TAGGING(35000),         
        TARGET(4000), 
        USER(6000), 
        WEBCOMPONENT(30000), 
        WEBSERVICE(25000), 
        XSLINCLUDE(34000), 
        REDDOT(17000), 
        /**
         * JUNIT uses 100000, well above every other offset (the highest of the rest is 37000), so
         * its band cannot overlap theirs.
         */
        JUNIT(100000), 
        HTTP(37000),
        PORTLET(33000);
            
        /**
         * Set only by the constructor, and the class exposes no setter.
         */
        private int errorOffset;

        DynamentType(int errorOffset) {
            this.errorOffset = errorOffset;
        }
        
        public int getErrorOffset() {
            return errorOffset;
        }
    }

    /**
     * This lists lower-case names, not enum constants. It also holds names with no DynamentType of
     * the same name ("constraint", "voting"), so entries must not be converted with
     * DynamentType.valueOf.
     */
    public static final String[] dynamentsWithChilds = {"iolet", "script", "image", "message", "query", "webservice", "target", "include", "constraint", "cps", "user", "content", "process","webcomponent","reporting","repository","livelink","cache","portlet","tagging","voting","http","rdb" };

    // a couple of context parameters
    public static final String PARAM_RDECONTENTPROJECTID = "rdeContentProjectId";
    public static final String PARAM_RDEPROCESSEDCONTENT = "rdeProcessedContent";
    public static final String PARAM_CURRENTLOCALE = "rdeCurrentLocale";
    // some processing contexts
    public static final int PROCESSINGCONTEXT_TYPE_UNKNOWN = 0;
    /**
     * These are plain int codes, not an enum. 0 is UNKNOWN, so a field left at its int default
     * reads as an unknown context.
     */
    public static final int PROCESSINGCONTEXT_TYPE_WEBSERVER = 1;
    public static final int PROCESSINGCONTEXT_TYPE_DYNAMENT = 2;
    public static final int PROCESSINGCONTEXT_TYPE_FORMCONTROL = 3;

    // various common xml-attribute names for DynaMents
    public static final String ATTR_RDE_ID = "rde-id";
    public static final String XPATH_ID_FUNC = "rde-node";
    public static final String ATTR_PROJECT = "project";
    public static final String ATTR_CONTENT = "content";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_GROUP = "group";
    public static final String ATTR_CACHETIME = "cachingtime";
    /**
     * This marker means "no cachetime given". It is a String, unlike the int
     * NO_DEFAULT_CACHINGTIME (-1) at the end of the class.
     */
    public static final String NO_CACHETIME = "NO_CACHETIME";
    public static final String ATTR_TAG = "tag";
    public static final String TAG_NOTAG = "notag";
    public static final String ATTR_CACHE_ID = "cache-id";
    public static final String ATTR_CACHE_ID_ATTR = "cache-id-attribute";
    public static final String ATTR_SIZE_MAX = "size-max";
    public static final String ATTR_SIZE_SWAP = "size-swap";
    public static final String ATTR_REPORTTAG = "report-tag";
    public static final String ATTR_ITEMTAG = "item-tag";
    public static final String ATTR_TEXT = "text";
    public static final String ATTR_DATEFROM = "validfrom";
    public static final String ATTR_DATETO = "validto";
    public static final String ATTR_STYLESHEET = "stylesheet";
    public static final String ATTR_CLASS = "class";
    public static final String ATTR_DEPTH = "depth";

    // attributes for all ATTRIBUTE-, CONTAINER-, SCRIPT-, METADATA-, WEBSERVICE- and REFERENCE-DynaMent

    public static final String ATTR_MODE = "mode";
    public static final String ATTR_DESTINATION = "destination";
    // for ATTRIBUTE, SCRIPT, WEBSERVICE, ...
    public static final String ATTR_ATTRIBUTEPATH = "attributepath";
    // for CONTAINER, SCRIPT, WEBSERVICE, ...
    public static final String ATTR_ATTRIBUTE = "attribute";
    public static final String ATTR_PATH = "path";
    public static final String ATTR_SOURCE = "source";
    // specializes source
    public static final String ATTR_OPERATOR = "op";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_VALUESEPARATOR = "value-separator";
    public static final String ATTR_DELIMITERS = "delimiters";
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_ALIAS = "alias";
    public static final String ATTR_REFERNCE = "reference";
    public static final String ATTR_TYPE ="type";

    public static final String ATTR_ISNULL = "is-null";
    
    // values for all USER-DynaMents
    public static final String ATTR_DELIM = "delim";
    public static final String ATTR_RESULTTYPE = "resulttype";

    // values for IMAGE-DynaMent
    public static final String ATTR_FILENAME = "filename";

    // values for QUERY- and WEBSERVICE-DynaMents
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_MAXHITS = "maxhits";
    // to sort the result by given metainfo (not name)
    public static final String ATTR_SORTEDBY = "sortedby";
    public static final String ATTR_SORTORDER = "sortorder";
    // refers to an attribute
    public static final String ATTR_CHUNKSIZE = "chunksize";
    public static final String ATTR_CHUNK = "chunk";
    // refers to an attribute
    public static final String ATTR_MAXCHUNKS = "maxchunks-ca";
    public static final String ATTR_PREVIOUSCHUNK = "previouschunk";
    public static final String ATTR_NEXTCHUNK = "nextchunk";
    public static final String ATTR_LASTCHUNK = "lastchunk";
    public static final String ATTR_TRACK_MODE = "track-mode";

    // values for METADATA-DynaMent
    public static final String ATTR_COMPONENT = "component";
    public static final String ATTR_MODULE = "module";
    public static final String ATTR_INSTANCE = "instance";

    // values for METADATA- and PORTLET-DynaMent
    public static final String ATTR_ENCODING = "encoding";

    // values for METADATA-CONTAINER_CONTEXT-DynaMent
    public static final String ATTR_VARIANT = "variant";

    // values for METADATA-VERSION-DynaMent
    public static final String ATTR_VERSION = "version";
    public static final String ATTR_VERSIONING  = "versioning";
    
    public static final String ATTR_CONNECTOR="connector";
    
    public static final String ATTR_SEARCHABLE="searchable";
    
    // values for PORTLET-DynaMents
    public static final String ATTR_PORTLET_CONTEXT = "portletContext";
    public static final String ATTR_PORTLET = "portlet";
    public static final String ATTR_PORTLET_CONNECTOR = "portletConnector";
    public static final String ATTR_PORTLET_AJAX = "ajax";

    // values for RDB-DynaMent
    public static final String ATTR_SQL = "sql";
    public static final String ATTR_ROW = "row";
    // for all or list
    public static final String ATTR_MAXROWS = "maxrows";
    public static final String ATTR_PREDEFINED_STATEMENT = "operation";

    public static final int CHUNKINFO_INDEX_TOTAL = 0;
    /**
     * These CHUNKINFO_INDEX_* values address slots of one chunk-info array, numbered 0 (TOTAL)
     * through 6 (LASTITEM). Such an array needs at least 7 elements.
     */
    public static final int CHUNKINFO_INDEX_CHUNKSIZE = 1;
    public static final int CHUNKINFO_INDEX_CHUNKNO = 2;
    public static final int CHUNKINFO_INDEX_CHUNKNO_PREV = 3;
    public static final int CHUNKINFO_INDEX_CHUNKNO_NEXT = 4;
    public static final int CHUNKINFO_INDEX_FIRSTITEM = 5;
    public static final int CHUNKINFO_INDEX_LASTITEM = 6;

    public static final String ATTR_LOCALE = "locale";
    public static final String ATTR_LOCALE_POLICY = "locale-policy";

    public static final String ATTR_HIT = "hit";
    /**
     * This holds "group", the same value as ATTR_GROUP, so lookups by either constant hit the same
     * XML attribute.
     */
    public static final String ATTR_CONTENTGROUP = "group";
    public static final String ATTR_HITS = "hits";
    public static final String ATTR_METAINFO = "metainfo";
    public static final String ATTR_CACHEDMETAINFO = "cached-metainfo";
    public static final String ATTR_XMLFIELDS = "xmlfields";

    public static final String ATTR_TIMEOUT = "timeout";
    
    /**
     * This is an int default, not an attribute name like its neighbours. -1 stands in a range no
     * real timeout in seconds or milliseconds can reach.
     */
    public static final int ATTR_RDB_DEFAULT_TIMEOUT = -1; 

    public static final String ATTR_STATEMENTS = "statements";
    public static final String ATTR_WEBLET = "weblet";
    public static final String ATTR_ROLES = "roles";
    public static final String ATTR_RETURN_ATTRIBUTE = "return-attribute";
    public static final String ATTR_RESULT_ATTRIBUTE = "result-attribute";
    public static final String ATTR_RESULT_MESSAGE = "result-message";
    public static final String ATTR_RESULT = "rde-rd:dynament-result";

    public static final String ATTR_COOKIE = "cookie";
    public static final String ATTR_APPSERVER = "appserver";

    public static final String ATTR_BUFFERSIZE = "buffersize";
    public static final String ATTR_TRACK = "track";

    public static final String ATTR_METHOD = "method";
    /**
     * This holds "cachingtime", the same value as ATTR_CACHETIME, so both constants address one
     * attribute.
     */
    public static final String ATTR_CACHINGTIME = "cachingtime";

    // attributes for CONTEXT-DynaMent
    public static final String ATTR_CONTEXTTAGS = "context-tags";
    public static final String ATTR_CONTEXTMODE = "context-mode";
    public static final String ATTR_SCRIPT_REQUEST_PARAMETERS = "script-requestparams";
    public static final String ATTR_READONLY = "readonly";
    public static final String ATTR_READWRITE = "readwrite";
    public static final String CONTEXTMODE_NONE = "none";
    public static final String CONTEXTMODE_MIXED = "mixed";
    public static final String CONTEXTMODE_CDATA = "cdata";
    public static final String CONTEXTMODE_XML = "xml";
    public static final String CONTEXTMODE_CONTROLLED = "controlled";
    public static final String CONTEXTMODE_TEXT = "text";
    /**
     * The order of this array defines the CONTEXTMODE_*_INDEX constants below. Reordering it or
     * inserting into it shifts every index.
     */
    public static final String[] CONTEXTMODE_ALLOWEDVALUES = 
        {CONTEXTMODE_MIXED, CONTEXTMODE_CDATA, CONTEXTMODE_CONTROLLED, CONTEXTMODE_XML, CONTEXTMODE_NONE, CONTEXTMODE_TEXT};

    /**
     * Arrays.asList gives a fixed-size view backed by the public CONTEXTMODE_ALLOWEDVALUES array.
     * A write to that array shows up in this list, and add or remove on the list throws
     * UnsupportedOperationException.
     */
    public static final List<String> CONTEXTMODE_LIST = Arrays.asList( CONTEXTMODE_ALLOWEDVALUES );

    /**
     * Each value is the position of its mode in CONTEXTMODE_ALLOWEDVALUES. For example, CONTROLLED
     * is 2 because the array reads mixed, cdata, controlled. indexOf on CONTEXTMODE_LIST returns
     * these numbers, and -1 for an unknown mode.
     */
    public static final int CONTEXTMODE_MIXED_INDEX = 0;
    public static final int CONTEXTMODE_CDATA_INDEX = 1;
    public static final int CONTEXTMODE_CONTROLLED_INDEX = 2;
    public static final int CONTEXTMODE_XML_INDEX = 3;
    public static final int CONTEXTMODE_NONE_INDEX = 4;
    public static final int CONTEXTMODE_TEXT_INDEX = 5;
    
    // attributes for INCLUDE-DynaMent
    public static final String ATTR_CONSTRAINTS = "constraints";
    // names = [ text | html | mixed | cdata | xml]
    public static final String ATTR_INCLUDEMODE = "include-mode";

    /**
     * The text, mixed, cdata and xml values equal the matching CONTEXTMODE_* strings, so one
     * attribute value can match both sets. html exists only here.
     */
    public static final String INCLUDE_MODE_TEXT = "text";
    public static final String INCLUDE_MODE_HTML = "html";
    public static final String INCLUDE_MODE_MIXED = "mixed";
    public static final String INCLUDE_MODE_CDATA = "cdata";
    public static final String INCLUDE_MODE_XML = "xml";

    /**
     * The attributes of an attribute dynament that set the properties of a cookie; they are
     * appended to the cookie value as "#~#~#name=value".
     */
    public static final String[] COOKIEPARAMS = { "cookie-path", "cookie-comment", "cookie-version", "cookie-domain",
        "cookie-httponly", "cookie-secure" };

    public static enum IgnoreConstraintMode{
        NO,
        YES,
        COMPLETELY,
        PERMISSION
    }

    /**
     * How far a search or target dynament ignores the constraints of the contents found: not at
     * all, the publish date conditions (yes), completely, or only the permissions.
     */
    public static enum IgnoreConstraintsMode {
        NO,
        YES,
        COMPLETELY,
        PERMISSION
    }

    /**
     * This list is a copy in an ArrayList, so unlike CONTEXTMODE_LIST it is resizable. Any code
     * holding the reference can add to it or reorder it, which would break the
     * INCLUDE_MODE_*_INDEX values. Its order (text, mixed, cdata, xml, html) differs from both the
     * constant declaration order and the context-mode order.
     */
    public static final List<String> INLCUDE_MODE_LIST = new ArrayList<String>(Arrays.asList( new String[]{ INCLUDE_MODE_TEXT, INCLUDE_MODE_MIXED, INCLUDE_MODE_CDATA, INCLUDE_MODE_XML, INCLUDE_MODE_HTML} ));
    /**
     * Each value is the position in INLCUDE_MODE_LIST, not in CONTEXTMODE_LIST. For example, "xml"
     * is 3 in both lists, but "cdata" is 2 here and 1 there.
     */
    public static final int INCLUDE_MODE_TEXT_INDEX = 0;
    public static final int INCLUDE_MODE_MIXED_INDEX = 1;
    public static final int INCLUDE_MODE_CDATA_INDEX = 2;
    public static final int INCLUDE_MODE_XML_INDEX = 3;
    public static final int INCLUDE_MODE_HTML_INDEX = 4;
    
    // Metainfo format
    
    public static final String ATTR_DATEFORMAT = "dateformat";
    public static final String ATTR_DATEFORMATIN = "dateformat-in";
    public static final String ATTR_DATEFORMATOUT = "dateformat-out";
    public static final String ATTR_REPOSITORY = "repository";
    public static final String ATTR_EXTERNAL_ONLY = "external-only";
    
    // process handling

    public static final int PROCESSSTATE_BEGIN = 0;
    public static final int PROCESSSTATE_EXECUTED = 1;

    public static final String ATTR_PROCESSMODE = "process-mode";
    public static final String PROCESSMODE_NONE = "none";
    public static final String PROCESSMODE_IGNORE = "ignore";
    public static final String PROCESSMODE_REMOVE = "remove";
    public static final String PROCESSMODE_EXECUTE = "execute";
    public static final String PROCESSMODE_STANDARD = "standard";
    public static final String PROCESSMODE_STANDARD_REC = "standard-recursive";
    /**
     * This list is fixed-size. STANDARD comes third, before REMOVE, so the list order differs from
     * the declaration order of the PROCESSMODE_* strings.
     */
    public static final List<String> PROCESSMODE_ALLOWEDVALUES = Arrays.asList( new String[]{ PROCESSMODE_NONE, PROCESSMODE_IGNORE, PROCESSMODE_STANDARD, PROCESSMODE_REMOVE, PROCESSMODE_EXECUTE, PROCESSMODE_STANDARD_REC} );
    /**
     * Each value is the position in PROCESSMODE_ALLOWEDVALUES. For example, STANDARD_INDEX is 2
     * and STANDARD_REC_INDEX is 5, the last entry.
     */
    public static final int PROCESSMODE_NONE_INDEX = 0;
    public static final int PROCESSMODE_IGNORE_INDEX = 1;
    public static final int PROCESSMODE_STANDARD_INDEX = 2;
    public static final int PROCESSMODE_REMOVE_INDEX = 3;
    public static final int PROCESSMODE_EXECUTE_INDEX = 4;
    public static final int PROCESSMODE_STANDARD_REC_INDEX = 5;

    // used for reading METHOD from static webserver

    public static final String METHOD_MULTIPART = "MULTIPART";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";

    // values for DynaMent "dummy" containing Info's only
    // it is added to the DOM only for debugging purposes
    public static final String VALUE_INCLUDE_INFOS = "include-infos";

    // tag of mime type
    public static final String TAG_MIME = "rde-rd:mime";
    // tag of size
    public static final String TAG_SIZE = "rde-rd:size";

    // maximum processing depth, configurable via "reddot.dynament.maxdepth"
    public static int DEFAULT_DEPTH = 30;

    // constants for describing attributes
    // Name, Required flag, isGeneric, Value and Default value

    public static final int INAME = 0;
    /**
     * These are the column indexes of each row in dmStandardPreAttributes and
     * dmStandardPostAttributes: INAME 0, IREQUIRED 1, IGENERIC 2, IVALUE 3, IDEFAULT 4. Every row
     * therefore needs exactly 5 entries. The required and generic flags are stored as the strings
     * "yes" and "no", not as booleans.
     */
    public static final int IREQUIRED = 1;
    public static final int IGENERIC = 2;
    public static final int IVALUE = 3;
    public static final int IDEFAULT = 4;
    
    /**
     * These are three levels of one int setting, running 0 to 2 from ignoring processed attributes
     * to using only processed ones.
     */
    public static final int DONOT_CONSIDER_ATTRPROCESSED = 0;
    public static final int CONSIDER_ATTRPROCESSED = 1;
    public static final int CONSIDER_ATTRPROCESSED_ONLY = 2;

	/** Max Level of inlined Dynaments */
	public static final int MAX_INLINE_DEPTH = 5;

    // reserved attribute names
    public static final String ATTR_ERRORMESSAGE = "errormessage";
    public static final String ATTR_ERROR = "error";

    public static void config(ServiceConfigContext context)
    {
        // This overwrites the public mutable static DEFAULT_DEPTH, so the value is shared by all
        // callers in the JVM. If the key is absent it falls back to 30, the same as the field's
        // initial value.
        DEFAULT_DEPTH = context.getInt( "reddot.dynament.maxdepth", 30 );
    }

    public static void reconfig(ServiceConfiguration context)
    {
        // This applies the same key and the same fallback of 30 as config. A reconfiguration
        // without the key therefore resets the depth to 30 rather than keeping an earlier value.
        DEFAULT_DEPTH = context.getInt( "reddot.dynament.maxdepth", 30 );
    }

    // name, required, generic, value, default

    public static final String[][] dmStandardPreAttributes =
    {
        {ATTR_MODE, "no", "yes", "", ""},
        {ATTR_PROCESSMODE, "no", "yes", "", ""},
        {ATTR_TAG, "no", "yes", "", ""},
        {ATTR_PROJECT, "no", "yes", "", ""},
    };

    // these attributes are postpreset, when generic attributes needs to be inserted first
    // name, required, generic, value, default

    public static final String[][] dmStandardPostAttributes =
    {
        {ATTR_RETURN_ATTRIBUTE, "no", "yes", "", ""},
        {ATTR_DESTINATION, "no", "yes", "", "."},
        {ATTR_RDE_ID, "no", "yes", "", ""},
        {ATTR_CACHETIME, "no", "yes", "", ""},
        {ATTR_TIMEOUT, "no", "yes", "", ""},
        {ATTR_ROLES, "no", "yes", "", ""},
        {ATTR_REPORTTAG, "no", "yes", "", ""},
        {ATTR_RESULT_ATTRIBUTE, "no", "yes", "", ""},
        {ATTR_RESULT_MESSAGE, "no", "yes", "", ""}
    };

    // general error result of request
    public static final String PARAM_ERRORCODE = "dynament_errorcode";

    // begin of warning codes
    public static final int WARN_START = 500;
    // info value, indicating SUCCESS
    public static final int INFO_OK = 0;
    // info OK, but specific user-hint (normally dialog for application-mode)
    public static final int INFO_CONFIRMED = 1;
    // info OK, but info giving hint for unexpected behavior, but succeeded
    public static final int INFO_CONFIRMED_HINT = 2;
    // user has no required role
    public static final int INFO_ROLE_MISSING = 10;
    // activity not allowed by caller for certain project
    public static final int INFO_SECURITY_RULE_VIOLATED = 20;

    // general result is wrong, even not given
    public static final int INFO_RESULT_FALSE = 100;
    // general result is ok, no error occurred.
    public static final int INFO_RESULT_TRUE = 110;

    //general Info, Process stopped by Lazy Iterator
    public static final int INFO_STOPPED = 111;

    // invalid attribute
    public static final int WARN_INVALID_ATTRIBUTE_VALUE = 402;
    // invalid parameter tag
    public static final int WARN_INVALID_PARAMETER_TAG = 403;
    public static final int WARN_INVALID_PARAMETER_ITEM_TAG = 404;
    // user asks for non-existing REDDOT-data -> should return an error
    public static final int WARN_MISSING_OBJECT = 501;
    // user asks for non-existing REDDOT-data -> no error, execution finished
    public static final int WARN_MISSING_OBJECT_NO_RESULT = 502;
    public static final int WARN_NO_SESSION = 503;
    public static final int WARN_NO_USER = 510;
    // executed functionality not implemented yet
    public static final int WARN_NOT_YET_IMPLEMENTED = 599;

    // begin of general errors
    public static final int ERROR_GENERAL = -1;
    /**
     * The NO_RESULT variants throughout this class are the base code minus one. For example, -1
     * gives -2, MISSING_PARAMETER -301 gives -302, and WRONG_PARAMETER -311 gives -312.
     */
    public static final int ERROR_GENERAL_NO_RESULT = -2;

    // error code for constraints not fulfilled
    public static final int ERROR_CONSTRAINTS_NOT_FULFILLED = -30;

    // for no result
    public static final int ERROR_NO_RESULT = -100;

    /**
     * Sign convention: errors are negative, infos and warnings are positive, and 0 is INFO_OK.
     * Within a type's band the hundreds digit tends to mark the kind, with x2xx for infos such as
     * depth limits and x5xx for errors. For example, the depth limits are 5201 for query, 7201 for
     * include, 27201 for repository and 31201 for livelink.
     */
    public static final int ERROR_MISSING_PARAMETER = -301;
    public static final int ERROR_MISSING_PARAMETER_NO_RESULT = -302;
    public static final int ERROR_WRONG_PARAMETER = -311;
    public static final int ERROR_WRONG_PARAMETER_NO_RESULT = -312;
    // using a parameter is not possible in given combination with other parameters
    public static final int ERROR_WRONG_PARAMETER_MODE = -313;
    // using a parameter is not possible in given combination with other parameters
    public static final int ERROR_WRONG_PARAMETER_MODE_NO_RESULT = -314;
    // RDE_Id is given, but referred node belongs to different project
    public static final int ERROR_PROJECT_NOT_FOUND = -320;
    
    public static final int ERROR_WRONG_TYPE_NO_RESULT = -321;
    
    public static final int ERROR_OBJ_LOCKED = -513;
    // missing license
    public static final int ERROR_NOLICENSE = -599;

    // codes for processing all RULES
    // rules has been executed -- details provided in additional attributes of caller
    public static final int INFO_ATTR_RULERESULT_INFOS = 3603;

    public static final int INFO_ATTR_RULERESULT_WARNINGS = 3605;
    // attribute rule executed and had Errors -- details provided as sub-elements/dummy-elements
    public static final int INFO_ATTR_RULERESULT_ERRORS = 3607;

    public static final int ERROR_ATTR_ATTRIBUTE_UNREACHABLE = -3321;
    public static final int ERROR_ATTR_READ_ONLY = -3322;
    public static final int ERROR_ATTR_WRITE_FAILURE = -3332;
    
    // name collision
    public static final int ERROR_ATTR_NAME_COLLISION = -3351;

    // unspecific error
    public static final int ERROR_ATTR_RULE_GENERAL = -3501;
    public static final int ERROR_ATTR_RULE_NOT_FOUND = -3502;
    public static final int ERROR_ATTR_RULE_FAILED = -3503;
    public static final int ERROR_ATTR_CONSTRAINT_ERROR = -3504;

    public static final int ERROR_ATTR_READ_UNKNWON_ALIAS = -3505;

    // results from targets
    public static final int INFO_TARGET_DEPTH_LIMIT = 4201;

    // error during parsing, general error (pass exception message!)
    public static final int ERROR_TARGET_PARSE = -4501;
    public static final int ERROR_DBSTRUCTURE_NOT_FOUND = -4502;
    // error while executing some OQL
    public static final int ERROR_TARGET_EXEC_OQL = -4901;

    // PASS THROUGH ERROR
    public static final int ERROR_QUERY_NOLICENSE = -5599;

    // results from query
    public static final int INFO_QUERY_DEPTH_LIMIT = 5201;

    /**
     * These search codes are Strings, not ints, so they cannot be compared with the int codes
     * without parsing. The negative ones are errors in the -53xx band, and the unsigned ones from
     * 5311 onward are warnings.
     */
    public static final String ERRORCODE_DEFAULT = "-5300";
    public static final String ERRORCODE_INTERNALIMPL = "-5301";
    public static final String ERRORCODE_SEARCH_NO_REPOSITORY = "-5310";
    public static final String ERRORCODE_SEARCH_ALREADY_PREPARED = "-5321";
    public static final String ERRORCODE_SEARCH_NOT_YET_PREPARED = "-5322";
    public static final String ERRORCODE_CANNOT_PREPARE_SEARCH = "-5323";
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH = "-5330";
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH_NOT_EXECUTED = "-5331";
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH_ENCODING_PROBLEM = "-5332";
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH_CONNECTION = "-5333";
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH_NO_RESULT = "-5334";
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH_UNKNOWN_PROBLEM = "-5335";
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH_PARSE_RESULT = "-5336";
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH_PARAMEXCEEDED = "-5337";
    public static final String ERRORCODE_CANNOT_READ_SEARCHRESULTS = "-5340";
    public static final String ERRORCODE_NO_QUERY_PLAN = "-5350";
    public static final String ERRORCODE_WARN_REPOSITORY_NOT_FOUND = "5311";
    public static final String ERRORCODE_WARN_REPOSITORY_NOT_FOUND_DO_USE_DEFAULT = "5312";
    public static final String ERRORCODE_WARN_REPOSITORY_NOT_FOUND_CANNOT_USE_DEFAULT = "5313";
    public static final String ERRORCODE_WARN_CANNOT_QUERY_EXTERNAL_REPOSITORY = "5314";

    // --- iolet messages ---
    //error connecting to iolet
    public static final String ERRORCODE_CANNOT_CONTACT_IOLET = "-5510";
    public static final String ERRORCODE_CANNOT_CONTACT_SEARCHSERVER = "-5520";
    public static final String ERRORCODE_CONNECTOR_NOT_AVAILABLE = "-5530";
    public static final String ERRORCODE_NO_LICENSE = "-5599";

    // result for 'exists'-requests
    public static final int INFO_USER_EXISTS_FALSE = 6200;
    /**
     * INFO_USER_NO_RELOGIN (6220) has the same value as INFO_USER_SESSION_CHECK_NOSESSION below,
     * so a code of 6220 alone does not say which of the two was meant.
     */
    public static final int INFO_USER_EXISTS_TRUE = 6210;
    public static final int INFO_USER_NO_RELOGIN = 6220;

    /** User has another directory service than the configured one */
    public static final int ERROR_USER_WRONG_DIRSERVICE = -6315;

    // errors in USER-DynaMent

    public static final int ERROR_USER_WRONG_PASSWORD = -6501;
    // general failure while login
    public static final int ERROR_USER_LOGIN_DENIED = -6502;
    // incorrect login name
    public static final int ERROR_USER_INCORRECT_LOGINNAME = -6503;
    // incorrect login password
    public static final int ERROR_USER_INCORRECT_PASSWORD = -6504;
    public static final int ERROR_USER_NOT_FOUND = -6511;
    public static final int ERROR_USER_EXISTS = -6512;
    public static final int ERROR_USER_LOCKED = -6513;
    public static final int ERROR_USER_WRONG_PROJECT = -6516;
    public static final int ERROR_USER_NO_ATTRIBUTEPATH = -6521;
    public static final int ERROR_USER_FORCE_PASSWORD_CHANGE = -6522;
    public static final int ERROR_USER_GROUP_DOES_NOT_EXIST = -6623;
    // groups added or removed twice in one call
    public static final int ERROR_USER_GROUPS_OP_INVALID = -6624;

    // errors in USER LDAP DataAccess
    // Redundant Structure
    public static final int ERROR_UNKNOWN_REDUNDANT_STRUCTURE = -6701;
    // the Rdename is not correct (unknown attributepath)
    public static final int ERROR_UNKNOWN_ATTR_PATH = -6702;

    // results of user session checks
    public static final int INFO_USER_SESSION_CHECK_NOSESSION = 6220;
    /**
     * This sequence continues from 6220, which it shares with INFO_USER_NO_RELOGIN above.
     */
    public static final int INFO_USER_SESSION_CHECK_SEVERAL =   6221;
    public static final int INFO_USER_SESSION_CHECK_SESSION_OLD = 6222;
    public static final int INFO_USER_SESSION_CHECK_SESSION_NEW = 6223;
    // errors in INCLUDE-DynaMent

    public static final int INFO_INCL_DEPTH_LIMIT = 7201;
    public static final int INFO_INCL_INVALID = 7202;
    public static final int INFO_INCL_NO_CONTENT = 7203;
    public static final int INFO_INCL_INVALID_CONSTRAINTS = 7204;
    public static final int INFO_INCL_CONTENT_NOT_FOUND = 7205;
    public static final int INFO_INCL_CONTENT_NOT_PROCESSABLE = 7206;
    public static final int INFO_INCL_PRE_SCRIPT_PROBLEM = 7601;
    public static final int ERROR_INCL_CONTENT_NOT_FOUND = -7501;
    public static final int ERROR_INCL_CONTENT_FAILURE = -7502;
    public static final int ERROR_INCL_CONTENT_NO_URL = -7503;
    // xml-error, required in XML-mode
    public static final int ERROR_XSL_REQUIRED = -7504;
    // general error during execution of scripts
    public static final int ERROR_INCL_SCRIPT_FAILURE = -7511;
    // general error while executing ERROR-script
    public static final int ERROR_INCL_ERROR_SCRIPT_FAILURE = -7512;
    public static final int ERROR_INCL_RDERD_IMPORT_ERROR = -7513;
    // unknown version required for rendering
    public static final int ERROR_INCL_VERSION_NOT_FOUND = -7520;
    public static final int ERROR_INCL_VERSION2_NOT_FOUND = -7521; // version2 for diff
    public static final int ERROR_DIFF_VERSION_MISSING = -7523;
    public static final int ERROR_DIFF_VERSION2_MISSING = -7524;
    public static final int ERROR_DIFF_VERSION_LOCALE_MISSING = -7525;
    public static final int ERROR_DIFF_VERSION_LOCALE2_MISSING = -7526;
    
    public static final int ERROR_INCL_URL_TIMEOUT = -7901;

    // METADATA-DynaMent
    public static final int INFO_META_NO_USER = 8201;
    // not allowed / failure for instance
    public static final int ERROR_META_NOT_ALLOWED = -8101;

    public static final int ERROR_CONTENT_NOT_FOUND = -8505;

    // --- error codes in IOLET DynaMent ---
    //error sending data (from DynaMents) to iolets
    public static final int ERROR_IOLET_EXEC_FAILED = -10501;
    public static final int ERROR_IOLET_RESULT_NOT_XML = -10511;
    // necessary license is missing
    public static final int ERROR_IOLET_NOLICENSE = -10599;
    //----- info codes for writing to iolets ---
    //mandatory attribute is missing
    public static final int INFO_IOLET_ATTRIBUTE_NAME_MISSING = 10101;
    //rdeid is unknown
    public static final int INFO_IOLET_RDE_ID_UNKNOWN = 10102;
    //unknown type
    public static final int INFO_IOLET_UNKNOWN_TYPE = 10103;
    //cannot overwrite ROOTnodes
    public static final int INFO_IOLET_CANNOT_OVERWRITE = 10104;

    // error codes for script handling
    public static final int INFO_SCRIPT_NO_RESULT = 11401;
    // result is not valid
    public static final int WARN_SCRIPT_RESULT_NOT_XML = 11111;

    // assuming, that this has to be a failure, since no script => no data
    public static final int ERROR_SCRIPT_EXEC_FAILED = -11511;

    // errors while reading/writing references
    public static final int INFO_REF_NO_EXISTENCE = 14203;
    public static final int INFO_REF_NO_VALIDPERIOD = 14213;
    public static final int INFO_REF_UNPASSED_CONSTRAINTS = 14223;
    public static final int INFO_REF_NO_DATA = 14233;
    public static final int INFO_REF_NO_LOCALIZEDDATA = 14243;
    public static final int INFO_REF_WRONG_GROUP = 14253;
    public static final int INFO_REF_WRONG_GROUPHIERARCHICALLY = 14263;
    public static final int INFO_REF_NO_ATTRIBUTES = 14273;
    // reference already exists in cms and is skipped
    public static final int WARN_REF_CACHE_ENTRY_EXISTS = 14275;
    public static final int INFO_REF_NO_LOCALIZED_ATTRIBUTES = 14283;
    public static final int INFO_REF_ATTCHMENT_TOO_BIG = 14264;
    public static final int ERROR_REF_MULTIPART_FAILED = -14501;
    public static final int INFO_REF_NO_MULTIPART_REQUEST = 14265;
    public static final int ERROR_REF_NO_REQUEST = -14503;
    //invalid operation
    public static final int ERROR_INVALID_OP = -14504;
    public static final int ERROR_INVALID_BUFFER_STREAM = -14505;
    public static final int ERROR_INVALID_PARAMETERS = -14506;
    //rdeid collisions (erroneous binary instance xml) 
    public static final int ERROR_REF_RDERD_IMPORT_ERROR = -14507;    
   
    
    //errors in sending mails, dynament msg    
    public static final int ERROR_MSG_MAILCREATION_FAILURE = -19321;
    public static final int ERROR_MSG_NO_TRANSFERSERVICE = -19322;
    public static final int ERROR_MSG_CONNECTOR_NOT_FOUND = -19501;
    public static final int ERROR_MSG_NO_TRANSFERMASTER = -19901;   
    public static final int WARN_MSG_UNSUPPORTED_ENCODING = 19323;
    public static final int WARN_MSG_PREPARE_ATTACHMENT_FAILED = 19324;
    public static final int WARN_MSG_CONTENT_ERROR = 19325;
    public static final int ERROR_MSG_MISSING_PARAMETER = -19502;
    
    // errors on accessing portal services
    public static final int ERROR_PAP_CONNECTOR_NOT_FOUND = -23321;
    public static final int ERROR_PAP_CONNECTOR_INACTIVE = -23331;
    public static final int ERROR_PAP_CONNECTION_FAILED = -23341;
    public static final int ERROR_PAP_NOLICENSE = -23599;

    //errors accessing weblets
    public static final int ERROR_WEBSERVICE_NOLICENSE = -25599;
    public static final int ERROR_WS_MISSING_SOAP_MESSAGE_OPERATION = -25332;

    //errors in Webservice DynaMents for SOAP services
    public static final int ERROR_WS_UNKNOWN_SOAP_MESSAGE_TYPE = -25331;
    public static final int ERROR_WS_NO_SOAP_MESSAGE = -25330;
    public static final int ERROR_WS_MISSING_SOAP_MESSAGE_PREPENVELOPE = -25333;
    public static final int ERROR_WS_INVALID_ATTACHMENT_ATTRIBUTE = -25334;
    public static final int ERROR_WS_INVALID_ATTACHMENT_NAME_PREFIX = -25335;
    public static final int INFO_WS_CONNECTOR_INACTIVE = 25400;
    // errors in Webservice DynaMents for SOAP services
    public static final int WARN_WS_UNSUPPORTED_ENCODING = 25520;
    public static final int WARN_WS_PREPARE_ATTACHMENT_FAILED = 25521;
    public static final int WARN_WS_CONTENT_ERROR = 25522;
    public static final int ERROR_WS_RDERD_IMPORT_ERROR = -25530;
    public static final int ERROR_WS_CONNECTOR_EXCEPTION = -25320;
    
    /**
     * These SOAP codes use the -13xxx band, which is IMAGE's offset (13000) and not WEBSERVICE's
     * 25000.
     */
    public static final int ERROR_WS_CANT_INITIALIZE_SERVICE = -13319;
    public static final int ERROR_WS_NO_ENVELOPE_ON_RESULT = -13518;
    public static final int ERROR_WS_RESULT_MAPPING_FAILED = -13517;
    public static final int ERROR_WS_CANNOT_MAP_RESULT = -13516;
    public static final int ERROR_WS_FAULT_IN_ENVELOPE = -13515;
    public static final int ERROR_WS_MISSING_PARAMETER = -13314;
    public static final int ERROR_WS_UNKNOWN_PREPARED_OPERATION = -13313;
    public static final int ERROR_WS_TIMED_OUT = -13312;
    
    
    
    // error in import content
    public static final int ERROR_CNT_VERSION_NOT_FOUND = -26321;
    public static final int ERROR_IMPORTTASK_NOT_FOUND = -26501;
    public static final int ERROR_IMPORTDEFINITION_NOT_FOUND = -26502;
    public static final int ERROR_PROJECT_LOCALE = -26503;
    public static final int ERROR_EXTERNAL = -26504;
    public static final int ERROR_NAMED_CONTENT_NOT_FOUND = -26505;
    public static final int ERROR_NAMED_CONTENTDATA_NOT_FOUND = -26506;
    public static final int ERROR_XPATH_INVALID = -26507;
    public static final int ERROR_XPATH_MODE_INVALID = -26508;
    public static final int ERROR_LOCK_NOT_GRANTED = -26509;
    public static final int ERROR_UNKNOWN_VALIDATION_SERVICE = -26517;
   
    
    public static final int ERROR_INVALID_CONTENT_TYPE = -26510;
    public static final int ERROR_NO_EMBEDDED_CONTENT_FOUND = -26511;
    public static final int ERROR_INVALID_XML_CONTENT = -26512;

    public static final int ERROR_INVALID_ATTRIBUTE_SOURCE = -26513;
    public static final int ERROR_ATTRIBUTE_NOT_FOUND = -26514;
    public static final int ERROR_INVALID_URL = -26515;
    public static final int ERROR_CANNOT_LOAD_CONTENT = -26516;
    
    
    

    // -------------------  ERROR BASES FOR REPOSITORY ACCESS -------------------
    // and remaining magic numbers, assigned to repository DM reserved ranges 27XXX
    public static final int REPOSITORY_DM_BASE = 27000;

    // general error ... Could also be forwarded by Custom RepoInits
    public static final int ERROR_BRIDGE_GENERAL = -27501;
    public static final int ERROR_BRIDGE_IMPL_NOT_FOUND = -27510;

    public static final int ERROR_CONNECTOR_NOT_FOUND = -27511;

    /**
     * Bridge and connection errors run from -27510 to -27516. Logon and logoff follow at -2752x,
     * the CRUD errors at -2753x through -2756x, and queries at -2757x.
     */
    public static final int ERROR_CANNOT_CONNECT_BRIDGE = -27512; // General
    public static final int ERROR_REPOSITORY_LIST_NOT_AVAILABLE = -27513;
    public static final int ERROR_CANNOT_CONNECT_REPOSITORY = -27514;
    public static final int ERROR_CANNOT_EXAMINE_REPOSITORY = -27515;
    public static final int ERROR_BRIDGE_IMPL_NOT_LICENSED = -27516;

    public static final int ERROR_CANNOT_LOGON = -27521;
    public static final int ERROR_CANNOT_LOGOFF = -27522;
    public static final int ERROR_CANNOT_CLEANUP_RESOURCES = -27523;

    //error in failure in CRUD
    public static final int ERROR_CANNOT_PERFORM = -27530;
    public static final int ERROR_CANNOT_CREATE_REPOITEM = -27531;
    public static final int ERROR_CANNOT_CREATE_EMPTYCONTENT = -27532;
    public static final int ERROR_CANNOT_SET_PROPERTIES = -27533;

    public static final int ERROR_CANNOT_DELETE_REPOITEM = -27551;

    public static final int ERROR_CANNOT_FIND_REPOITEM = -27561; // Read, general
    //error downloading contents
    public static final int ERROR_CANNOT_CHECKOUT_CONTENT = -27562;
    public static final int ERROR_CANNOT_CANCEL_CHECKOUT_CONTENT = -27563;
    public static final int ERROR_CANNOT_CHECKIN_CONTENT = -27564;
    //error updating file meta-attributes
    public static final int ERROR_CANNOT_UPDATE_REPOITEM = -27565;
    public static final int ERROR_PRIOR_CHECKOUT_NEEDED = -27566;
    public static final int ERROR_ALREADY_CHECKED_OUT = -27567;

    //error executing query
    public static final int ERROR_CANNOT_EXECUTE_QUERY = -27571;
    public static final int ERROR_CANNOT_SORT = -27572;
    public static final int ERROR_CANNOT_EXECUTE_FINDER = -27573;

    //error processing content, reading etc.
    public static final int ERROR_CANNOT_DISPLAY_CONTENT_GENERAL = -27580;
    public static final int ERROR_CANNOT_DISPLAY_CONTENT_INFO = -27581;
    public static final int ERROR_CANNOT_DISPLAY_CONTENT_REFERENCE = -27582;
    public static final int ERROR_CANNOT_DISPLAY_CONTENT_METAINFO = -27583;
    public static final int ERROR_CANNOT_DISPLAY_CONTENT_CONTENT = -27584;
    public static final int ERROR_CANNOT_DISPLAY_CONTENT_IDENTIFIER = -27585;
    public static final int ERROR_CANNOT_CREATE_CACHEOBJECT = -27586;
    public static final int ERROR_CANNOT_HANDLE_RAWCONTENT = -27587;

    //error converting livelink objects
    public static final int ERROR_CANNOT_READ_LIVELINK_OBJECT = -27591;

    public static final int ERROR_CANNOT_DISPLAY_XMLFIELDS = -27688;

    // ------- ERROR BASES with already assigned errors (or RARELY USED but 
    // already exceeding a repository DM-Error) -------
    public static final int ERROR_INVALID_ARGUMENT = -27100;
    public static final int ERROR_ACCESS_DENIED = -27101;

    public static final int ERROR_ABILITIES_NO_QUERING = -27102;
    public static final int ERROR_ABILITIES_NO_QUERING_PROPERTY = -27103;
    public static final int ERROR_ABILITIES_NO_QUERING_FULLTEXT = -27104;
    public static final int ERROR_ABILITIES_NO_QUERING_PROPERTYFULLTEXT = -27105;
    
    public static final int ERROR_QUERY_SYNTAX_FULLTEXT = -27106;
    public static final int ERROR_QUERY_SYNTAX_PROPERTY = -27107;
    public static final int ERROR_QUERY_SYNTAX_GENERAL = -27108;

    public static final int ERROR_ABILITIES_NO_FOLDERS = -27110;
    public static final int ERROR_ABILITIES_NO_DELETING_CONTENT = -27111;
    public static final int ERROR_ABILITIES_NO_DELETING_FOLDER = -27112;

    public static final int ERROR_ABILITIES_NO_CHECKIN_CHECKOUT = -27121;
    public static final int ERROR_ABILITIES_NO_CANCEL_CHECKOUT = -27122;

    public static final int ERROR_ABILITIES_NO_CREATE_CONTENT = -27131;
    public static final int ERROR_ABILITIES_NO_CREATE_FOLDER = -27132;

    public static final int ERROR_ABILITIES_NO_CONTENTCLASSLIST = -27133;

    public static final int ERROR_ABILITIES_NO_SECURITY = -27140;
    public static final int ERROR_ABILITIES_NO_UPDATE_CONTENT = -27141;
    public static final int ERROR_ABILITIES_NO_UPDATE_FOLDER = -27142;
    public static final int ERROR_ABILITIES_NO_CHECKIN_CONTENT = -27143;
    public static final int ERROR_CANNOT_ROLLBACK_ACTION = -27144;


    // -------------------  WARN FOR REPOSITORY ACCESS -------------------

    public static final int WARN_ABILITIES_NO_VERSIONING = 27101;
    public static final int WARN_ABILITIES_NO_MAXHITS = 27102;
    public static final int WARN_INVALID_ARGUMENT = 27103;
    public static final int WARN_CANNOT_DETERMINE_CONTENTSIZE = 27104;

    // 'grace-period' could not be handled for this Content
    // which means: cancelCheckout must be called with the applicable user
    // regardless of locking mode in destination folder
    public static final int WARN_NEED_NOT_CANCEL_CHECKOUT_CONTENT = 27105;
    // no list of available ContentClasses could be determined
    // (not a fatal error, but also not desired )
    public static final int WARN_ABILITIES_NO_CONTENTCLASSLIST = 27106;
    // no UPDATE_NAME -> SET_NAME not possible -> rename not
    // available
    public static final int WARN_ABILITIES_NO_UPDATE_NAME = 27107;
    // property not defined for that content class
    public static final int WARN_PROPERTY_NOT_DEFINED = 27108;
    // property is read-only
    public static final int WARN_PROPERTY_IS_READONLY = 27109;
    // type of property could not be examined
    public static final int WARN_CANNOT_EXAMINE_PROPERTY_TYPE = 27110;

    public static final int WARN_PROBLEM_EXECUTE_FINDER_OR_QUERY = 27111;

    public static final int WARN_ABILITIES_NO_QUERY_FOLDERS = 27112;
    public static final int WARN_ABILITIES_NO_QUERY_CONTENTCLASSNAMES = 27113;
    public static final int WARN_ABILITIES_NO_LIST_PARENTFOLDERS = 27114;
    
    public static final int WARN_CANNOT_EXECUTE_SINGLEQUERY = 27115;

    //warning in search parameters
    public static final int WARN_PROPERTY_RESTRICTIONS= 27116;
    public static final int WARN_CANNOT_ATTACH_CONTENTCLASS = 27117;
    public static final int WARN_CANNOT_DETACH_CONTENTCLASS = 27118;
    public static final int WARN_PROPERTY_RESTRICTIONS_TOOMANYVALUES = 27119;
    public static final int WARN_PROPERTY_RESTRICTIONS_NOTENOUGHVALUES = 27120;
    public static final int WARN_PROPERTY_RESTRICTIONS_INVALIDVALUES = 27121;
    public static final int WARN_UNKNOWN_PROPERTY = 27122;
    public static final int WARN_UNNAMED_SEARCHPARAM = 27130;
    
    // info depth limit
    public static final int INFO_REPOSITORY_DEPTH_LIMIT = 27201;
    
	// RDB connector errors
	public static final int ERROR_INVALID_RDB_CONNECTOR = -28601;
	public static final int ERROR_DATABASE_ERROR = -28602;
	
	/**
	 * This is -28001, the REPORTING offset (28000) negated and plus one.
	 */
	public static final int GENERAL_REP_DM_ERROR = -28001;
   
	public static final int REPORT_ENGINE_NOT_INITIALIZED = -28701;
	
	//Missing Control element in incoming document
	public static final int ERROR_MISSING_CONTROL_ELEMENT_NO_RESULT = -29502;
	
    //WECO
    //Module instance not found
    public static final int WARN_MODULE_INSTANCE_NOT_FOUND = 30151;
    //Parameter not defined
    public static final int WARN_PARAMETER_NOT_DEFINED = 30152;
    //Component not found
    public static final int ERROR_COMPONENT_NOT_FOUND = -30520;
    //Component not Active
    public static final int ERROR_COMPONENT_NOT_ACTIVE = -30521;
    //Module not found / not active
    public static final int ERROR_MODULE_NOT_FOUND = -30550;
    public static final int ERROR_MODULE_NOT_ACTIVE = -30551;
    // Constraints for module parameters not fulfilled
    public static final int ERROR_PARAMETER_CONSTRAINT = -30552;
    // Module does not allow service
    public static final int ERROR_MODULE_ACCESS_DENIED = -30553;
    // Action ID not found
    public static final int ERROR_ACTION_NOT_FOUND = -30554;
    // Configured Stylesheet not found
    public static final int ERROR_STYLE_FILE_NOT_FOUND = -30570;
    // license required
    public static final int ERROR_WECO_LICENSE_REQUIRED = -30580;
    
    //LIVELINK
    public static final int LIVELINK_DM_BASE = 31000;
    /**
     * This falls in the LIVELINK band, which starts at LIVELINK_DM_BASE (31000); 31118 is the base
     * plus 118.
     */
    public static final int WARN_CANNOT_ADD_ATTACHMENT = 31118;
	public static final int WARN_CANNOT_CREATE_NAVIGATION = 31119;
    
    public static final int INFO_LIVELINK_DEPTH_LIMIT = 31201;
    
    //CACHING
    public static final int CACHE_DM_BASE = 32000;
    /**
     * This is CACHE_DM_BASE + 1 (32000 + 1 = 32001), unlike the x201 depth-limit pattern used by
     * the query, include, repository and livelink bands.
     */
    public static final int INFO_CACHE_DEPTH_LIMIT = 32001;
    //WARN FOR CACHE access
    public static final int WARN_CACHE_ENTRY_EXISTS = 32275;
        
    public static final int PORTLET_DM_BASE = 33000;
    /**
     * This is PORTLET_DM_BASE + 1, which gives 33001.
     */
    public static final int INFO_PORTLET_DEPTH_LIMIT = 33001;
    
    
    public static final int ERROR_TAGGING_TAGDEFINITION_EXISTS = -35331;
    public static final int ERROR_TAGGING_TAGDEFINITION_NOT_EXISTS = -35332;
    public static final int ERROR_TAGGING_TAGCONFIGURATIONSERVICE_NOT_FOUND = -35333;
    public static final int ERROR_TAGGING_TAGCONFIGURATION_NOT_FOUND = -35334;
    public static final int ERROR_TAGGING_RENAME_MERGE_DISALLOWED = -35335;
    public static final int ERROR_TAGGING_LICENCE_NOT_ACCEPTED = -35336;
    public static final int ERROR_TAGGING_UNKNOWN_TARGET = -35337;
    /**
     * These two infos (35338 and 35341) are positive and interleaved with the negative tagging
     * errors, so they share their numeric sequence.
     */
    public static final int INFO_TAGGING_ALREADY_ASSIGNED = 35338;
    public static final int ERROR_TAGGING_NAME_EQUALS_RUBRIC = -35339;
    public static final int ERROR_TAGGING_BLACKLISTED_TAG = -35340;
    public static final int INFO_TAGGING_COMMUNITY_NOT_ADDED = 35341;
    
	
	// HTTP:
	public static final int ERROR_HTTP_NOPRESULT = -37521;
	
	// cachetime to be interpreted like "no caching":
	public static final int NO_DEFAULT_CACHINGTIME = -1;
	
	/**
	 * These are the sort-order values in lower case, for use with ATTR_SORTORDER.
	 */
	public static final String RESULT_ORDER_ASCENDING = "asc";
	public static final String RESULT_ORDER_DESCENDING = "desc";

}
