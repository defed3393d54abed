package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.searchengine.CommonSearchEngineConstants;

/**
 * Defines constants for the search engine integration.
 *
 */
@RevisionInfo(revision = "$Revision: 67650 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface SearchEngineConstants extends CommonSearchEngineConstants {

    /** Default configuration alias for the server of the search engine (in search engine configuration xml) */
    String SE_SERVER_DEFAULT_ALIAS = "RDLiveServer1";

    /** Enginename for external engine */
    String ENGINE_EXTERNAL = "external";

    /** Enginename for generic engine */
    String ENGINE_GENERIC = "generic";

    /** Field name for score in searchresult */
    String METADATAFIELD_SCORE = "Score";

    /** Field name for summary in searchresult */
    String METADATAFIELD_SUMMARY = "Summary";

    /** Typename for cis_type in the configdoc */
    public static final String VALUE_CIS_TYPE = "cisType";

    /**
     * The labels of the constraint confirmation results of a hit, by result + 1: -1 the content
     * has no constraints, 0 its constraints are met, 1 they are not met.
     */
    public static final String[] VALUE_CONSTRAINTS = { "no-constraints", "matched", "not-matched" };

    /** Typename for cntid in the configdoc */
    public static final String VALUE_CNTID = "cntid";

    /** Typename for executescript in the configdoc */
    public static final String VALUE_EXECUTESCRIPT = "executeScript";

    /** Typename for fulltext in the configdoc */
    public static final String VALUE_FULLTEXT = "fulltext";

    /** Typename for language in the configdoc */
    public static final String VALUE_LOCALE = "datalocale";

    /** Typename for mime in the configdoc */
    public static final String VALUE_MIME = "mime";

    /** Typename for prjid in the configdoc */
    public static final String VALUE_PRJID = "prjid";

    /** Typename for the current hit of the HitListIterator in the resultobject */
    public static final String VALUE_CURRENT_HIT = "currentHit";

    /**
     * Webserver URL-Parameter: projectkey
     */
    public static final String URL_PROJECT_KEY = "prjID";

    /**
     * Webserver URL-Parameter: contentkey
     */
    public static final String URL_CONTENT_KEY = "cntID";

    /**
     * Webserver URL-Parameter: localekey
     */
    public static final String URL_LOCALE_KEY = "langID";

    /**
     * Webserver URL-Parameter: session-key
     */
    public static final String URL_AUTH_KEY = "authID";

    /**
     * Webserver URL-Parameter: connector
     */
    public static final String URL_CONNECTOR_KEY = "connector";

    /**
     * Webserver URL-Parameter: queuename
     */
    public static final String URL_QUEUENAME_KEY = "queuename";

    /**
     * Webserver URL-Parameter: xmlAlias
     */
    public static final String URL_XML_ALIAS_KEY = "xmlAlias";

    /**
     * Webserver URL-Parameter: digest
     */
    public static final String URL_DIGEST_KEY = "digest";

    /**
     * Webserver URL-Parameter: content language
     */
    public static final String URL_LANGUAGE_KEY = "language";

    /**
     * Webserver URL-Parameter: server action key
     */
    public static final String URL_ACTION_KEY = "action";

    /**
     * Webserver URL-Parameter: value for server action key - requests the XML
     */
    public static final String ACTION_GET_INDEXING_TASK_XML = "getXml";

    /**
     * Webserver URL-Parameter: value for server action key - requests the document content
     */
    public static final String ACTION_GET_CONTENT_WITH_INDEXING_TASK_DIGEST = "getContent";

    /**
     * Key for the value that is given to the searchengine as group name
     */
    public static final String GROUP_DOCUMENT_KEY = "CIS_GROUP";

    /**
     * Key for the value that is given to the searchengine as type name
     */
    public static final String TYPE_DOCUMENT_KEY = "CIS_TYPE";

    /**
     * Key for the value that is given to the searchengine as sync id
     */
    public static final String SYNCID_DOCUMENT_KEY = "CIS_SYNCID";

    /**
     * Key for the value that is given to the searchengine as tag info
     */
    public static final String TAGINFO_DOCUMENT_KEY = "CIS_TAGINFO";

    /**
     * Key for the value that is given to the searchengine as created timestamp
     */
    public static final String CREATEDTIMESTAMP_DOCUMENT_KEY = "CIS_CREATED";

    /**
     * Key for the value that is given to the searchengine as modified timestamp
     */
    public static final String MODIFIEDTIMESTAMP_DOCUMENT_KEY = "CIS_MODIFIED";

    /**
     * Key for the value that is given to the searchengine as added (published) timestamp
     */
    public static final String ADDEDTIMESTAMP_DOCUMENT_KEY = "CIS_ADDED";

    /**
     * Key for the timestamp formatter to be used in the searchengine configuration
     */
    public static final String TIMESTAMP_FORMATTER_CONFIG = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Key for the value that the generic searchengine task analyzes
     */
    public static final String ANALYSE_DOCUMENT_KEY = "CIS_ANALYSE";

    /**
     * Key for the value that is given to the searchengine for approval from date constraint
     */
    public static final String DATEFROM_DOCUMENT_KEY = "CIS_DATEFROM";

    /**
     * Key for the value that is given to the searchengine for approval to date constraint
     */
    public static final String DATETO_DOCUMENT_KEY = "CIS_DATETO";

    /**
     * Key for the value that is given to the searchengine for approval constraint
     */
    public static final String CONSTRAINT_DOCUMENT_KEY = "CIS_CONSTRAINT";
    /**
     * Key for the value that is given to the searchengine for hidden approval from date constraint
     */
    public static final String DATEFROM_HIDDEN_DOCUMENT_KEY = "CIS_DATEFROM_HIDDEN";

    /**
     * Key for the value that is given to the searchengine for hidden approval to date constraint
     */
    public static final String DATETO_HIDDEN_DOCUMENT_KEY = "CIS_DATETO_HIDDEN";

    /**
     * Key for the value that is given to the searchengine for hidden approval constraint
     */
    public static final String CONSTRAINT_HIDDEN_DOCUMENT_KEY = "CIS_CONSTRAINT_HIDDEN";

    /**
     * Key for the value that is given to the searchengine as unique id
     */
    public static final String UNIQUEID_DOCUMENT_KEY = "CIS_ID";

    /**
     * Key for the value that is given to the searchengine as collection
     */
    public static final String COLLECTION_DOCUMENT_KEY = "CIS_COLLECTION";

    /**
     * Key for the value that is given to the searchengine as language
     */
    public static final String LANGUAGE_DOCUMENT_KEY = "CIS_LANGUAGE";

    /**
     * Key for the value that is given to the searchengine as project key
     */
    public static final String PROJECT_DOCUMENT_KEY = "CIS_PRJ";

    /**
     * Key for the value that is given to the searchengine as name
     */
    public static final String NAME_DOCUMENT_KEY = "NAME";

    /**
     * Marker for the XML independent parser. This defines that this object (for which the unit DTD is saved) is independent of an
     * object.
     */
    public static final String NOCONSTRAINT_MARKER = "<NO_CONSTRAINT/>";

    /**
     * Marker for the XML independent parser. This defines that this object (for which the unit DTD is saved) is dependent on an
     * object but not hidden by approval rule, which is unknown to the searchengine.
     */
    public static final String DBCONSTRAINT_MARKER = "<DB_CONSTRAINT/>";

    /**
     * Marker for the XML independent parser. This defines the beginning of the constraint information. The object (for which the
     * unit DTD is saved) is constraint by approval information. The searchengine marks it in the XML and hence is able to hide the
     * object for the fulltext search.
     */
    public static final String CONSTRAINT_MARKER_BEGIN = "<CONSTRAINT>";

    /**
     * Marker for the XML independent parser. This defines the end of the constraint information. The object (for which the unit
     * DTD is saved) is constraint by approval information. The searchengine marks it in the XML and hence is able to hide the
     * object for the fulltext search.
     */
    public static final String CONSTRAINT_MARKER_END = "</CONSTRAINT>";

    /**
     * Status that the searchengine constraint handling status is not defined.
     */
    public static final int SE_CONSTRAINTSTATUS_UNKNOWN = -1;

    /**
     * Status that the searchengine constraint handling status is that the unit should not have any approval information (marked by
     * a &lt;NO_CONSTRAINT /&gt; in the DTD).
     */
    public static final int SE_CONSTRAINTSTATUS_NOCONSTRAINT = 0;

    /**
     * Status that the searchengine constraint handling status is that the unit should have approval information (marked by a
     * &lt;[TYPE]_CONSTRAINT&gt; in the DTD).
     */
    public static final int SE_CONSTRAINTSTATUS_OK = 1;

    /**
     * Status that the searchengine constraint handling status is that the unit is only db constraint, that the searchengine unknown
     * approval should be applied..
     */
    public static final int SE_CONSTRAINTSTATUS_DBCONSTRAINT = 2;

    /**
     * Status that the searchengine constraint handling status is that the unit is NOT only db constraint, thus there are other
     * approval rules than db approval applied to the object.
     */
    public static final int SE_CONSTRAINTSTATUS_ILLEGALCONSTRAINT = 3;

    public static final String SE_WEBLET_ALIAS = "xsearchengine";

    /** Default value for external indexes only - ignore external indexes */
    public static final String EXTERNALINDEXESONLY_DEFAULTVALUE = "ignore";

    /** Attribute suffix for externalindexesonly and searchOnlyInternals */
    public static final String INTERNAL_SEARCH_SERVER_CONFIGURATION_ATTR_SUFFIX = "##internal_search_server_configuration##";

    /** Constant that marks to search in all locales */
    public static final String ALL_LOCALES = "allLocales";

    /**
     * System property key naming the constraint policy; SE_CONSTRAINTHANDLING_DEFAULT applies when
     * it is unset.
     */
    public static final String SE_CONSTRAINTHANDLING_SYSPROPPATH = "reddot.searchengine.constraints.validation";

    public static final ConstraintPolicy SE_CONSTRAINTHANDLING_DEFAULT = ConstraintPolicy.INDEX_ONLY;

    /**
     * System property key for background reindexing; its default is the string "true", to be
     * parsed as a boolean by the reader.
     */
    public static final String SE_INDEXER_REINDEXINBACKGROUND_SYSPROPPATH = "reddot.searchengine.reindex.background";
    public static final String SE_INDEXER_REINDEXINBACKGROUND_DEFAULT = "true";

    /** System property that defines the Searchengine task timeout. */
    String SEARCHENGINE_TASK_TIMEOUT = "reddot.searchengine.taskTimeout";

    /** Default task timeout. */
    int SEARCHENGINE_DEFAULT_TASK_TIMEOUT = 30;

    /**
     * Attribute name to list available se repositories.
     */
    public static final String ONS_AVAILABLE_REPOSITORY_NAMES = "AVAILABLE_SE_REPOSITORIES";

    /**
     * Possible value for the search engine option external_only: ignore external indexes.
     */
    public static final String EXTERNAL_ONLY_IGNORE = "ignore";

    /** Error code if the search cannot be executed. */
    public static final String ERRORCODE_CANNOT_EXECUTE_SEARCH = "-5330";
    /**
     * Error codes with a leading minus sign mark failures of the search itself, while the unsigned
     * 531x codes below are warnings about the repository lookup.
     */
    public static final String ERRORCODE_CANNOT_CONTACT_IOLET = "-5510";
    public static final String ERRORCODE_CONNECTOR_NOT_AVAILABLE = "-5530";

    /**
     * Warning codes for a repository that was not found, either alone, with fallback to the
     * default, or with the fallback impossible.
     */
    public static final String ERRORCODE_WARN_REPOSITORY_NOT_FOUND = "5311";
    public static final String ERRORCODE_WARN_REPOSITORY_NOT_FOUND_DO_USE_DEFAULT = "5312";
    public static final String ERRORCODE_WARN_REPOSITORY_NOT_FOUND_CANNOT_USE_DEFAULT = "5313";

    /**
     * Request and session keys shared by the search pages; changing a value breaks any caller that
     * still sends the old name.
     */
    public static final String CONNECTOR_NAME = "connector_name";
    public static final String PARAM_COLLECTION = "param_collection";
    public static final String PARAM_SOURCE = "param_source";
    public static final String PARAM_PROJECT = "project";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_INDEX = "index";
    public static final String PARAM_SINGLEINDEX = "singleIndex";

    /**
     * Session attribute names holding the last analysis result and the index and language it was
     * run for.
     */
    public static final String SESSION_ANALYSIS_RESULT = "analysisResult";
    public static final String SESSION_ANALYSIS_INDEX = "analysisIndex";
    public static final String SESSION_ANALYSIS_LANG = "analysisLang";

    /**
     * How approval constraints are enforced, from trusting the index alone to checking only the
     * database. INDEX_ONLY is the default unless the system property says otherwise.
     */
    enum ConstraintPolicy {
        INDEX_ONLY, INDEX_CONFIRMED, DATABASE_ONLY;
    }

    /**
     * Kinds of search engine back end; the order of the constants affects ordinal() and any
     * persisted ordinals.
     */
    enum EngineType {
        AREXERA, EXTERNAL_FULLTEXT_SEARCHENGINE, EXTENSION_POINT_FULLTEXT_SEARCHENGINE, NO_FULLTEXT_SEARCHENGINE, LIVELINK_XMLSEARCH, TARGET, SEARCHENGINE;
    }
}
