/*
 * Builds a metadata report for the contents of one project, chosen by the mode attribute: "list"
 * prints content attributes as CSV or XML through an AttributeReporter, and "list-versions"
 * returns a rde-rd:versions element with one entry per content version. doProcess dispatches on
 * the mode, while doPreProcess must first succeed in resolving the project parameter. Both modes
 * share the same chunking rule: chunk and chunksize select a 1-based page of results, and the
 * whole iterator is still walked so the total count can be added as chunk info.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.common.content.CoaContentVersion;
import de.elvotec.api.common.content.CoaContentVersionController;
import de.elvotec.api.common.version.CoaVersionPage;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.reporter.AttributeReporter;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Das <code>XmlMetaDataDynaMent</code> listet Content-Metadaten als CSV/XML
 * (mode "list") oder die Versionen eines Contents (mode "list-versions").
 */
@RevisionInfo(revision = "$Revision: 66723 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlMetaDataDynaMent extends XmlDynaMent {
    /** logLogger */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** Default caching time. */
    public static final int CACHINGTIME_DEFAULT = 0;
    /** Element name of this DynaMent. */
    public static final String DM_METADATA = "rde-dm:metadata";

    /** Tag for the root element of the csv/xml output. */
    public static final String DEFAULT_TAG = "rde-idea:content";

    /** Attribute name for the content status. */
    public static final String ATTR_STATUS = "status";
    /** Status value for final content. */
    public static final String STATUS_FINAL = "final";
    /** Status value for draft content. */
    public static final String STATUS_DRAFT = "draft";
    /** Mode listing the metadata. */
    public static final String MODE_LIST = "list";
    /** Mode listing the versions of a content. */
    public static final String MODE_LISTVERSIONS = "list-versions";
    /** dmPrivateAttributes */
    public static final String[][] dmPrivateAttributes = {
            /*
             * {<attribute name>, <condition>, <runtime>, <type>, <default value>}
             */
            {"mode", "no", "yes", "", MODE_LIST},
            {"item-tag", "no", "yes", "", "rde-idea:content-item"},
            {"content", "no", "yes", "", ""},    // contentname
            {"status", "no", "yes", "", STATUS_FINAL},    // content status
            {"buffersize", "no", "yes", "", "32"},  // groesse in kb
            {"path", "no", "yes", "", ""},        // path
            {"delim", "no", "yes", "", ";"},    // delim
            {"resulttype", "no", "yes", "", "csv"},    // result type
            {"filename", "no", "yes", "", ""},    // filename
            {"locale", "no", "yes", "", ""},      // locale
            {"depth", "no", "yes", "", "10"},    // depth
            {"chunksize", "no", "yes", "", "0"},    // chunksize
            {"chunk", "no", "yes", "", "0"},        // chunk
            {"sortorder", "no", "yes", "", "asc"}
        };


    /**
     * {@inheritDoc}
     *
     * @see de.elvotec.xmaps.dynament.XmlDynaMent#getType()
     */
    @Override
    public DynaMentConstants.DynamentType getType() {
        // The METADATA type is also passed to noteComplexity in doProcess, together with the mode.
        return DynaMentConstants.DynamentType.METADATA;
    }

    /**
     * Creates a new <code>XmlMetaDataDynaMent</code> instance.
     *
     */
    public XmlMetaDataDynaMent() {
        // append private Attributes
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    /**
     * {@inheritDoc}
     *
     * @see de.elvotec.xmaps.dynament.XmlDynaMent#doProcess(de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext)
     */
    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        Element result = null;

        // An absent mode falls back to "list", which is also the declared default in
        // dmPrivateAttributes.
        String mode = getProcessedAttribute(context, "mode", MODE_LIST);

        XmlDynamentHelper.noteComplexity(getType(), mode, 1);

        if (MODE_LIST.equals(mode)) {
            result = processModeDefault(context);
        }
        else if (MODE_LISTVERSIONS.equals(mode)) {
            result = processModeListVersions(context);
        }
        else {
            // Any other mode value only records error -314, so the method returns null.
            XmlDynamentHelper.reportError(this, context, -314);
        }

        return result;
    }

    /**
     * Liste der Metadaten.
     *
     * @param context Die <code>DynaMentProcessingContext</code> Instanz.
     * @return das Ergebnis-Element
     */
    private Element processModeDefault(XmlDynaMentProcessingContext context) {
        // Stays null only if nothing below assigns it; both the normal path and the outer catch
        // replace it.
        Element result = null;

        // The default caching time is 0; the helper is given the label used for this DynaMent.
        XmlDynamentHelper.handleAttributeCachingtime(this, context,
                                                     "MetaData-DynaMent",
                                                     CACHINGTIME_DEFAULT);


        // The -1 values are placeholders; the try below always overwrites them, either from the
        // attributes or from the declared defaults.
        int chunkno = -1;
        int chunksize = -1;
        // Counts every content seen while chunking, including skipped and trailing ones, so it
        // ends as the total number of hits.
        int counter = 0;
        boolean withChunking = false;

        try {
            chunkno = Integer.parseInt(getProcessedAttribute(context, "chunk",
                                                             null));
            chunksize = Integer.parseInt(getProcessedAttribute(context,
                                                               "chunksize",
                                                               null));
            // Chunking is on only when both values are positive; the default "0" for each keeps it
            // off.
            withChunking = (chunksize > 0) && (chunkno > 0);
        }
        catch (NumberFormatException e) {
            // If either number cannot be parsed, the defaults from column 4 of the attribute table
            // ("0" and "0") are used, and withChunking stays false.
            e.printStackTrace(Console.ignore);
            // fall back to the default values.
            chunkno = Integer.parseInt(XmlDynamentHelper.getAttributeInfo(this,
                                                                          "chunk",
                                                                          4));
            chunksize = Integer.parseInt(XmlDynamentHelper.getAttributeInfo(this,
                                                                            "chunksize",
                                                                            4));
        }

        try {
            String projectId = context.getDynamentElement().getAttribute("project");
            int depth = StringTool.toInt(getProcessedAttribute(context, "depth", null));
            String path = getProcessedAttribute(context, "path", null);
            String contentId = getProcessedAttribute(context, "content", null);
            // An empty content attribute means no single content was requested, so no id filter is
            // built below.
            if (contentId.length() == 0) {
                contentId = null;
            }
            // Only the exact value "final" selects final contents; "draft" or any other value
            // selects draft contents.
            boolean onlyFinal = ("final".equals(getProcessedAttribute(context,
                                                                      "status",
                                                                      null)));
            String delim = getProcessedAttribute(context, "delim", null);
            // The buffer size is given in kilobytes; the default "32" gives a limit of 32768
            // characters for the unchunked loop.
            int maxBuffer = StringTool.toInt(getProcessedAttribute(context, "buffersize", null)) * 1024;
            String resultType = getProcessedAttribute(context, "resulttype", null);

            String fileName = getProcessedAttribute(context, "filename", null);
            String itemTag = getProcessedAttribute(context, "item-tag", "rde-idea:content-item");
            Locale locale = LocaleUtils.toLocale(getProcessedAttribute(context, "locale", null),
                                                 context.getLocale());
            // The encoding attribute is read only when output goes to a file; otherwise the
            // default encoding is passed to the reporter.
            String encoding = EncodingHelper.getDefaultEncoding();
            // only get encoding if required
            if ((fileName != null) && (fileName.length() > 0)) {
                encoding = getProcessedAttribute(context, "encoding", encoding);
            }

            // The last argument is true only for the "csv" result type.
            List initialAttributeList = AttributeReporter.createContentAttributePathList(context,
                                                         context.getDynamentElement(),
                                                         depth,
                                                         path,
                                                         onlyFinal,
                                                         projectId,
                                                         "csv".equals(resultType));

            AttributeReporter reporter = new AttributeReporter(getDocument(context),
                                       1,
                                       DEFAULT_TAG,
                                       initialAttributeList,
                                       path,
                                       depth,
                                       resultType,
                                       delim,
                                       itemTag,
                                       fileName,
                                       XmlDynamentHelper.reportAttributes(this,
                                                                          context),
                                       encoding);
            StandardContent content;

            // The project id is read straight from the element attribute, and doPreProcess has
            // already checked the project parameter.
            DBIdent dbIdent = DBIdent.getProject(projectId);

            ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
            Filter filter = null;
            // The id filter is created only for an explicit content; it is combined with the
            // status filter inside the transaction.
            if (contentId != null) {
                filter = FilterImpl.eq(10, contentId);
            }

            // Both resources are closed when the block ends, even on an exception, so the
            // transaction and the timing entry are always finished.
            try (TransactionHandler transactionHandler = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                 ResponseTimeTransaction responseTimeTransaction = ResponseTimer.beginTransaction(
                      "XmlMetaDataDynaMent.processModeDefault",
                      "select content for metaData")) {
            // The transaction is started before any read; list and readContent below run in it.
            transactionHandler.beginIfFirst();
            filter = FilterImpl.and(filter, ContentManager.getContentStatusFilter(onlyFinal ? ContentStatus.FINALONLY
                                                                                            : ContentStatus.DRAFTONLY));
            Page<ContentIdentity> page = contentManager.list(dbIdent, transactionHandler, filter, -1, null);
            Iterator<ContentIdentity> iter = page.iterator();
            // When the query finds no content, the code moves on to the cache lookup below, but
            // only if a content id was given.
            if (iter.hasNext()) {
                if (!withChunking) {
                    // Without chunking, printing stops once the reporter's buffer reaches
                    // maxBuffer, so large projects are cut off instead of printed in full.
                    while (iter.hasNext() && reporter.getBufferSize() < maxBuffer) {
                        ContentIdentity contentIdentity = iter.next();
                        content = contentManager.readContent(transactionHandler, contentIdentity, null);
                        reporter.print(context.getIoletSession(), projectId, content, locale);
                    }
                }
                else {
                    // Example: chunk 3 with chunksize 10 skips the first 20 entries, prints
                    // entries 20 to 29 with counter as their index, and then counts the rest.
                    int chunkToDisplay = (chunkno - 1) * chunksize;
                    for (; counter < chunkToDisplay && iter.hasNext(); counter++) iter.next(); // NOSONAR
                    int endOfChunk = chunkToDisplay + chunksize;
                    for (; counter < endOfChunk && iter.hasNext(); counter++) {
                        ContentIdentity contentIdentity = iter.next();
                        content = contentManager.readContent(transactionHandler, contentIdentity, null);
                        reporter.print(context.getIoletSession(), projectId, content, locale, counter);
                    }
                    // The remaining entries are only counted, never read, so that counter becomes
                    // the total that getChunkinfo needs.
                    while (iter.hasNext()) { iter.next(); counter++; } // NOSONAR
                }

            }
            else if (contentId != null) {
                // not in the database: try the cached content
                String key = ObjectNamingKeyUtils.getContentBaseKey(contentId, projectId);
                // The cache key depends on the status: final contents are looked up under
                // "xmaps.content", draft contents under "xmaps.draft".
                if (onlyFinal) {
                    key = ObjectNamingKeyUtils.getStructuredKey("xmaps.content", key);
                }
                else {
                    key = ObjectNamingKeyUtils.getStructuredKey("xmaps.draft", key);
                }
                CacheEntry<?> cacheEntry = CacheUtils.lookup(key, context.getBaseSession());
                if (cacheEntry != null) {
                    Object resultContent = cacheEntry.getValue();
                    // Only a StandardContent value is printed; a missing entry or a value of
                    // another type leaves the report empty.
                    if (resultContent instanceof StandardContent) {
                        if (withChunking)
                          { reporter.print(context.getIoletSession(), projectId, (StandardContent)resultContent, locale, counter); }
                        else
                          { reporter.print(context.getIoletSession(), projectId, (StandardContent)resultContent, locale); }
                    }
                }
            }
        }
        catch (Exception e) {
            // A failure while reading is logged, reported, and also printed into the report
            // itself; the report is then still closed and turned into an element.
            logLogger.info("", e);
            XmlDynamentHelper.reportError(this, context, e, "");
            reporter.print(e);
        }
        // close runs before toElement so the element holds the completed output.
        reporter.close();

        result = reporter.toElement();

        // The DynaMent's own attributes are copied onto the report element.
        XmlDynamentHelper.copyAttributes(context.getDynamentElement(), result);

        if (withChunking) {
            // Uses the counter total, so the chunk info reflects all matching contents, not just
            // the printed ones.
            int[] chunkinfo = XmlDynamentHelper.getChunkinfo(chunkno, chunksize, counter);
            XmlDynamentHelper.addChunkInfo(result, chunkinfo);
        }
        } catch (Exception e) {
                // Reached when setup or finishing fails, for example during reporter creation or
                // toElement; the result becomes a namespaced text element holding the exception
                // message.
                logLogger.info("", e);
                XmlDynamentHelper.reportError(this, context, e, "");
                result = DOMHelper.createElementWithTextNodeNS(getDocument(context),
                    "http://www.vendor.example/rde/ns/idea",
                    DEFAULT_TAG,
                    "MetaDataDynament: An Exception was thrown. Cannot finished the report. " + e.getMessage());
            }
        return result;
    }

    /**
     * Prueft und liest den Parameter.
     * {@inheritDoc}
     *
     * @see de.elvotec.xmaps.dynament.XmlDynaMent#doPreProcess(de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext)
     */
    @Override
    public boolean doPreProcess(XmlDynaMentProcessingContext context) {
        // The project check runs only when the base preprocessing succeeded.
        boolean result = super.doPreProcess(context);

        if (result) {
            String projectId = XmlDynamentHelper.handleProjectParameter(this, context);
            // A null project id makes preprocessing fail, which covers both processing modes.
            if (projectId == null) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Creates the version list.
     *
     * @param context the <code>DynaMentProcessingContext</code> instance
     * @return the version list
     */
    private Element processModeListVersions(XmlDynaMentProcessingContext context) {
        Element result = null;

        String projectId = context.getDynamentElement().getAttribute("project");

        String contentId = getProcessedAttribute(context, "content", null);

        // A content id is required in this mode: without it, error -302 is reported and null is
        // returned.
        if (BasicStringTool.isEmptyString(contentId)) {
            XmlDynamentHelper.reportError(this, context, -302,
                                          "Error", "Missing parameter:content");
            return result;
        }

        int chunkno = -1;
        int chunksize = -1;
        boolean withChunking = false;

        try {
            chunkno = Integer.parseInt(getProcessedAttribute(context, "chunk",
                                                             null));
            chunksize = Integer.parseInt(getProcessedAttribute(context,
                                                               "chunksize",
                                                               null));
            withChunking = (chunksize > 0) && (chunkno > 0);
        }
        catch (NumberFormatException e) {
            // Unlike "list" mode, a parse failure loads no defaults; withChunking simply stays
            // false and every version is listed.
            e.printStackTrace(Console.ignore);
        }

        try {
            Iterator versionInfos = getVersionInfoIterator(context, projectId, contentId);

            // An empty version list results in error -8505 and a null result.
            if (versionInfos.hasNext()) {
                Document document = getDocument(context);
                result = document.createElementNS("http://www.vendor.example/2000/rde/rd", "rde-rd:versions");
                result.setAttribute("content", contentId);
                result.setAttribute("project", projectId);
                if (withChunking) {
                    int counter = 0;
                    // Example: chunk 2 with chunksize 5 skips 5 versions and emits versions with
                    // hit values 6 to 10, since counter is incremented before each value is
                    // written.
                    int chunkToDisplay = (chunkno - 1) * chunksize;
                    for (; counter < chunkToDisplay && versionInfos.hasNext(); counter++) versionInfos.next();
                    int endOfChunk = chunkToDisplay + chunksize;
                    for (; counter < endOfChunk && versionInfos.hasNext(); ) {
                        CoaContentVersion versionInfo = (CoaContentVersion)versionInfos.next();
                        Element versionElement = createElement(document, versionInfo);
                        versionElement.setAttribute("hit", String.valueOf(++counter));
                        result.appendChild(versionElement);
                    }
                    // The trailing versions are counted but not rendered, so counter ends as the
                    // total number of versions.
                    while (versionInfos.hasNext()) { versionInfos.next(); counter++; }

                    int[] chunkinfo = XmlDynamentHelper.getChunkinfo(chunkno, chunksize, counter);
                    XmlDynamentHelper.addChunkInfo(result, chunkinfo);
                }
                else {
                    // Without chunking, every version from the iterator is added and no hit
                    // attribute is set.
                    while (versionInfos.hasNext()) {
                        CoaContentVersion versionInfo = (CoaContentVersion)versionInfos.next();
                        Element versionElement = createElement(document, versionInfo);
                        result.appendChild(versionElement);
                    }
                }
            }
            else {
                XmlDynamentHelper.reportError(this, context, -8505, "Error", "content not found:"
                                                                                         + projectId + ":" + contentId);
            }
        } catch (AccessNotGrantedException ex) {
            // Access and database failures both map to error -2 with the exception text, and the
            // method returns whatever result holds at that point.
            XmlDynamentHelper.reportError(this, context, -2, "Error",
                                          ex.toString());
        } catch (DatabaseException ex) {
            XmlDynamentHelper.reportError(this, context, -2, "Error",
                                          ex.toString());
        }
        return result;
    }

    /**
     * Creates the element describing one content version.
     *
     * @param document the owner document
     * @param versionInfo the content version
     * @return the version element
     */
    private Element createElement(Document document, CoaContentVersion versionInfo) {
        // A new formatter is made for each version, with short date and time styles in the JVM's
        // default locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                                        DateFormat.SHORT, DateFormat.SHORT);

        // The version element is created without a namespace, while its parent rde-rd:versions
        // element has one.
        Element result = document.createElement("version");
        // The id comes from the version's change set, as do the date, the creator and the comment
        // below.
        result.setAttribute("id", versionInfo.getChangeSet().getChangeSetId());

        Element createdAt = DOMHelper.createElementWithTextNode(document,
                                                                "createdat", dateFormat.format(versionInfo.getChangeSet().getCreationDate()));
        Element createdBy = DOMHelper.createElementWithTextNode(document,
                                                                "createdby", versionInfo.getChangeSet().getCreator());
        Element comment = DOMHelper.createElementWithTextNode(document,
                                                              "comment", versionInfo.getChangeSet().getComment());
        result.appendChild(createdAt);
        result.appendChild(createdBy);
        result.appendChild(comment);

        return result;
    }

    /**
     * Returns an iterator over the first page of versions of a content.
     *
     * @param context the processing context
     * @param projectId the project id
     * @param path the content id
     * @return the version iterator
     */
    @SuppressWarnings("unchecked")
    private Iterator getVersionInfoIterator(XmlDynaMentProcessingContext context,
                                            String projectId,
                                            String path) throws AccessNotGrantedException {
        // This empty iterator is always replaced below; it is only the initial value.
        Iterator result = Collections.EMPTY_LIST.iterator();

        CoaContentVersionController versionController = CoaContentControllerFactoryInternal.getCoaContentVersionController();
        // Only the page returned by getFirstCoaVersionPage is iterated, and no further pages are
        // requested here; the path parameter receives the content id.
        CoaVersionPage infoPage = versionController.getFirstCoaVersionPage(
                                          context.getBaseSession(), projectId, path, -1);
        result = infoPage.iterator();

        return result;
    }
}
