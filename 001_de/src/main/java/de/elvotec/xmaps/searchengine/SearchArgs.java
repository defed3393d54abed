package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.displayitem.CreationCallback;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Container for all search arguments.
 */
@RevisionInfo(revision = "$Revision: 68882 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchArgs implements Serializable, SearchEngineConstants {
    /** serialVersionUID. */
    private static final long serialVersionUID = -2716375252219260415L;

    /** The Constant fulltextsearchLogger. */
    private static final Logger fulltextsearchLogger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    /** The search engine name. */
    private final SearchEngineConstants.EngineType searchEngineName;

    /** The project names with default locales. */
    private String projectNamesWithDefaultLocales;

    /** The simple project names, i.e. w/o default locales. */
    private String projectNamesSimple;

    /** The locale string. */
    private final String localeString;

    /** The query expression. */
    private final String originalQuery;

    /** The translated flag. */
    private final String translated;

    /** The effective query expression. */
    private String effectiveQuery;

    /** The sort by expression. */
    private final String sortedby;

    /** The sort order. */
    private final String sortorder;

    /** The maximum number of hits. */
    private final String maxHits;

    /** The maximum number of documents. */
    private final String maxDocs;

    /** The context mode. */
    // TODO make this final and bark if not one of DynaMentConstants.CONTEXTMODE_ALLOWEDVALUES
    private String contextMode;

    /** The context tags string. */
    private final String contextTagsString;

    /** The include mode string. */
    private final String includeModeString;

    /** The metainfo string. */
    private final String metainfoString;

    /** The link depth. */
    private final String depth;

    /** The highlight flag. */
    private final String doHighlight;

    /** The input date format. */
    private final String dateInputFormat;

    /** The output date format. */
    private DateFormat dateOutputFormat;

    /** The output date format text. */
    private final String dateOutputFormatText;

    /** The string representing the external indexes. Can be used for logging. */
    private final String externalIndexesString;

    /** Map of the external indexes. Key == value == the user data of the external index. */
    private final Map<String, String> externalIndexesMap;

    /** The external indexes only mode. */
    private final String externalIndexesOnly;

    /** An optional facet query parameter. */
    private String facet;

    /** Cached value of the cacheKey. */
    private String cacheKey;

    /** Map of the context tags */
    private final Map<String, String> contextTagsMap;

    /** Map of the include modes. Key == value */
    private final Map<String, String> includeModeMap;

    /**
     * Map of the metainfo elements. Key == value, the guideline is: key = imported value = metainfo variable,i.e. map
     * key must be used by the query
     */
    private final Map<String, String> metainfoMap;

    /** True, if redundant attributes shall be removed. */
    private boolean uniqueNames = true;

    /** Optional parameter to be used with non-hyperlink-targeting searches. */
    private String contentGroup = "";

    /** Target filter */
    private Query targetQuery;

    /** The locale policy. */
    private final String localePolicy;

    /** Redundant attributes of the target. */
    private final List<String> redundantAttributePaths = new ArrayList<String>();

    /** Session. */
    private Session session;

    /** Tag storage project. */
    private String tagStorageProject;

    /** connector. */
    private String connector;

    /** TargetIndex. */
    private TargetIndex targetIndex;

    /** queryTree. */
    private QueryTreeNode queryTree;

    /** additional QueryParams. */
    private Map<String, List<String>> additionalQueryParams = new HashMap<String, List<String>>();

    /** Repository user. */
    private final String repositoryUser;

    /** Optional callback for custom resources. */
    private CreationCallback creationCallback;

    /** Optional argument. If you want to use it write always hashcode/equals too. */
    private Object optionalArgObject;

    /** The IgnoreConstraintsMode states whether request ignore publish date constraint conditions. */
    private DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode = de.elvotec.xmaps.dynament.DynaMentConstants.IgnoreConstraintsMode.NO;

    /** nativeQuery */
    private boolean nativeQuery = false;

    /** customresult */
    private String customresult;

    /** requested page */
    private int pageNo;

    /** nummer of records on a page */
    private int pageSize;

    /** A list of allowed values for field ACS_IN_GROUPS. */
    private String[] groups;

    /**
     * Instantiates a new search args.
     * @param aSearchEngineName
     *            the search engine name
     * @param aProjectNamesWithDefaultLocales
     *            the project names with default locales
     * @param aLocaleString
     *            the locale string
     * @param localePolicy
     *            the locale policy
     * @param aQueryExpression
     *            the query expression
     * @param translated
     *            the translated
     * @param maxHits
     *            the maximum number of hit lists
     * @param maxDocs
     *            the maximum number of searchHits per hit list
     * @param sortedby
     *            the sortedby string
     * @param sortorder
     *            the sortorder string
     * @param contextMode
     *            the context mode
     * @param contextTags
     *            the context tags
     * @param metainfo
     *            the metainfo
     * @param includeMode
     *            the include mode
     * @param facet
     *            the facet query parameter
     * @param depth
     *            the links depth
     * @param doHighlight
     *            the do highlight flag
     * @param inputDateFormat
     *            the input date format
     * @param outputDateFormatText
     *            the output date format text
     * @param externalIndexes
     *            the external indexes
     * @param externalIndexesOnly
     *            the external indexes only
     * @param repositoryUser
     *            the repository user
     */
    public SearchArgs(SearchEngineConstants.EngineType aSearchEngineName, String aProjectNamesWithDefaultLocales, String aLocaleString, String localePolicy, String aQueryExpression,
                    boolean translated, String maxHits, String maxDocs, String sortedby, String sortorder, String contextMode, String contextTags, String metainfo,
                    String includeMode, String facet, String depth, boolean doHighlight, String inputDateFormat, String outputDateFormatText, String externalIndexes,
                    String externalIndexesOnly, String repositoryUser) {
        this.searchEngineName = aSearchEngineName;
        // A null value leaves both project name fields null.
        setProjectNames(aProjectNamesWithDefaultLocales);
        this.localeString = aLocaleString;
        this.localePolicy = localePolicy;

        this.maxHits = maxHits;
        this.maxDocs = maxDocs; // TODO enforce interval algorithm

        this.sortedby = sortedby;
        // A blank sort order is stored as null, which getSortSpec treats as ascending.
        this.sortorder = BasicStringTool.isEmptyString(sortorder) ? null : sortorder.trim();
        // A null context mode becomes "mixed". The metainfo map below is parsed with this value,
        // before it can be overridden with "none".
        this.contextMode = contextMode == null ? "mixed" : contextMode;
        this.metainfoString = metainfo;
        this.repositoryUser = repositoryUser;
        this.contextTagsString = contextTags;
        this.includeModeString = includeMode;
        this.depth = depth;
        // Both flags are stored as "true" or "false" strings; in this form they enter the cache
        // key.
        this.doHighlight = String.valueOf(doHighlight);
        this.originalQuery = aQueryExpression;
        this.translated = String.valueOf(translated);

        this.dateInputFormat = inputDateFormat;
        this.dateOutputFormatText = outputDateFormatText;
        // With no output format text, dateOutputFormat stays null. The locale of the format comes
        // from localeString.
        if (!StringUtils.isEmptyString(this.dateOutputFormatText)) {
            Locale locale = LocaleUtils.toLocale(localeString);
            dateOutputFormat = new SimpleDateFormat(this.dateOutputFormatText, locale);
        }

        this.externalIndexesString = externalIndexes;
        this.externalIndexesMap = StringTool.extractParameterstringIntoMap(externalIndexes, null, "notag");
        this.externalIndexesOnly = externalIndexesOnly;

        this.facet = facet;

        // Parsed before the context-tags check, so metainfo entries get the caller's context mode
        // or "mixed", never the forced "none".
        this.metainfoMap = StringTool.extractParameterstringIntoMap(this.metainfoString, de.elvotec.xmaps.dynament.DynaMentConstants.CONTEXTMODE_ALLOWEDVALUES,
                        this.contextMode);
        // If the context tags mode is not in the includeModeString, the contextMode is none.
        if (!includeMode.contains("context-tags")) {
            this.contextMode = "none";
        }

        // Context tags are parsed with the possibly overridden mode, so they get "none" when the
        // include mode lacks context-tags.
        this.contextTagsMap = StringTool.extractParameterstringIntoMap(this.contextTagsString, de.elvotec.xmaps.dynament.DynaMentConstants.CONTEXTMODE_ALLOWEDVALUES,
                        this.contextMode);
        this.includeModeMap = StringTool.extractParameterstringIntoMap(this.includeModeString, null, "notag");
        // A facet is kept only if the include mode lists "facet".
        if (!includeModeMap.containsKey("facet")) {
            // remove facet parameters
            this.facet = null;
        }

        // This must run after includeModeMap and metainfoMap are built, because it adds entries to
        // both.
        prepareTagsIncludeMode();
    }

    private void prepareTagsIncludeMode() {
        // "tags" implies the metainfo include mode and adds CIS_TAGINFO to the metainfo map, so it
        // appears in getMetainfoAsVector. metainfoString and the cache key are left unchanged.
        if (includeModeMap.containsKey("tags")) {
            if (!includeModeMap.containsKey("metainfo")) {
                includeModeMap.put("metainfo", "metainfo");
            }
            this.metainfoMap.put("CIS_TAGINFO", "mixed");
        }
    }

    /*
     * Sets the project names
     * @param aProjectNamesWithDefaultLocales the project names with default locales
     */
    private void setProjectNames(String aProjectNamesWithDefaultLocales) {
        if (aProjectNamesWithDefaultLocales == null) {
            return;
        }

        this.projectNamesWithDefaultLocales = aProjectNamesWithDefaultLocales;
        // Only a value containing ';' or ',' sets projectNamesSimple; any other value leaves it null.
        // Each tokenizer call switches delimiters, alternating between ',' and ';'.
        if (aProjectNamesWithDefaultLocales.indexOf(';') != -1 || aProjectNamesWithDefaultLocales.indexOf(',') != -1) {
            StringTokenizer st = new StringTokenizer(aProjectNamesWithDefaultLocales, ";,");
            StringBuilder projectNamesSimpleBuff = new StringBuilder();
            while (st.hasMoreTokens()) {
                projectNamesSimpleBuff.append(st.nextToken(","));
                st.nextToken(";");
            }
            this.projectNamesSimple = projectNamesSimpleBuff.toString();
        }
    }

    /**
     * Gets the search engine name.
     * @return the search engine name
     */
    public SearchEngineConstants.EngineType getSearchEngineName() {
        return searchEngineName;
    }

    /**
     * Gets the project names with default locales.
     * @return the project names with default locales
     */
    public String getProjectNamesWithDefaultLocales() {
        return projectNamesWithDefaultLocales;
    }

    /**
     * Gets the simple project names, i.e. the project names w/o default locales.
     * @return the project names
     */
    public String getProjectNames() {
        return projectNamesSimple;
    }

    /**
     * Gets the locale string.
     * @return the locale string
     */
    public String getLocaleString() {
        return localeString;
    }

    /**
     * Gets the query expression.
     * @return the query expression
     */
    public String getOriginalQuery() {
        return originalQuery;
    }

    /**
     * Gets the effective query expression.
     * @return the effective query expression
     */
    public String getEffectiveQuery() {
        return effectiveQuery;
    }

    /**
     * Sets the effective query expression.
     * @param effQuery
     *            the new effective query
     */
    public void setEffectiveQuery(String effQuery) {
        this.effectiveQuery = effQuery;
    }

    /**
     * Gets the sortedby string.
     * @return the sortedby string
     */
    public String getSortedby() {
        return sortedby;
    }

    /**
     * Gets the sort order.
     * @return the sort order
     */
    public String getSortorder() {
        return sortorder;
    }

    /**
     * Gets the maximum number of searchHits per hitlist.
     * @return the maximum number of hit lists
     */
    public String getMaxHits() {
        return maxHits;
    }

    /**
     * Gets the maximum number of hitlists.
     * @return the maximum number of searchHits per hit list
     */
    public String getMaxDocs() {
        return maxDocs;
    }

    /**
     * Gets the date input format.
     * @return the date input format
     */
    public String getDateInputFormat() {
        return dateInputFormat;
    }

    /**
     * Gets the date output format.
     * @return the date output format
     */
    public DateFormat getDateOutputFormat() {
        return dateOutputFormat;
    }

    /**
     * Gets the date output format text.
     * @return the date output format text
     */
    public String getDateOutputFormatText() {
        return dateOutputFormatText;
    }

    /**
     * Gets the context mode.
     * @return the context mode
     */
    public String getContextMode() {
        return contextMode;
    }

    /**
     * Gets the context tags string.
     * @return the context tags string
     */
    public String getContextTagsString() {
        return contextTagsString;
    }

    /**
     * Gets the include mode string.
     * @return the include mode
     */
    public String getIncludeModeString() {
        return includeModeString;
    }

    /**
     * Gets the metainfo string.
     * @return the metainfo string
     */
    public String getMetainfoString() {
        return metainfoString;
    }

    /**
     * Gets the link depth.
     * @return the depth.
     */
    public String getDepth() {
        return depth;
    }

    /**
     * Gets the do highlight flag.
     * @return the do highlight flag
     */
    public String getDoHighlight() {
        return doHighlight;
    }

    /**
     * Gets the translated flag.
     * @return the translated flag
     */
    public String getTranslated() {
        return translated;
    }

    /**
     * Gets the context tags as map.
     * @return the context tags
     */
    public Map<String, String> getContextTagsMap() {
        return contextTagsMap;
    }

    /**
     * Gets the include mode as map.
     * @return the include mode
     */
    public Map<String, String> getIncludeModeMap() {
        return includeModeMap;
    }

    /**
     * Gets the metainfo as map.
     * @return the metainfo
     */
    public Map<String, String> getMetainfoMap() {
        return metainfoMap;
    }

    /**
     * Gets the externalindexes string.
     * @return the externalindexes string
     */
    public String getExternalIndexesString() {
        return externalIndexesString;
    }

    /**
     * Gets the externalindexes as map.
     * @return the externalindexes
     */
    public Map<String, String> getExternalIndexesMap() {
        return externalIndexesMap;
    }

    /**
     * Gets the ExternalIndexesOnly mode flag.
     * @return the externalIndexesOnly flag
     */
    public String getExternalIndexesOnly() {
        return externalIndexesOnly;
    }

    /**
     * Gets the metainfo as a vector.
     * @return the metainfo vector
     */
    public List<String> getMetainfoAsVector() {
        // Returns a copy, so changes to the list do not reach metainfoMap. The order follows the
        // map's key order.
        List<String> metainfoAsVector = new ArrayList<String>();
        metainfoAsVector.addAll(metainfoMap.keySet());
        return metainfoAsVector;
    }

    /**
     * Gets the facet query parameter.
     * @return the facet query parameter, can be null.
     */
    public String getFacet() {
        return facet;
    }

    /**
     * Gets the unique cache key which can be used to cache search results.
     * @return the cache key
     */
    public String getCacheKey() {
        // The key is built once and then cached. Setters called afterwards, such as
        // setEffectiveQuery, setConnector or setPageNo, do not change it until setCacheKey(null)
        // forces a rebuild. Null fields appear as "null". groups, nativeQuery,
        // uniqueNames and queryTree are not part of the key, so arguments that differ only in
        // these share one key.
        if (cacheKey == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(searchEngineName);
            sb.append('/');
            sb.append(projectNamesWithDefaultLocales);
            sb.append('/');
            sb.append(localeString);
            sb.append('/');
            sb.append(localePolicy);
            sb.append('/');
            sb.append(contentGroup);
            sb.append('/');
            // The target index name is prefixed to the query within the same segment, e.g.
            // "idx:query".
            if (targetIndex != null) {
                sb.append(targetIndex.getName()).append(":");
            }
            sb.append(effectiveQuery);
            sb.append('/');
            sb.append(sortedby);
            sb.append('/');
            sb.append(sortorder);
            sb.append('/');
            sb.append(maxHits);
            sb.append('/');
            sb.append(maxDocs);
            sb.append("/ ");
            sb.append(contextMode);
            sb.append('/');
            sb.append(contextTagsString);
            sb.append("/ ");
            sb.append(includeModeString);
            sb.append("/ ");
            sb.append(metainfoString);
            sb.append('/');
            sb.append(depth);
            sb.append('/');
            sb.append(doHighlight);
            sb.append('/');
            sb.append(dateInputFormat);
            sb.append('/');
            sb.append(dateOutputFormatText);
            sb.append('/');
            sb.append(externalIndexesMap);
            sb.append('/');
            sb.append(externalIndexesOnly);
            sb.append('/');
            sb.append(connector);
            sb.append('/');
            sb.append(facet);
            sb.append('/');
            sb.append(tagStorageProject);
            sb.append('/');
            sb.append(ignoreConstraintsMode);
            if (repositoryUser != null) {
                sb.append('/');
                sb.append(repositoryUser);
            }
            sb.append('/');
            sb.append(translated);
            sb.append('/');
            sb.append(customresult);

            // Paging enters the key only when both the page number and the page size are positive.
            if (pageNo > 0 && pageSize > 0) {
                sb.append('/');
                sb.append(pageNo);
                sb.append('/');
                sb.append(pageSize);
            }

            if (additionalQueryParams != null && !additionalQueryParams.isEmpty()) {
                sb.append('/');
                // Copied into a TreeMap so the key does not depend on the iteration order of the
                // caller's map. This requires non-null, mutually comparable keys.
                for (Map.Entry<String, List<String>> additionalQueryParam : new TreeMap<String, List<String>>(additionalQueryParams).entrySet()) {
                    sb.append(additionalQueryParam.getKey()).append(':').append(additionalQueryParam.getValue());
                }
            }

            cacheKey = sb.toString();
        }
        return cacheKey;
    }

    /**
     * Get sortspec from sortby and sortorder
     * @return the sortspec or empty String if sortby was empty
     */
    public String getSortSpec() {
        // Example: sortedby " date " with sortorder "DESC" gives "date desc". A null sort order
        // gives "date asc", and an unknown one is logged and also gives ascending.
        if (BasicStringTool.isEmptyString(sortedby)) {
            return "";
        } else {
            String sortSpec = sortedby.trim();
            if (sortorder != null) {
                if (sortorder.equalsIgnoreCase("asc") || sortorder.equalsIgnoreCase("ascending")) {
                    sortSpec = sortSpec + " asc";
                } else if (sortorder.equalsIgnoreCase("desc") || sortorder.equalsIgnoreCase("descending")) {
                    sortSpec = sortSpec + " desc";
                } else {
                    sortSpec = sortSpec + " asc";
                    fulltextsearchLogger.info("SearchEngineResult: sortorder '{}' is not allowed -> using ascending", new Object[] { sortorder });
                }
            } else {
                sortSpec = sortSpec + " asc";
            }
            return sortSpec;
        }
    }

    /**
     * Gets the uniqueNames parameter.
     * @return true, if redundant attributes shall be removed.
     */
    public boolean getUniqueNames() {
        return uniqueNames;
    }

    /**
     * Sets the unique names.
     * @param uniqueNames
     *            true, if only unique names shall be used.
     */
    public void setUniqueNames(boolean uniqueNames) {
        this.uniqueNames = uniqueNames;
    }

    /**
     * Gets the target index used by some specialized search engines.
     * @return the targetIndex, can be null.
     */
    public TargetIndex getTargetIndex() {
        return targetIndex;
    }

    /**
     * Sets the target index. Not used by some specialized search engines.
     * @param targetIndex
     *            the targetIndex to be set
     */
    public void setTargetIndex(TargetIndex targetIndex) {
        this.targetIndex = targetIndex;
    }

    /**
     * Gets the redundant attributes.
     * @return the redundant attributes
     */
    public List<String> getRedundantAttributePaths() {
        // Returns the live list, so callers add to it directly.
        return redundantAttributePaths;
    }

    /**
     * Gets query for filtering.
     * @return the target query
     */
    public Query getTargetQuery() {
        return targetQuery;
    }

    /**
     * Sets the query for filtering.
     * @param targetQuery
     *            the new target query.
     */
    public void setTargetFilter(Query targetQuery) {
        this.targetQuery = targetQuery;
    }

    /**
     * Gets the content group.
     * @return the contentGroup
     */
    public String getContentGroup() {
        return contentGroup;
    }

    /**
     * Sets the content group.
     * @param contentGroup
     *            the contentGroup to set
     */
    public void setContentGroup(String contentGroup) {
        this.contentGroup = contentGroup;
    }

    /**
     * Overwrites the cacheKey. Must be used carefully.
     * @param cacheKey
     *            the cacheKey to set.
     * 
     */
    public void setCacheKey(String cacheKey) {
        // Overrides the computed key. Passing null makes the next getCacheKey call rebuild it from
        // the current fields.
        this.cacheKey = cacheKey;
    }

    /**
     * Returns the locale policy
     * @return the localePolicy
     */
    public String getLocalePolicy() {
        return localePolicy;
    }

    /**
     * @return the creationCallback
     */
    public CreationCallback getCreationCallback() {
        return creationCallback;
    }

    /**
     * @param creationCallback
     *            the creationCallback to set
     */
    public void setCreationCallback(CreationCallback creationCallback) {
        this.creationCallback = creationCallback;
    }

    /**
     * @return the optionalArgObject
     */
    public Object getOptionalArgObject() {
        return optionalArgObject;
    }

    /**
     * @param optionalArgObject
     *            the optionalArgObject to set
     */
    public void setOptionalArgObject(Object optionalArgObject) {
        this.optionalArgObject = optionalArgObject;
    }

    /**
     * Set session for tag engine.
     * @param session
     *            session
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Get session for tag engine.
     * @return session
     */
    public Session getSession() {
        return session;
    }

    /**
     * Set tag storage project for tag engine.
     * @param tagStorageProject
     *            tag storage project
     */
    public void setTagStorageProject(String tagStorageProject) {
        this.tagStorageProject = tagStorageProject;
    }

    /**
     * Get tag storage project for tag engine.
     * @return tag storage project
     */
    public String getTagStorageProject() {
        return tagStorageProject;
    }

    /**
     * Retrieves the connector field.
     * @return the connector
     */
    public String getConnector() {
        return connector;
    }

    /**
     * Set the connector field.
     * @param connector
     *            the connector to set
     */
    public void setConnector(String connector) {
        this.connector = connector;
    }

    /**
     * Set the queryTree to use.
     * @param queryTree
     *            queryTree
     */
    public void setQueryTree(QueryTreeNode queryTree) {
        this.queryTree = queryTree;
    }

    /**
     * Get the queryTree to use.
     * @return queryTree
     */
    public QueryTreeNode getQueryTree() {
        return queryTree;
    }

    /**
     * Get additional search engine query parameters.
     * @return the additionalQueryParams
     */
    public Map<String, List<String>> getAdditionalQueryParams() {
        return additionalQueryParams;
    }

    /**
     * Set additional search engine query parameters.
     * @param additionalQueryParams
     *            the additionalQueryParams to set
     */
    public void setAdditionalQueryParams(Map<String, List<String>> additionalQueryParams) {
        // A null or empty map is allowed; the cache key then gets no parameter segment.
        this.additionalQueryParams = additionalQueryParams;
    }

    /**
     * Get the repository user.
     * @return repositoryUser the user
     */
    public String getRepositoryUser() {
        return repositoryUser;
    }

    /**
     * @return ignoreConstraintsMode
     */
    public DynaMentConstants.IgnoreConstraintsMode getIgnoreConstraintsMode() {
        return ignoreConstraintsMode;
    }

    /**
     * Sets ignoreConstraintsMode.
     * @param ignoreConstraintsMode
     *            - whether request ignore publish date constraint conditions
     */
    public void setIgnoreConstraintsMode(DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode) {
        this.ignoreConstraintsMode = ignoreConstraintsMode;
    }

    /**
     * Check if query is native or UQL.
     * @return the nativeQuery
     */
    public boolean isNativeQuery() {
        return nativeQuery;
    }

    /**
     * Set query type (native or UQL).
     * @param nativeQuery
     *            the nativeQuery to set
     */
    public void setNativeQuery(boolean nativeQuery) {
        this.nativeQuery = nativeQuery;
    }
    /**
     * The customresult.
     * @return the customresult
     */
    public String getCustomresult() {
        return customresult;
    }

    /**
     * Set customresult xmlname.
     * @param customresult
     *            the customresult to set
     */
    public void setCustomresult(String customresult) {
        this.customresult = customresult;
    }

    /**
     * Gets the page no.
     * @return the pageNo
     */
    public int getPageNo() {
        return pageNo;
    }

    /**
     * Sets the page no.
     * @param pageNo
     *            the pageNo to set
     */
    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * Gets the page size.
     * @return the pageSize
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets the page size.
     * @param pageSize
     *            the pageSize to set
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }

}
