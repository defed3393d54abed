/*
 * Static helpers that prepare content for search indexing and move search data between formats.
 * After config stores the services and settings taken from the service context, insertContentTask
 * queues index tasks for content. processContentList then turns each queued record into one record
 * per locale. Each record carries declared attributes, fixed CIS_ fields, period, constraint, tag
 * and MIME information. Other helpers send full-text queries through a session request, turn
 * result lists to and from a small XML form, read search settings from system properties and the
 * registry, and fire the content index event. All state is static, so config must run before any
 * method that uses the stored services.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.taskqueue.api.ConstraintTranslationDatas;
import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueConfigurationHandler;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueService;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;
import com.weldero.deliveryserver.taskqueue.model.Task;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.searchengine.CommonSearchEngineConstants;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationService;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.locale.CantResolveLocaleException;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.locale.LocalePolicyUtilsDB;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerFactory;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.liveserver.tagging.impl.BasicTagTarget;
import de.elvotec.liveserver.tagging.impl.ContentTagTarget;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.util.SearchEngineFieldHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * class with useful functions
 *
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineUtils {
    /**
     * Shared logger for the full-text search category; every method in this class logs through it.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    /**
     * Root and item tag names shared by the XML writers and readers below; a string is read back
     * correctly only if it was written with the same two names.
     */
    private static final String LISTROOT = "resultList";
    private static final String LISTITEM = "listItem";

    /**
     * Lower-case name endings that keep content out of the task queue. It is null until config
     * runs, and it is filled only there, not by reconfig.
     */
    private static Collection<String>   excludeTails;

    // DB-Services
    private static DBDataStore dataStore;
    /**
     * The data store, task queue service and attribute declaration service are static and assigned
     * only in config; methods that use them fail with a NullPointerException if config has not
     * run.
     */
    private static TaskQueueService taskQueueService;
    private static AttributeDeclarationService attributeDeclarationService;

    /**
     * Supplies the live server alias returned by getLiveserverAlias.
     */
    private static ServerInfo serverInfo;
    private static ParameterHandlerFactory parameterHandlerFactory;
    /**
     * Upper limit for permission constraints, set by internConfig with a default of 50; it stays 0
     * until config or reconfig runs.
     */
    private static int maxPermission;

    /**
     * Private so the class is used only through its static members.
     */
    private SearchEngineUtils() {

    }

    /**
     * Must run once before the other methods, since it fills every static service field and the
     * exclusion list and then the permission limit.
     */
    public static void config(ServiceConfigContext context) {
        // DB-Services:
        dataStore = context.getService(DBDataStore.class);
        taskQueueService = context.getService(TaskQueueService.class);
        attributeDeclarationService = context.getService(AttributeDeclarationService.class);

        serverInfo = context.getService(ServerInfo.class);
        parameterHandlerFactory = DSHelperProvider.get(ParameterHandlerFactory.class);

        
        excludeTails = new ArrayList<String>();
        // The property holds endings split on semicolons and spaces, so "_tmp; .bak" yields the
        // two tails "_tmp" and ".bak"; an empty property leaves the list empty and nothing is
        // excluded.
        String excludeTailText = context.getProperty("reddot.searchengine.excluded.nametails", "");
        StringTokenizer st = new StringTokenizer(excludeTailText, "; ");
        while( st.hasMoreElements() ) {
            String tail = st.nextToken();
            excludeTails.add(tail);
        }

        internConfig(context);
    }

    /**
     * Reads only the permission limit; it is split from config so reconfig can refresh this value
     * without fetching the services again.
     */
    public static void internConfig(ServiceConfiguration context) {
        maxPermission = context.getInt("reddot.content.constraints.permission.max", 50);
    }
    /**
     * Refreshes only maxPermission; the services and the exclusion tails keep the values from the
     * last config call.
     */
    public static void reconfig(ServiceConfiguration context) { internConfig(context); }

    @SuppressWarnings("unused")
    public static void insertContentTask(String aProjectName, StandardContent aContent, SearchEngineTaskAction.Action anAction) {
        // Converts the content to its identity string and hands off to the name-based overload, so
        // both paths queue the same kind of task.
        insertContentTask(aProjectName, BAO.StandardContent().getIdentity(aContent), anAction);
    }

    /**
     * Queues one search engine task for a content name. It returns without queuing when the
     * project has no task queue or when the name ends in an excluded tail.
     */
    public static void insertContentTask(String aProjectName, String aContentName, SearchEngineTaskAction.Action anAction) {

        TaskQueueConfigurationHandler handler = dataStore.get(TaskQueueConfigurationHandler.class);
        TaskQueue taskQueue = handler.getTaskQueue(aProjectName);
        // Projects without a configured queue are skipped silently, so callers get no signal that
        // nothing was queued.
        if( null == taskQueue ) {
            return;
        }

        // Only one leading slash is removed, so "/folder/doc" becomes "folder/doc" and matches the
        // key form used for tasks.
        if( aContentName.startsWith("/") ) {
            aContentName = aContentName.substring(1);
        }

        if (exclude(aContentName))
            return;

        // The record is created for "allLocales", so the later processing step chooses the actual
        // locales through getAppropriateLocales.
        DocumentRecord dr = DocumentRecordUtils.newDocumentRecord( aProjectName, aContentName, LocaleHelper.getInstance().toLocale("allLocales"));

        Task task = taskQueueService.newTask("");
        task.setProject(aProjectName);
        task.setAction(new SearchEngineTaskAction("", anAction, dr));
        // The task key is the content name, or "" when the name counts as empty to isEmptyString.
        if( BasicStringTool.isEmptyString(aContentName) ) {
            task.setKey("");
        } else {
            task.setKey(aContentName);
        }
        taskQueue.add(task);
    }

    /**
     * Lowercases the name and returns true at the first configured tail it ends with. For example,
     * with tail ".bak", "Report.BAK" is excluded. A null name or an empty tail list always gives
     * false.
     */
    private static boolean exclude(String contentName) {

        boolean result = false;

        if (!excludeTails.isEmpty() && contentName != null){
            contentName = StringUtils.toLowerCase(contentName);
            for (String tail: excludeTails) {
                if (contentName.endsWith(tail)){
                    logger.debug("insert SE-Task refused (excludeTails={}{}", excludeTails, contentName);
                    return true;
                }
            }
        }

        return result;
    }

    /*
     *  giving a SearchQuery admissible result: a content list
     *
     */
    public static SearchQueryResult getQueryResultAsList(Session aSession, SearchArgs searchArgs) {

        // Without an effective query and without a connector there is nothing to search, so an
        // empty result is returned and no request is sent.
        if( null == searchArgs.getEffectiveQuery() && BasicStringTool.isEmptyString(searchArgs.getConnector()) ) {
            return new SearchQueryResult();
        }
        logger.trace("Query Fulltext getContentList {}/{}", searchArgs.getProjectNames(), searchArgs.getLocaleString());
        SearchQueryResult searchResult = new  SearchQueryResult();
        // The search itself runs behind a session request to the search engine handler; its
        // response value must be a SearchQueryResult or the cast fails and falls into the catch.
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XSEARCHENGINE, "SearchContentForText", searchArgs);
        try {
            IoletResponse response = aSession.handleRequest(request);
            searchResult = (SearchQueryResult) response.getValue();
        } catch( Exception ex ) {
            ex.printStackTrace(Console.err);
            logger.info("Query Fulltext searchContentForText-IoletCall failed:{}/{}", ex, searchArgs.getProjectNames(), searchArgs.getLocaleString());
            // On any failure the result carries one ErrorRecord with code "-5510" in place of
            // hits. The list comes from Arrays.asList, so it has a fixed size and callers cannot
            // add to it.
            searchResult.setDocumentRecords(Arrays.asList(new DocumentRecord[] { new ErrorRecord("-5510") }));
        }

        return searchResult;
    }

    /**
     * Builds a field name to scope map from the search engine attribute declaration. Entries bound
     * to another project are dropped, and entries with no project apply to every project. If two
     * entries trim to the same field name, the later one wins.
     */
    public static Map<String, String> getAttributeDeclarationEntriesAsMap(String projectId) {
        Map<String, String> result = new HashMap<String, String>();
        AttributeDeclaration seAttrDecl = getAttributeDeclaration();
        for (AttributeDeclarationEntry entry: BAO.AttributeDeclaration().getEntryIterator(seAttrDecl)){

            String entryProjectID = entry.getProjectName();
            if( !BasicStringTool.isEmptyString(entryProjectID) && !entryProjectID.equals(projectId)) {
                // skip not "my project" entries
                continue;
            }

            String fieldname = entry.getStringValue().trim();
            result.put(fieldname, entry.getScope());
        }
        return result;
    }

    /**
     * Builds a fresh declaration that holds only entries whose property name is the search engine
     * rule key and whose value is not empty. Every call also sends a cluster notification, even
     * when the service returns no declaration.
     */
    public static AttributeDeclaration getAttributeDeclaration(){

        AttributeDeclaration attrDecl = (AttributeDeclaration)
        attributeDeclarationService.get(null, AttributeDeclarationConstants.RepresentationType.PLAIN);
        AttributeDeclaration seAttrDecl =
        BAO.AttributeDeclaration().newAttributeDeclaration((String)null);

        /* copy only the interesting attributes*/
        if (attrDecl != null){
            // Copies only matching entries, so an entry with a null property name or an empty
            // value never reaches the search engine declaration.
            for (AttributeDeclarationEntry entry:BAO.AttributeDeclaration().getEntryIterator(attrDecl)) {
                String entryPropertyName = entry.getPropertyName();
                String entryValue = entry.getStringValue();
                if (entryPropertyName != null
                && entryPropertyName.equals(CommonAttributeRulesConstants.RuleType.SEARCHENGINE.getKey())
                && !StringUtils.isEmptyString(entryValue)) {
                    BAO.AttributeDeclaration().addEntry(seAttrDecl, entry);
                }
            }
        }
        ClusterCommunicationUtils.sendStandardNotification("AVAILABLE_SE_REPOSITORIES");
        return seAttrDecl;
    }


    /**
     * Serializes the document records into an XML result list.
     *
     * @param contentList the records to serialize
     * @return the XML string
     */
    public static String contentListToString(List<DocumentRecord> contentList) {

        // Output shape: an XML header, then the root tag, then one item tag per record holding
        // that record's XML form. An empty list gives just the empty root element.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n");

        sb.append("<").append(LISTROOT).append(">\n");
        for (Iterator<DocumentRecord> listIter = contentList.iterator(); listIter.hasNext();) {
            DocumentRecord docRec = listIter.next();
            sb.append("<").append(LISTITEM).append(">\n");
            sb.append(DocumentRecordUtils.toXMLString(docRec));
            sb.append("</").append(LISTITEM).append(">\n");
        }
        sb.append("</").append(LISTROOT).append(">\n");
        return sb.toString();
    }



    /**
     * the demarshalling method
     *
     *
     * @param listXml a string
     * @return a demarshalled List<DocumentRecord>
     */
    @SuppressWarnings("unused")
    public static List<DocumentRecord> contentListFromString(String listXml) {
        // Reads records back from the contentListToString format and stops at the first empty item
        // value or when no further item tag follows.
        List<DocumentRecord> contentList = new ArrayList<DocumentRecord>();
        int listItemIndex = 0;
        StringTool stList = new StringTool(listXml);

        String listItems = stList.getTagValue(LISTROOT, true);
        StringTool stDocRec = new StringTool(listItems);
        String drValue = stDocRec.getTagValue(LISTITEM, true);
        String listitemtag = "<" + LISTITEM + ">";
        for( ; drValue != null && !BasicStringTool.isEmptyString(drValue) ; drValue = stDocRec.getTagValue(LISTITEM, true)) {
            DocumentRecord docRec = DocumentRecordUtils.fromXMLString(drValue);
            contentList.add(docRec);

            // After each record, the next item opening tag is searched from just past the previous
            // position, and a new StringTool is started on the rest of the text so the next
            // getTagValue call reads the following item.
            listItemIndex = listItems.indexOf(listitemtag, listItemIndex+2);
            if (listItemIndex < 0) {
                break;
            }
            stDocRec = new StringTool(listItems.substring(listItemIndex));
        }
        return contentList;
    }


    /**
     * Transforms a Stringvector (usually the retrieved search result)
     * into an XML-String
     */

    public static String resultVectorToString(List<String> resultVector) {

        // Wraps each string in a CDATA section inside an item tag, so markup characters in the
        // items need no escaping.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n");

        sb.append("<").append(LISTROOT).append(">\n");
        Iterator<String> elements = resultVector.iterator();
        while( elements.hasNext() ) {
            String item = elements.next();
            sb.append("<").append(LISTITEM).append("><![CDATA[");
            sb.append(item);
            sb.append("]]></").append(LISTITEM).append(">\n");
        }

        sb.append("</").append(LISTROOT).append(">\n");

        String result = sb.toString();
        return result;
    }

    /**
     * The back to stringvector transform
     *
     * @param resultString a XML-String like from resultVectorToString(Vector)
     *
     * @return a List<String>
     */
    public static List<String> resultVectorFromString(String resultString) {
        List<String> resultVector = new ArrayList<String>();

        int listItemIndex = 0;
        StringTool stList = new StringTool(resultString);
        String listItems = stList.getTagValue(LISTROOT, true);

        StringTool items = new StringTool(listItems);
        String itemValue = items.getTagValue(LISTITEM, true);
        // CDATA-Section beachten!!!
        String listitemtag = "<" + LISTITEM + ">";
        for( ; itemValue != null && !itemValue.isEmpty() ; itemValue = items.getTagValue(LISTITEM, true)) {
            // Strips the CDATA wrapper from each item value: 9 characters for "<![CDATA[" at the
            // start and 3 for "]]>" at the end. A value shorter than 12 characters makes substring
            // throw.
            resultVector.add(itemValue.substring(9,(itemValue.length()-3)));

            // Advances to the next item tag the same way contentListFromString does, restarting
            // the parser on the remaining text.
            listItemIndex = listItems.indexOf(listitemtag, listItemIndex+2);
            if (listItemIndex < 0) {
                break;
            }
            items = new StringTool(listItems.substring(listItemIndex));
        }

        return resultVector;
    }

    /**
     * Delegates to the database locale policy lookup; getAppropriateLocales and
     * getMimeTypeInformation use it to decide whether content is localized.
     */
    static public LocalePolicy getSearchEngineLocalePolicy(String projectID, StandardContent aContent) {
        return LocalePolicyUtilsDB.getSearchEngineLocalePolicy(projectID, aContent);
    }

    public static String getLiveserverAlias() {
        String serverAlias = serverInfo.getServerAlias();
        return serverAlias;
    }

    /**
     * Reads the constraint policy from a system property, using the configured default when it is
     * unset. The value is upper-cased before the enum lookup, so case does not matter. An unknown
     * name falls back to INDEX_ONLY with a warning.
     */
    public static SearchEngineConstants.ConstraintPolicy getConstraintPolicy() {

        SearchEngineConstants.ConstraintPolicy constraintPolicy = SearchEngineConstants.ConstraintPolicy.INDEX_ONLY;
        String sysprop = null;
        try {
            sysprop = SysProp.getProperty("reddot.searchengine.constraints.validation", SearchEngineConstants.SE_CONSTRAINTHANDLING_DEFAULT.name());
            constraintPolicy = SearchEngineConstants.ConstraintPolicy.valueOf(StringUtils.toUpperCase(sysprop));
        } catch(IllegalArgumentException iaex) {
            logger.warn("getConstraintPolicy: cannot interpret constraintPolicy '{}': using {}={}", iaex, sysprop, "reddot.searchengine.constraints.validation", SearchEngineConstants.ConstraintPolicy.INDEX_ONLY);
        }

        return constraintPolicy;
    }

    /**
     * Background reindexing is on unless the property is set to a value that isPositive rejects;
     * the default is "true".
     */
    public static boolean isBackgroundReindexingEnabled() {
        String enabled = SysProp.getProperty("reddot.searchengine.reindex.background", "true");
        return BasicStringTool.isPositive(enabled);
    }

    /**
     * Collects the names of projects whose isIndexingConnectorsDontuse flag is false. The order
     * follows ProjectPropertyUtils.getProjectNames.
     */
    public static List<String> getIndexingProjects() {
        List<String> result = new ArrayList<String>();
        for (String name : ProjectPropertyUtils.getProjectNames()) {
            Project project = ProjectPropertyUtils.getProject(name);
            if (!project.isIndexingConnectorsDontuse()) {
                result.add(name);
            }

        }
        return result;
    }


    /**
     *
     * @param    documentRecord  a docRecord representating a found content id
     *
     *           Memo: The docRecord has on input no locale info (it is a id-only structure).
     *           If a version without localisation is wanted, maybe "allLocales" was in the projectLocales of docRecord.
     *           we try to add the appropriate locales to the docRecord.
     */
    public static List<DocumentRecord> processContent(DocumentRecord documentRecord, Set<CommonSearchEngineConstants.ProcessStatus> statusProcessed, String action, boolean updateMetadataOnlyMode) {
        List<DocumentRecord> resultList = new ArrayList<DocumentRecord>();
        try {
            // A record that is already localized and is either already enriched or being deleted
            // needs no work. It is returned alone and unchanged.
            if ((statusProcessed.contains(CommonSearchEngineConstants.ProcessStatus.ENRICHED) || SearchEngineTaskAction.Action.DELETE.name().equals(action)) &&
                statusProcessed.contains(CommonSearchEngineConstants.ProcessStatus.LOCALIZATION)) {
                    resultList.add(documentRecord);
                    return resultList;
            }

            Map<String, List<AttributeDeclarationEntry>> seAttrDecl = null;
            // The attribute declaration is loaded only when enrichment will run; otherwise
            // seAttrDecl stays null and is not used below.
            if (!statusProcessed.contains(CommonSearchEngineConstants.ProcessStatus.ENRICHED) && !SearchEngineTaskAction.Action.DELETE.name().equals(action)) {
                AttributeDeclaration ioletCallResult = AttributeDeclarationUtils.getAttributeDeclaration(null);
                seAttrDecl = (ioletCallResult != null) ?
                BAO.AttributeDeclaration().getFastAccessRepresentation(ioletCallResult, AttributeDeclarationConstants.RepresentationType.ACCESS_SE) :
                new HashMap<String, List<AttributeDeclarationEntry>>();
            }
			String prjID = documentRecord.getPrjID();

			String cntID = documentRecord.getCntID();

			logger.trace("processContentList action={}  get Content: prj={}/cntID={}", action, prjID, cntID);
			StandardContent content = null;
			// Content is read only for non-delete actions, and only in its final status; for
			// deletes it stays null and the later steps must cope with null content.
			if (!SearchEngineTaskAction.Action.DELETE.name().equals(action)) {
                ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(documentRecord.getPrjID()));
                content = contentController.readContent(null, documentRecord.getCntID(), ContentStatus.FINALONLY);


                // allways store content:
                documentRecord.setStandardContent(content);
			}

			// If a non-delete read finds no content, a message is logged and the method returns an
			// empty list, so that record produces no index entries.
			if (!SearchEngineTaskAction.Action.DELETE.name().equals(action) && content == null) {
				logger.info("processContentList({}) problem:cannot get Content: cntID={}/prjID={}", action, cntID, prjID);
			} else {
				SearchEngineConstants.ConstraintPolicy constraintPolicy = getConstraintPolicy();
				// Under DATABASE_ONLY no constraint or period data goes onto the record. Period
				// data is also skipped in metadata-only mode.
				if (constraintPolicy != SearchEngineConstants.ConstraintPolicy.DATABASE_ONLY) {
				    getConstraintInformationFromContent(documentRecord, content);
				    if (!updateMetadataOnlyMode) {
				        getPeriodInformationFromContent(documentRecord, content);
				    }
				}

				Map<String, DocumentRecord> recordsToEnrich = new HashMap<String, DocumentRecord>();
				// An already localized record is used as is under its own language. Otherwise it
				// is cloned once per locale that getAppropriateLocales returns. For example, a
				// delete of an "allLocales" record with project locales "de" and "en" yields two
				// clones.
				if (statusProcessed.contains(CommonSearchEngineConstants.ProcessStatus.LOCALIZATION)) {
                    recordsToEnrich.put(documentRecord.getLangID(), documentRecord);
                    getMimeTypeInformation(documentRecord, content);
				}
				else {
                    String langID = documentRecord.getLangID();
                    List<String> localesToProcess = getAppropriateLocales(prjID, content, langID);
                    for (String locale : localesToProcess) {
                        DocumentRecord docRecordLocalized = documentRecord.clone();
                        docRecordLocalized.setLangID(locale);
                        getMimeTypeInformation(docRecordLocalized, content);
                        recordsToEnrich.put(locale, docRecordLocalized);
                    }
				}

				// Enrichment needs the content, so it is limited to non-delete actions on records
				// not yet enriched; the other records are returned with only locale and MIME data.
				if (!statusProcessed.contains(CommonSearchEngineConstants.ProcessStatus.ENRICHED) && !SearchEngineTaskAction.Action.DELETE.name().equals(action)) {
                    // The group path is wrapped in slashes, and for projects flagged unique the
                    // slashes become dots, so "news/sports" turns into "/news/sports/" or
                    // ".news.sports.".
                    String grpHierarchy = "/" + content.getContentGroup().getPath() + "/";

                    // if project unique then replace '/' by '.'
                    if (ProjectPropertyUtils.getProjectUniquess(prjID)){
                        grpHierarchy = BasicStringTool.replace(grpHierarchy, "/", ".");
                    }

                    String type = StringUtils.toLowerCase(BAO.StandardContent().getTypeName(content));
                    String versionID = Integer.toString(content.getSyncId());

                    Date createdTimestamp = BAO.StandardContent().getCreationDate(content);
                    Date modifiedTimestamp = BAO.StandardContent().getLastModifiedDate(content);

                    List<DocumentRecord> enrichedRecords = addDeclaredAttributes(seAttrDecl, prjID, recordsToEnrich, content, type, grpHierarchy, versionID, createdTimestamp, modifiedTimestamp, updateMetadataOnlyMode);
                    if (constraintPolicy != SearchEngineConstants.ConstraintPolicy.DATABASE_ONLY && !updateMetadataOnlyMode) {
                        // Constraints are applied after attributes, so the CIS_CONSTRAINT value is
                        // written onto the records that addDeclaredAttributes returns.
                        enrichedRecords = addConstraints(enrichedRecords, content);
                    }
                    resultList.addAll(enrichedRecords);
				}
				else {
				    resultList.addAll(recordsToEnrich.values());
				}
			}
		} catch (Exception ex) {
			// Any exception ends processing of this record, and whatever was already added to
			// resultList is returned, often an empty list.
			logger.info("processContentList({}) problem:{}", ex, action, ex.toString());
		}

		return resultList;
	}

    /**
     * Converts each content constraint that getConstraintInformation can express into an
     * ExprConstraintInfo and appends it to the record's list. Null content or empty constraints
     * leave the list untouched.
     */
    private static void getConstraintInformationFromContent(DocumentRecord docRecord, StandardContent content) {
        if( null != content ) {
            Constraints constraints = content.getConstraints();
            if( constraints != null && ! BAO.Constraints().areEmpty(constraints) ) {
                Iterator<Constraint> iter = BAO.Constraints().iterator(constraints);
                if( iter != null ) {
                    while( iter.hasNext() ) {
                        Constraint constraint = iter.next();
                        ExprConstraintInfo constraintInfo = getConstraintInformation(constraint);
                        if (constraintInfo != null) {
                            docRecord.getConstraintInformations().add(constraintInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the appearance period as millisecond strings. Negative bounds are raised to 0, and a
     * missing period becomes 0 to Long.MAX_VALUE, so such content counts as always visible in
     * range checks.
     */
    private static void getPeriodInformationFromContent(DocumentRecord docRecord, StandardContent content) {
        if( null != content ) {
            Period period = content.getAppearance();
            long from_ms, to_ms;
            if( null != period ) {
                from_ms = Math.max(0, period.getDateFrom());
                to_ms = Math.max(0, period.getDateTo());
            } else {
                from_ms = 0;
                to_ms = Long.MAX_VALUE;
            }

            DocumentRecordUtils.setAttribute(docRecord, "CIS_DATEFROM", Long.toString(from_ms));
            docRecord.getAttributeTypes().put("CIS_DATEFROM", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_DATEFROM"));

            DocumentRecordUtils.setAttribute(docRecord, "CIS_DATETO", Long.toString(to_ms));
            docRecord.getAttributeTypes().put("CIS_DATETO", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_DATETO"));
        }
    }

    /**
     * Turns one constraint into an expression string, or returns null for types and modes that
     * have no expression form here.
     */
    private static ExprConstraintInfo getConstraintInformation(Constraint constraint) {

        ExprConstraintInfo result = null;

        int constraintType = BAO.Constraint().getType(constraint);

        switch (constraintType) {
        case 0 : // ATTRIBUTE_CONSTRAINT:
            AttributeConstraint attrConstraint = AttributeConstraint.class.cast(constraint);
            // Only mode 0 attribute constraints are turned into "attribute operator value". For
            // example, attribute "size", operator name "gt" and value "10" give "size gt 10".
            if( attrConstraint.getMode() == 0 ) {
                StringBuilder expression = new StringBuilder(attrConstraint.getAttribute());
                expression.append(' ');
                expression.append(BAO.AttributeConstraint().getOperatorName(attrConstraint));
                expression.append(' ');
                expression.append(attrConstraint.getStringValue());

                result = new ExprConstraintInfo(expression.toString());
            }
            break;

        case 3 : // EXPRESSION_CONSTRAINT:
            ExpressionConstraint exprConstraint = ExpressionConstraint.class.cast(constraint);
            result = new ExprConstraintInfo(exprConstraint.getExpression());
            break;

        case 4 : // USER_PERMISSION_CONSTRAINT:
            UserPermissionConstraint permissionConstraint = UserPermissionConstraint.class.cast(constraint);
            // Permissions are joined with semicolons into one quoted list, so {"a","b"} becomes
            // user:rde-groups containsany "a;b". A null or empty permission array produces no
            // constraint.
            if( null != permissionConstraint.getPermission() && 0 < permissionConstraint.getPermission().length ) {
                String expression = "user:rde-groups containsany \"" + org.apache.commons.lang.StringUtils.join(permissionConstraint.getPermission(), ";") + "\"" ;
                result = new ExprConstraintInfo(expression);
            }
            break;

        default:
            break;
        }

        return result;
    }

    /**
     * Sets CIS_CONSTRAINT on every record from the constraints of the first record. The list is
     * only needed there because the records come from the same source record. The same list is
     * returned.
     */
    private static List<DocumentRecord> addConstraints(List<DocumentRecord> records, StandardContent content) {
        if (records != null && !records.isEmpty()) {
            DocumentRecord constraintHolder = records.get(0);
            // Content not flagged for search preparation gets the DB_CONSTRAINT marker. Content
            // with no constraints gets NO_CONSTRAINT. Only the remaining case builds a per-locale
            // expression.
            if( content.getPrepareConstraint4Search() ) {
                List<ExprConstraintInfo> constraintList = constraintHolder.getConstraintInformations();
                if( null != constraintList && !constraintList.isEmpty() ) {
                    for (DocumentRecord recordToBeProcessed : records) {
                        String locale = recordToBeProcessed.getLangID();
                        String processedConstraintString = getProcessedConstraintString(content, locale, constraintList);
                        DocumentRecordUtils.setAttribute(recordToBeProcessed, "CIS_CONSTRAINT", processedConstraintString);
                        recordToBeProcessed.getAttributeTypes().put("CIS_CONSTRAINT", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_CONSTRAINT"));
                    }
                } else {
                    for (DocumentRecord recordToBeProcessed : records) {
                        DocumentRecordUtils.setAttribute(recordToBeProcessed, "CIS_CONSTRAINT", "<NO_CONSTRAINT/>");
                        recordToBeProcessed.getAttributeTypes().put("CIS_CONSTRAINT", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_CONSTRAINT"));
                    }
                }
            } else {
                for (DocumentRecord recordToBeProcessed : records) {
                    DocumentRecordUtils.setAttribute(recordToBeProcessed, "CIS_CONSTRAINT", "<DB_CONSTRAINT/>");
                    recordToBeProcessed.getAttributeTypes().put("CIS_CONSTRAINT", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_CONSTRAINT"));
                }
            }
        }
        return records;
    }

    /**
     * Adds declared attribute values per locale, then the fixed CIS_ fields, and returns the
     * records in the map's iteration order. An exception in the declared part is logged and the
     * fixed fields are still added.
     */
    private static List<DocumentRecord> addDeclaredAttributes( Map<String, List<AttributeDeclarationEntry>> seAttrDecl,
                                                               String prjID,
                                                               Map<String, DocumentRecord> recordsToEnrich,
                                                               StandardContent content,
                                                               String type,
                                                               String grpHierarchy,
                                                               String versionID,
                                                               Date createdTimestamp,
                                                               Date modifiedTimestamp,
                                                               boolean updateMetadataOnlyMode) {

        List<DocumentRecord> resultList = new ArrayList<DocumentRecord>();
        try {
            InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas((Session)null));
            if( null == seAttrDecl || seAttrDecl.isEmpty()) { // nothing to do
            } else {
                for (List<AttributeDeclarationEntry> entryList : seAttrDecl.values()) {
                    for (AttributeDeclarationEntry entry : entryList) {
                        String scope = entry.getScope();
                        // In metadata-only mode, entries with the three string scopes are skipped,
                        // so only the other scopes are refreshed.
                        if (updateMetadataOnlyMode && ("string".equals(scope) ||
                        "string_indexed".equals(scope) ||
                        "string_indexed_casesens".equals(scope))) {
                            continue;
                        }
                        String seKey = entry.getStringValue().trim();
                        String prjName = entry.getProjectName();
                        String inlineFunction = entry.getInlineFunction();
                        // An entry applies when it has no project or matches prjID, has a
                        // non-empty key and points to an attribute the content has.
                        if(
                        (StringUtils.isEmptyString(prjName)
                        || prjName.equals(prjID))
                        && !StringUtils.isEmptyString(seKey)
                        && BAO.StandardContent().hasAttribute(content, entry.getPath())) {
                            for( Map.Entry<String, DocumentRecord> recordsEntry : recordsToEnrich.entrySet()) {
                                try {
                                    Locale locale = LocaleUtils.toLocale(recordsEntry.getKey());
                                    String[] values = null;
                                    // The "stringmulti" scope takes every value of the attribute.
                                    // Any other scope takes the values as one string, so a missing
                                    // value leaves the record without that key.
                                    if( "stringmulti".equals(scope)) {
                                        values = StringUtils.copy(BAO.StandardContent().getAttributeValues(content, entry.getPath(), LocaleUtils.toString(locale), LocalePolicy.NONE));
                                    }
                                    else {
                                        String value = BAO.StandardContent().getAttributeValuesAsString(content, entry.getPath(), LocaleUtils.toString(locale), LocalePolicy.NONE);
                                        if (value != null) {
                                            values = new String[] { value };
                                        }
                                    }
                                    if (values != null && values.length > 0) {
                                        // The entry's inline function, if any, is applied to each
                                        // value before storing, and the result replaces the value
                                        // in place.
                                        if (!BasicStringTool.isEmptyString(inlineFunction)) {
                                            for (int i = 0; i < values.length; i++) {
                                                values[i] = inlineFunctionParser.handleFunctions(values[i], inlineFunction);
                                            }
                                        }
                                        DocumentRecord documentRecord = recordsEntry.getValue();
                                        DocumentRecordUtils.addAttribute(documentRecord, seKey, values);
                                        // The attribute type map gets the entry's scope, so the
                                        // index knows how to handle that key.
                                        documentRecord.getAttributeTypes().put(seKey, scope);
                                    }
                                }
                                catch (CantResolveLocaleException resLocEx) {
                                    // A locale that cannot be resolved skips only that record for
                                    // this entry; the other locales are still filled.
                                    logger.trace("VerityTaskQueueProcessor.addDeclaredAttributes.", resLocEx);
                                }
                            }
                        }
                    }
                }
            }
        } catch( Exception nex ) {
            logger.info("addDeclaredAttributes failed problem: {}", nex, nex.toString());
        }

        // hardwired fields:
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        TaggingService taggingService = TaggingServiceFactory.getTaggingService();
        for (DocumentRecord documentRecord : recordsToEnrich.values()) {
            // Type and group are left out in metadata-only mode; sync id, dates, analysis data and
            // tags are always written.
            if (!updateMetadataOnlyMode) {
                DocumentRecordUtils.setAttribute(documentRecord, "CIS_TYPE", type);
                documentRecord.getAttributeTypes().put("CIS_TYPE", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_TYPE"));
                DocumentRecordUtils.setAttribute(documentRecord, "CIS_GROUP", grpHierarchy);
                documentRecord.getAttributeTypes().put("CIS_GROUP", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_GROUP"));
            }

            DocumentRecordUtils.setAttribute(documentRecord, "CIS_SYNCID", versionID);
            documentRecord.getAttributeTypes().put("CIS_SYNCID", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_SYNCID"));
            DocumentRecordUtils.setAttribute(documentRecord, "CIS_CREATED", df.format(createdTimestamp));
            documentRecord.getAttributeTypes().put("CIS_CREATED", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_CREATED"));

            DocumentRecordUtils.setAttribute(documentRecord, "CIS_MODIFIED", df.format(modifiedTimestamp));
            documentRecord.getAttributeTypes().put("CIS_MODIFIED", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_MODIFIED"));
            DocumentRecordUtils.setAttribute(documentRecord, "CIS_ADDED", df.format(new Date()));
            documentRecord.getAttributeTypes().put("CIS_ADDED", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_ADDED"));

            // When the content has no search index value yet, beforePersist is called on it before
            // getSeindex is read for CIS_ANALYSE.
            if (content.getSeindex() == null) {
                BAO.StandardContent().beforePersist(content);
            }
            DocumentRecordUtils.setAttribute(documentRecord, "CIS_ANALYSE", content.getSeindex());
            documentRecord.getAttributeTypes().put("CIS_ANALYSE", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_ANALYSE"));
            // getting tags

            BasicTagTarget target = new ContentTagTarget(documentRecord.getPrjID(),documentRecord.getCntID(),LocaleUtils.newLocale(documentRecord.getLangID()));

            // The registry names, per project, which project stores tags; the ids of tags assigned
            // to this content and locale are looked up there.
            String tagStorageProject = RegistryUtils.getValue("reddot.xmaps.projects." + documentRecord.getPrjID() + "." + "searchEngineTagStorageProject");
            String tagIDs = taggingService.getIdsOfAssignedTags(target, tagStorageProject);


            // A null tag result is stored as "" so every record carries a CIS_TAGINFO field.
            if (null == tagIDs) {

                tagIDs = "";
            }



           DocumentRecordUtils.setAttribute(documentRecord, "CIS_TAGINFO", tagIDs);
           documentRecord.getAttributeTypes().put("CIS_TAGINFO", SearchEngineFieldHelper.getTypeStrOfPredefinedField("CIS_TAGINFO"));

           resultList.add(documentRecord);
        }

        return resultList;
    }

    /**
     * Builds "<CONSTRAINT>( e1 ) AND ( e2 )</CONSTRAINT>" from the expressions after inline
     * replacement for the given locale. If any expression is null or fails replacement, the whole
     * result is "<DB_CONSTRAINT/>".
     */
    private static String getProcessedConstraintString( StandardContent content, String locale, List<ExprConstraintInfo> constraintList ) {

        String result = null;

        StringBuilder resultConstraint = new StringBuilder("<CONSTRAINT>");
        for( Iterator<ExprConstraintInfo> constraintIter = constraintList.iterator();
        constraintIter.hasNext();
        ) {
            ExprConstraintInfo constraintInfo = constraintIter.next();
            String expression = constraintInfo.getExpression();
            if( null == expression ) {
                result = "<DB_CONSTRAINT/>";
                break; // for loop
            }

            LocalePolicy localePolicy = LocalePolicy.NONE;
            // A new parameter handler and parser are made for each expression. The handler works
            // on this content and locale with no locale fallback, so inline values resolve for
            // exactly this locale.
            ParameterHandler contentHandler = parameterHandlerFactory.newLocalePolicyContentParameterHandler( null,
            content.getDbIdent().getProjectId(),
            BAO.StandardContent().getIdentity(content),
            localePolicy,
            LocaleUtils.toLocale(locale),
            false);
            ConstraintTranslationDatas datas = new ConstraintTranslationDatas( contentHandler );
            InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(datas);

            // replace expression by inline functions:
            String replacedExpression = inlineFunctionParser.replaceInlineExpression(expression);
            // One failed replacement makes the whole string the DB_CONSTRAINT marker, which hands
            // checking of this content back to the database side.
            if( ! datas.replacementOk() ) {
                result = "<DB_CONSTRAINT/>";
                break; // for loop
            }
            resultConstraint.append("( ").append(replacedExpression).append(" )");
            // AND is added only between entries, so a single constraint "a" gives "<CONSTRAINT>( a
            // )</CONSTRAINT>", assuming replacement leaves it unchanged.
            if( constraintIter.hasNext() ) {
                resultConstraint.append(" AND ");
            }
        }

        resultConstraint.append("</CONSTRAINT>");

        return (null != result) ? result : resultConstraint.toString();
    }

    /**
     * Returns locale strings to index. Null content is treated as not localized with "allLocales".
     * Policies ANY and DEFAULT use project locales or the given locale. Other policies keep only
     * locales in which the content has a value.
     */
    public static List<String> getAppropriateLocales( String projectID, StandardContent aContent, String localeDescription) {
        List<String> localesToProcess = new ArrayList<String>();
        LocalePolicy mode = null;
        if (aContent == null) {
            mode = LocalePolicy.ANY;
            localeDescription = "allLocales";
        }
        else {
            mode = getSearchEngineLocalePolicy(projectID, aContent);
        }
        // No localisation or deflocale:
        if( LocalePolicy.ANY == mode || LocalePolicy.DEFAULT == mode ) {
            if( "allLocales".equalsIgnoreCase(localeDescription) ) {
                // Project locales come from the registry; when none are configured the list stays
                // empty and the record produces no localized copies.
                String[] projectLocales = RegistryUtils.getValues("reddot.xmaps.projects." + projectID + "." + "locales");
                if( !BasicStringTool.isStringArrayEmpty(projectLocales) ) {
                    localesToProcess.addAll(Arrays.asList(projectLocales));
                } else {
                    logger.info("get appropriate locales no projectLocales available");
                }

            } else {
                Locale locale = LocaleUtils.toLocale(localeDescription);
                localesToProcess.add(LocaleUtils.toString(locale));
            }
        } else { // localize:
            ContentLocalizedValueSet lvs = BAO.StandardContent().getData(aContent);
            if( "allLocales".equalsIgnoreCase(localeDescription) ) {
                for( Iterator<String> iter = BAO.ContentLocalizedValueSet().getLocaleKeys(lvs).iterator();
                iter.hasNext();
                ) {
                    Locale locale = LocaleUtils.toLocale(iter.next());
                    if( BAO.ContentLocalizedValueSet().hasValue(lvs, locale) ) {
                        localesToProcess.add(LocaleUtils.toString(locale));
                    }
                }
            } else {
                // For localized content a single requested locale is kept only if the content has
                // a value there, so asking for "de" on content with only "en" returns an empty
                // list.
                Locale locale = LocaleUtils.toLocale(localeDescription);
                if( BAO.ContentLocalizedValueSet().hasValue(lvs, locale) ) {
                    localesToProcess.add(LocaleUtils.toString(locale));
                }
            }
        }
        return localesToProcess;
    }

    /**
     * Sets the blob size and MIME type that go with the record. The defaults of -1 and
     * octet-stream stay when content is null. Missing content data gives size 0 with the default
     * MIME type.
     */
    private static void getMimeTypeInformation(DocumentRecord docRecord, StandardContent content) {
        docRecord.setBlobSize( -1 );
        docRecord.setMimeType("application/octet-stream");
        if( null != content ) {

            // setting the size of the documentrecord to be transmitted
            String language = docRecord.getLangID();
            LocalePolicy policy = getSearchEngineLocalePolicy(docRecord.getPrjID(), content);
            Locale locale = LocaleUtils.newLocale(language);

            ContentData cntData = BAO.StandardContent().getNoEx(content, locale, policy);
            if( null == cntData ) {
                docRecord.setBlobSize(0);
            } else {
                BLOB b = cntData.getBlob();
                docRecord.setBlobSize(BAO.BLOB().getSize(b));

                // Type 2 takes its MIME type from the blob, types 0 and 1 get text/xml, type 7
                // gets text/html, and all other types get text/plain.
                if( 2 == content.getType() ) {
                    docRecord.setMimeType(BAO.BLOB().getMimeType(b));
                } else if( 0 == content.getType() || 1 == content.getType() ) {
                    docRecord.setMimeType("text/xml");
                } else if( 7 == content.getType() ) {
                    docRecord.setMimeType("text/html");
                } else {
                    docRecord.setMimeType("text/plain");
                }
            }
        }
    }

    /**
     * Concatenates processContent results in input order; one input record may yield several
     * locale records or none.
     */
    public static List<DocumentRecord> processContentList(List<DocumentRecord> documentRecords, Set<CommonSearchEngineConstants.ProcessStatus> statusProcessed, String action, boolean updateMetadataOnlyMode) {
        List<DocumentRecord> result = new ArrayList<DocumentRecord>();
        for (DocumentRecord documentRecord: documentRecords) {
            result.addAll(processContent(documentRecord, statusProcessed, action,updateMetadataOnlyMode));
        }
        return result;
    }

    /**
     * Marks a task for removal from its queue.
     */
    public static void setTaskStatusCheckSuccess(Task task) {
        task.setStatus(Status.REMOVE);
    }
    /**
     * Returns one connector name per task queue configuration, in the handler's order, keeping
     * duplicates.
     */
    public static List<String> getConnectorsNameList() {
        List<String> result = new ArrayList<String>();

        TaskQueueConfigurationHandler handler = dataStore.get(TaskQueueConfigurationHandler.class);
        for (TaskQueueConfiguration taskQueueConfiguration : handler.getTaskQueueConfigurations()) {
            result.add(taskQueueConfiguration.getConnectorName());
        }
        return result;
    }

    /**
     * Only types 7, 0 and 1 pass through the index event; other types return the given data
     * unchanged. For the event types the result is the event's TextData value, or null if the
     * event reported errors.
     */
    public static ContentData fireOnContentIndexEvent(Session session, String projectId, StandardContent content, ContentData contentData) {
            ContentData result = null;
            String mimeType = getMimeType(content,contentData);
            short contentTypeCIS = content.getType();
            if (contentTypeCIS == 7 || contentTypeCIS == 0 || contentTypeCIS == 1) {
                EventContext eventCtx = fireOnContentIndexEvent(session, projectId, content, contentData,contentTypeCIS, mimeType);
                if (eventCtx != null) {
                    result = (TextData)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData");
                }
            }
            else {
                result = contentData;
            }
            return result;
        }

        /**
         * Derives the MIME type from the content type, matching getMimeTypeInformation for types
         * 0, 1, 2 and 7. Other types stay "unknown", as does type 2 when reading the blob throws.
         */
        public static String getMimeType(StandardContent content, ContentData cntData) {
            String mimeType = "unknown";
            short CIS_Type = content.getType();
            if (CIS_Type == 1 || CIS_Type == 0) {
                mimeType = "text/xml";
            } else if (CIS_Type == 7) {
                mimeType = "text/html";
            } else if (CIS_Type == 2) {
                try {
                    BLOB blob = (BLOB)cntData.get();
                    mimeType = BAO.BLOB().getMimeType(blob);
                } catch (Exception unrecognized) {
                    logger.info("", unrecognized);
                }
            }
            return mimeType;
        }

        /**
         * Stores the data, project id, content type name and MIME type in the content's own event
         * context before firing. The context is returned only when no event action reported an
         * error; otherwise the result is null.
         */
        public static EventContext fireOnContentIndexEvent(Session aSession, String prjID, StandardContent content, ContentData cntData, short contentTypeCIS, String mimeType) {
            EventContext eventCtx = content.getEventContext();

            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData", cntData);
            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", prjID);
            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentType", ContentUtilities.getContentTypeName(contentTypeCIS));
            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentMimeType", mimeType);

            eventCtx = FireEventUtils.fireEvent(aSession, "de.elvotec.idea.bb.event.OnContentIndexEvent", eventCtx);
            EventContext resultCtx = null;
            if( !eventCtx.hasEventActionErrorMessages()) {
                resultCtx = eventCtx;
            }
            return resultCtx;
        }

        /**
         * Returns the permission limit loaded by config or reconfig; it is 0 before either has
         * run.
         */
        public static int getMaxPermission() {
            return maxPermission;
        }
}
