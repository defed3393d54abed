/*
 * Executes a content-management dynament element: the element's mode attribute selects import,
 * delete, remove-data or notify-cache work, and each handler reports problems through
 * XmlDynamentHelper.reportError rather than by throwing. doProcess times the call, clears the
 * minimum leasing time unless cachingtime is "-1", splits the project and content ids and
 * dispatches to one handler. A notify-cache element with an attachment attribute takes its own
 * path, which unbinds naming-service keys instead of sending an iolet request. For import, the
 * code fetches and replicates an ImportTask and picks one ContentImportDefinition. It copies the
 * element's attributes onto that definition, fills in the content source and sends ImportContent,
 * optionally between LockContent and UnlockContent requests. Every handler returns null, so
 * doProcess always returns null.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.ObjectNotFoundException;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.content.CoaContentVersionController;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.CoaException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.DOMProcessor;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *   actions to perform content management (content import, content deletion,
 *   removal of content data, cache notification)
 * <p>
 *   syntax:
 * <pre>
 * &lt;contentDM
 *    mode                 = "(import|delete|notify-cache|remove-data)"
 *    cachingtime          = "(0|-1)"
 *    project              = "&lt;projectname&gt;"
 *    content              = "&lt;content-identifier&gt;"
 *    private paramter
 *   &gt;
 *
 *   &lt;contentDM mode="notify-cache" attachment="&lt;attachment&gt;"
 *    cachingtime = "(0|-1)"
 *   /&gt;
 * </pre>
 *
 *   unless <code>cachingtime</code> is '-1', the minimum leasing time of the
 *   document request is set to 0.
 *
 * <br/><hr/><br/>
 *
 *   mode attribute
 * <p>
 * <table border="1" summary="">
 *   <tr><th valign="top">notify-cache</th><td>
 *             notifies the cache about changes of the content given by
 *             <code>project</code> and <code>content</code>; if attribute
 *             <code>attachment</code> is set, the cached entries of the
 *             content given by it are removed instead
 *   </td></tr>
 *   <tr><th valign="top">import</th><td>
 *             import the content given by attribute <code>content</code>
 *             into xCluster; <code>content</code> is mandantory, all other
 *             import parameters are taken from the import definition
 *   </td></tr>
 *   <tr><th valign="top">delete</th><td>
 *             delete content given by attribute <code>content</code> in xCluster;
 *             if attribute <code>version</code> is set, only that version is deleted
 *   </td></tr>
 *   <tr><th valign="top">remove-data</th><td>
 *             removes the data of the content given by attribute <code>content</code>
 *             in the locale given by attribute <code>locale</code> in xCluster
 *   </td></tr>
 * </table>
 *
 * <br/><hr/><br/>
 *
 * import mode
 * <p>
 * <table border="1" summary="">
 *   <tr><th valign="top">importtask</th>
 *      <td> name of the import task to use</td>
 *   <tr><th valign="top">importdef</th>
 *      <td> name of the import definition within the import task</td>
 *   <tr><th valign="top">type</th>
 *      <td> type of imported content;
 *           default value: html for a single embedded content, else xml
 *      </td>
 *   <tr><th valign="top">locale</th>
 *      <td> locale of the imported content; must be a locale of the project</td>
 *   <tr><th valign="top">ref-type</th>
 *      <td> (embedded|named|file); default value: embedded</td>
 *   <tr><th valign="top">ref</th>
 *      <td> name of the referenced content (ref-type named) or path of the
 *           imported file</td>
 *   <tr><th valign="top">encoding</th>
 *      <td> encoding of the imported file</td>
 *   <tr><th valign="top">group</th>
 *      <td> group of the content; default value: parent path of the content</td>
 *   <tr><th valign="top">archive</th>
 *      <td> save old version into archive when a content will be updated</td>
 *   <tr><th valign="top">release</th>
 *      <td> content status</td>
 *   <tr><th valign="top">overwrite</th>
 *      <td> update the content</td>
 *   <tr><th valign="top">overwrite-group</th>
 *      <td> assign the group</td>
 *   <tr><th valign="top">fulltext-search</th>
 *      <td> full text flag of the import definition</td>
 *   <tr><th valign="top">ignore-metadata</th>
 *      <td> do not import or update content meta data</td>
 *   <tr><th valign="top">delete-after-import</th>
 *      <td> removal of the imported files after import</td>
 *   <tr><th valign="top">synchronized</th>
 *      <td> if 'yes', the content is locked during the import; default: 'no'</td>
 *   <tr><th valign="top">retries</th>
 *      <td> number of retries to acquire the lock if 'synchronized' is set</td>
 *   <tr><th valign="top">timeout</th>
 *      <td> time to wait for the lock if 'synchronized' is set;
 *           default value: 20</td>
 * </table>
 * <p>
 *   example for deleting a content:
 * <pre>
 *   &lt;rde:contentDM mode="delete" content="&lt;content-name&gt;"/&gt;
 * </pre>
 * <p>
 *   example for deleting a content data localized version:
 * <pre>
 *   &lt;rde:contentDM mode="remove-data" content="&lt;content-name&gt;" locale="en"/&gt;
 * </pre>
 * <p>
 *   example for notifying the cache:
 * <pre>
 *   &lt;rde:contentDM mode="notify-cache" project="project-name" content="content-name"/&gt;
 * </pre>
 */
@RevisionInfo(revision = "$Revision: 64711 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlContentDynaMent extends XmlDynaMent {
    private static Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);
    /**
     * Used to log exceptions that are caught and absorbed in getImportTask, setEmbeddeContent and
     * getContentDataNode, so those methods can return null or carry on.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public static final int CACHINGTIME_DEFAULT = 0;
    /**
     * These rde-rd names are the child tags as written inside the dynament element;
     * getEmbeddedContent rewrites the import, import-list and reference tags to their rde-dm
     * counterparts below before the text is stored as content.
     */
    public static final String TAG_IMPORT = "rde-rd:import";
    public static final String TAG_IMPORT_LIST = "rde-rd:import-list";
    public static final String TAG_REFERENCE = "rde-rd:reference";
    /**
     * Child elements with this exact prefixed name are the content actions read by
     * processAttributes, isEmbeddedContent and setEmbeddeContent.
     */
    public static final String TAG_CONTENT = "rde-rd:content";
    private static final String TAG_RD_XPATH_EXPRESSIONS = "rde-rd:xpath-expressions";
    private static final String XPATH_EXPR = "xpath-expr";
    private static final String TAG_RD_XPATH_EXPR = "rde-rd:" + XPATH_EXPR;
    /**
     * The same attribute name is read in two places: on the dynament element it selects the action
     * mode in doProcess, and on each content action it selects the edit mode through
     * getContentAttributeMode.
     */
    public static final String CONTENT_ATTR_MODE = "mode";
    public static final String CONTENT_ATTR_XPATH = XPATH_EXPR;
    /**
     * Target names for the rename in getEmbeddedContent; DM_IMPORT also wraps the metadata string
     * built in getMetaDataAsString.
     */
    public static final String DM_IMPORT = "rde-dm:import";
    public static final String DM_IMPORT_LIST = "rde-dm:import-list";
    public static final String DM_REFERENCE = "rde-dm:reference";
    public static final String DM_CONTENT = "rde-dm:content";
    /**
     * Compared case-sensitively with the mode attribute in doProcess; any other value, including
     * an absent attribute read as "", ends in error -313.
     */
    public static final String MODE_IMPORT = "import";
    public static final String MODE_DELETE = "delete";
    public static final String MODE_REMOVE_DATA = "remove-data";
    public static final String MODE_NOTIFY_CACHE = "notify-cache";
    /**
     * Allowed values of a content action's mode attribute; their position in CNT_MODE_LIST is the
     * integer returned by getContentAttributeMode.
     */
    public static final String CNT_ATTR_MODE_NONE = "none";
    public static final String CNT_ATTR_MODE_SET = "set";
    public static final String CNT_ATTR_MODE_ADD = "add";
    public static final String CNT_ATTR_MODE_REMOVE = "remove";
    public static final String CNT_ATTR_MODE_INSERT = "insert";
    private static final String ATTR_VALUE_ALL = "all";

    /**
     * Must equal the index of "none" in CNT_MODE_LIST, because getContentAttributeMode compares
     * indexOf results against it; reordering the list would change which actions count as full
     * replacements.
     */
    private static final int CNT_MODE_NONE = 0;
    /**
     * The order defines the integer modes: none=0, set=1, add=2, remove=3, insert=4. This class
     * only distinguishes none from the rest; every non-none action is handed whole to
     * DOMProcessor.
     */
    private static final List<String> CNT_MODE_LIST = Arrays.asList(
            new String[]{CNT_ATTR_MODE_NONE, CNT_ATTR_MODE_SET,
                    CNT_ATTR_MODE_ADD, CNT_ATTR_MODE_REMOVE,
                    CNT_ATTR_MODE_INSERT
            });
    private static final String ATTR_VALIDATION_SERVICE = "validation-service";
    private static final String VALIDATION_SERVICES = "validation-services";
    private static final String VALIDATION_RESULT_ATTRIBUTE = "validation-result-attribute";
    private static final String ATTR_VALUE_TEXT = "text";
    /**
     * A group attribute with exactly this value makes updateImportDefinition store an empty group
     * name, because an empty group attribute would instead be replaced by the content's parent
     * path.
     */
    public static final String PARAM_NO_GROUP = "rdeNoGroup";

    private static final Set<String> ALLOWED_LOCALE_POLICIES;

    static {
        Set<String> temp = new HashSet<String>();
        Collections.addAll(temp, new String[]{"any", "default", "none"});
        ALLOWED_LOCALE_POLICIES = Collections.unmodifiableSet(temp);
    }

    // private attributes of the content dynament; each entry starts with the
    // attribute name and ends with its default value
    public static final String[][] dmPrivateAttributes = {
            {"project", "yes", "yes", "", null},
            {"content", "no", "yes", "", null},
            {"attachment", "no", "yes", "", null},
            {"ref-type", "no", "yes", "", "embedded"},
            {"ref", "no", "yes", "", null},
            {"importtask", "no", "yes", "", null},
            {"importdef", "no", "yes", "", null},
            {"type", "no", "yes", "", null},
            {"locale", "no", "yes", "", null},
            {"encoding", "no", "yes", "", null},
            {"group", "no", "yes", "", null},
            {"archive", "no", "yes", "", null},
            {"release", "no", "yes", "", null},
            {"overwrite", "no", "yes", "", null},
            {"overwrite-group", "no", "yes", "", null},
            {"fulltext-search", "no", "yes", "", null},
            {"delete-after-import", "no", "yes", "", null},
            {"ignore-metadata", "no", "yes", "", null},
            {"synchronized", "no", "yes", "", "no"},
            {"timeout", "no", "yes", "", null},
            {"retries", "no", "yes", "", null},
            {"version", "no", "yes", "", null}
    };

    /**
     * Reported to XmlDynamentHelper.noteComplexity in doProcess together with the mode.
     */
    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.CONTENT;
    }

    /**
     * Registers dmPrivateAttributes merged with the standard dynament attribute definitions, so
     * this instance knows the private attributes read later through getProcessedAttribute.
     */
    public XmlContentDynaMent() {
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    /**
     * Entry point for one dynament element; the result is whatever the chosen handler returns,
     * which is null in every path shown.
     */
    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        Element result = null;

        // extract content action mode information
        String mode = context.getDynamentElement().getAttribute(CONTENT_ATTR_MODE);
        // Records a complexity weight of 1 keyed by dynament type and the raw mode string, before
        // the mode is validated.
        XmlDynamentHelper.noteComplexity(getType(), mode, 1);
        // The transaction is labelled with the method and mode and is closed by endTransaction
        // after the dispatch.
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{
                "XmlContentDynaMent.doProcess",
                "mode=" + mode
        });

        // unless caching time is -1, the request result must not be leased
        if (!"-1".equals(getProcessedAttribute(context, "cachingtime", ""))) {
            // The attribute is read with an empty default, so a missing cachingtime also forces
            // the zero leasing time; only the exact string "-1" skips it.
            context.forceDocumentRequestProtocol().putMinLeasingtime(0L, "Content-DynaMent");
        }

        // This branch is tested before extractProjectAndContent runs, because this form addresses
        // the content through the attachment attribute rather than project and content. A DOM
        // getAttribute returns "" for a missing attribute, so mode is never null here.
        if (MODE_NOTIFY_CACHE.equals(mode) && context.getDynamentElement().hasAttribute("attachment")) {
            // remove the cached entries of the content given by attribute attachment
            result = processDeleteAttachmentFromCacheMode(context);
        } else {
            // A nonzero error code from the split skips every mode handler; this method reports
            // nothing further in that case.
            ProjectContentDivider prjCntId = XmlDynamentHelper.extractProjectAndContent(this, context);
            if (prjCntId.getErrorCode() == 0) {
                if (mode.equals(MODE_IMPORT)) {
                    result = processImportMode(context, prjCntId);
                } else if (mode.equals(MODE_DELETE)) {
                    result = processModeDelete(context, prjCntId);
                } else if (mode.equals(MODE_REMOVE_DATA)) {
                    result = processRemoveDataMode(context, prjCntId);
                } else if (mode.equals(MODE_NOTIFY_CACHE)) {
                    result = processNotifyCacheMode(context, prjCntId);
                } else {
                    // Reached for any mode outside the four constants, for example "Import" with a
                    // capital letter, because the comparisons are case-sensitive.
                    XmlDynamentHelper.reportError(this, context, -313,
                            "Error", "Unknown mode '" + mode + "'.");
                }
            }
        }

        // Closes the timing transaction opened above, after whichever branch ran.
        ResponseTimer.endTransaction(rtt);

        return result;
    }

    /**
     * mode import
     */
    private Element processImportMode(XmlDynaMentProcessingContext context,
                                      ProjectContentDivider prjCntId) {
        Element result = null;
        // The content id comes from the project/content split, not directly from the attribute, so
        // it no longer carries the project part.
        String contentName = prjCntId.getContentId();
        // An empty content id stops the import before any lock is taken, so the unlock in the
        // finally block below is never needed on this path.
        if (BasicStringTool.isEmptyString(contentName)) {
            XmlDynamentHelper.reportError(this, context, -301, "Error", "content='" + contentName + "'");
            return result;
        }

        // Used only to derive the parent path that becomes the default group.
        ContentDirectoryPathSeparator ps = new ContentDirectoryPathSeparator(contentName);
        String group = getProcessedAttribute(context, "group", null);
        if (BasicStringTool.isEmptyString(group)) {
            // The derived group is written back onto the element so later getProcessedAttribute
            // calls, in updateImportDefinition for example, read it like a user-supplied group.
            group = ps.getParentPath();
            context.getDynamentElement().setAttribute("group", group);
        }
        // Overwrites the content attribute with the bare content id so every later attribute read
        // sees the same name used for the lock and the import.
        context.getDynamentElement().setAttribute("content", contentName);

        Project project = ProjectPropertyUtils.getProject(prjCntId.getProjectId());
        // The default is null, so a missing locale attribute gives a null locale, which
        // checkLocaleString accepts.
        Locale locale = LocaleUtils.toLocale(getProcessedAttribute(context, "locale", null), null);
        // A locale outside the project's locales is reported as error -26503, but the import still
        // goes on with that locale.
        if (!checkLocaleString(project, locale)) {
            XmlDynamentHelper.reportError(this, context, -26503, "Error", "locale='" + locale + "'");
        }

        String synchonizedImport = getProcessedAttribute(context, "synchronized", null);
        // With a true synchronized attribute the content is locked through the LockContent iolet;
        // timeout defaults to "20", while retries is passed as read, null when absent.
        if (BasicStringTool.toBoolean(synchonizedImport)) {
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "LockContent", null);
            request.setParameter("prjid", prjCntId.getProjectId());
            request.setParameter("cntid", contentName);
            request.setParameter("retries", getProcessedAttribute(context, "retries", null));
            request.setParameter("timeout", getProcessedAttribute(context, "timeout", "20"));
            IoletResponse response = context.handleRequest(request);
            // Any response value that is not positive counts as a failed lock: error -26509 and an
            // early return, before the try block, so no UnlockContent is sent for a lock that was
            // never granted.
            if (!BasicStringTool.isPositive(response.getValue())) {
                addError(context, -26509);
                return null;
            }
        }

        // The finally block below sends UnlockContent whenever the lock path above was taken,
        // including when a step inside throws.
        try {
            String importTaskName = getProcessedAttribute(context, "importtask", null);
            String importDefName = getProcessedAttribute(context, "importdef", null);
            // Yields null when importtask is empty, when the iolet answers with anything other
            // than an ImportTask, or when the request throws; each case ends in error -26501.
            ImportTask importTask = getImportTask(context, importTaskName, importDefName, prjCntId.getProjectId());
            if (importTask == null) {
                XmlDynamentHelper.reportError(this, context, -26501, "Error", "importtask='" + importTaskName + "'");
            } else {
                // From here on only the replicated task is used, and it is the object later
                // mutated by getContentImportDefinition and setImportParameter.
                importTask = DBReplicationVisitor.defaultReplicate(importTask);
                // The default type decides which import definition is matched when the task has
                // several. For example, one content action with mode none keeps "html", while zero
                // actions, two actions, or one action with mode "set" switch it to "xml".
                String defaultType = "html";
                List<Element> contentActions = DOMHelper.getChildElementsByName(context.getDynamentElement(), TAG_CONTENT);
                // Attribute processing of every content action runs before isEmbeddedContent and
                // setEmbeddeContent read their mode attributes.
                processAttributes(contentActions, context);
                if (!isEmbeddedContent(contentActions)) {
                    defaultType = "xml";
                }
                // Returns null when the task has no definitions or, with several, none matches
                // type and locale; that case is reported as error -26502.
                ContentImportDefinition contentImportDefinition = getContentImportDefinition(context, importTask, project, defaultType);
                if (contentImportDefinition == null) {
                    XmlDynamentHelper.reportError(this, context, -26502, "Error", "importdef='" + importDefName + "'");
                } else {
                    // The archive attribute defaults to "true" here; only a negative value turns
                    // archiving off on the definition. updateImportDefinition has already passed
                    // the same attribute to setInArchive.
                    String versioningAttr = getProcessedAttribute(context, "archive", "true");
                    boolean noVersioning = BasicStringTool.isNegative(versioningAttr);
                    if (noVersioning) {
                        contentImportDefinition.setArchive(false);
                    }
                    // The replicated task travels as the request's argument, so the mutations made
                    // by setImportParameter below reach the import iolet.
                    IoletRequest req =
                            new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "ImportContent", importTask);
                    // setImportParameter returns false only for a named reference whose cached
                    // content or its data cannot be found; those cases are reported there, and
                    // then again here as error -26508 with the content type.
                    if (setImportParameter(context.getBaseSession(), req, context, importTask, contentImportDefinition, contentName, prjCntId.getProjectId())) {
                        // the import runs non-interactive; the previous state is restored afterwards
                        ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
                        boolean previousInteractive = threadInfo.isInteractive();
                        threadInfo.setInteractive(false);
                        try {
                            IoletResponse resp = context.handleRequest(req);
                            // A Message response means the import failed; its text is reported as
                            // error -26504 without stopping the unlock in the outer finally.
                            if (IoletUtils.isMessage(resp)) {
                                String msg = ((Message) resp.getValue()).getText();
                                XmlDynamentHelper.reportError(this, context, -26504, "Error", msg);
                            }
                        } finally {
                            // Runs even if handleRequest throws, so the thread's interactive flag
                            // is always restored before the lock is released.
                            threadInfo.setInteractive(previousInteractive);
                        }
                    } else {
                        XmlDynamentHelper.reportError(this, context, -26508, "Error", "content type=" + contentImportDefinition.getContentType());
                    }
                }
            }
        } finally {
            // Tests the same attribute string as the lock step, so unlocking happens exactly when
            // locking was attempted and succeeded.
            if (BasicStringTool.toBoolean(synchonizedImport)) {
                IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "UnlockContent", null);
                request.setParameter("prjid", prjCntId.getProjectId());
                request.setParameter("cntid", contentName);
                context.handleRequest(request);
            }
        }
        return result;
    }

    /**
     * mode delete
     */
    private Element processModeDelete(XmlDynaMentProcessingContext context,
                                      ProjectContentDivider prjCntId) {
        Element result = null;
        String contentName = prjCntId.getContentId();
        // An empty content id is reported as error -301 in the else branch, and nothing is
        // deleted.
        if (!BasicStringTool.isEmptyString(contentName)) {
            String version = getProcessedAttribute(context, "version", null);
            // Without a version attribute the whole content is deleted through the DeleteContent
            // iolet; the version parameter is then sent with the empty or null value just read.
            if (BasicStringTool.isEmptyString(version)) {
                IoletRequest req =
                        new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "DeleteContent", null);
                req.setParameter("prjid", prjCntId.getProjectId());
                req.setParameter("cntid", contentName);
                // Marks the deletion as coming from the content dynament; the same flag is set for
                // remove-data.
                req.setParameter("content_dynament_flag", "yes");
                req.setParameter("version", version);
                IoletResponse resp = context.handleRequest(req);
                // A Message response carries the failure text and is reported as error -26504.
                if (IoletUtils.isMessage(resp)) {
                    String msg = ((Message) resp.getValue()).getText();
                    XmlDynamentHelper.reportError(this, context, -26504, "Error", msg);
                }
            } else {
                try {
                    // With a version attribute only that version is deleted, through the content
                    // version controller under the session from getBaseSession instead of an iolet
                    // request.
                    CoaContentVersionController contentVersionController = CoaContentControllerFactoryInternal.getCoaContentVersionController();
                    try {
                        contentVersionController.deleteCoaVersion(context.getBaseSession(),
                                prjCntId.getProjectId(), prjCntId.getContentId(), version);
                    } catch (ObjectNotFoundException ex) {
                        ex.printStackTrace(Console.ignore);
                        XmlDynamentHelper.reportError(this, context, -26321, "Error", "can not found version:" +
                                prjCntId.getProjectId() + ":" + prjCntId.getContentId() + ":" +
                                version);
                    } catch (de.elvotec.api.exception.ObjectNotFoundException ex) {
                        ex.printStackTrace(Console.ignore);
                        XmlDynamentHelper.reportError(this, context, -26321, "Error", "can not found version:" +
                                prjCntId.getProjectId() + ":" + prjCntId.getContentId() + ":" +
                                version);
                    }
                } catch (AccessNotGrantedException ex) {
                    XmlDynamentHelper.reportError(this, context, ex, "can not delete:" +
                            prjCntId.getProjectId() + ":" + prjCntId.getContentId() + ":" + version);
                } catch (CoaException ex) {
                    XmlDynamentHelper.reportError(this, context, ex, "can not delete:" +
                            prjCntId.getProjectId() + ":" + prjCntId.getContentId() + ":" + version);
                }
            }
        } else {
            XmlDynamentHelper.reportError(this, context, -301, "Error", "content='" + contentName + "'");
        }
        return result;
    }

    /**
     * Mode remove-data
     */
    private Element processRemoveDataMode(XmlDynaMentProcessingContext context,
                                           ProjectContentDivider prjCntId) {
        Element result = null;
        String contentName = prjCntId.getContentId();
        if (!BasicStringTool.isEmptyString(contentName)) {
            // The locale is passed as the request argument and may be null when the attribute is
            // missing; how DeleteContentData treats null is decided by that iolet.
            String locale = getProcessedAttribute(context, "locale", null);
            IoletRequest req =
                    new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "DeleteContentData", locale);
            req.setParameter("prjid", prjCntId.getProjectId());
            req.setParameter("cntid", contentName);
            req.setParameter("content_dynament_flag", "yes");
            // The archive attribute, defaulting to "true", is forwarded as the versioning
            // parameter of the data removal.
            req.setParameter("versioning", getProcessedAttribute(context, "archive", "true"));
            IoletResponse resp = context.handleRequest(req);
            // As in the other modes, a Message response is turned into error -26504 with its text.
            if (IoletUtils.isMessage(resp)) {
                String msg = ((Message) resp.getValue()).getText();
                XmlDynamentHelper.reportError(this, context, -26504, "Error", msg);
            }
        } else {
            XmlDynamentHelper.reportError(this, context, -301, "Error", "content='" + contentName + "'");
        }
        return result;
    }

    /**
     * mode = notify-cache with attribute attachment
     * <p>
     * Unbinds the cached entries of the content given by attribute attachment.
     */
    private Element processDeleteAttachmentFromCacheMode(XmlDynaMentProcessingContext context) {
        Element result = null;

        // Current project and content.
        ProjectContentDivider prjCntId =
                XmlDynamentHelper.extractProjectAndContent(this, context, "attachment", true);
        if (prjCntId.getErrorCode() != 0) {
            return result;
        }
        // An attachment that yields no content id is reported as error -301.
        if (BasicStringTool.isEmptyString(prjCntId.getContentId())) {
            XmlDynamentHelper.reportError(this, context, -301, "Error", "Missing parameter 'content'");
            return result;
        }
        ObjectNamingService ons = ObjectNamingService.getInstance();
        // Removes every entry bound under the content's base key in the "xmaps.content" area of
        // the naming service; no iolet request is sent in this mode.
        ons.unbindStructuredKey("xmaps.content",
                ObjectNamingKeyUtils.getContentBaseKey(prjCntId.getContentId(), prjCntId.getProjectId()));
        return result;
    }

    /**
     * mode notify cache
     */
    private Element processNotifyCacheMode(XmlDynaMentProcessingContext context,
                                            ProjectContentDivider prjCntId) {
        Element result = null;
        String contentName = prjCntId.getContentId();
        String projectName = prjCntId.getProjectId();

        // Both ids must be non-null and non-blank after trimming; for example, content "  " fails.
        // The error text then names only the project, even when the content id was the blank one.
        if ((projectName != null) && (projectName.trim().length() > 0) &&
                (contentName != null) && (contentName.trim().length() > 0)) {
            IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "NotifyCache", null);
            req.setParameter("prjid", projectName);
            req.setParameter("cntid", contentName);
            // A positive queue attribute adds process-immediate=TRUE to the NotifyCache request;
            // otherwise the parameter is not set at all.
            if (BasicStringTool.isPositive(getProcessedAttribute(context, "queue",
                    null))) {
                req.setParameter("process-immediate", Boolean.TRUE);
            }
            // A Message response is reported as error -26504 with its text.
            IoletResponse resp = context.handleRequest(req);
            if (IoletUtils.isMessage(resp)) {
                String msg = ((Message) resp.getValue()).getText();
                XmlDynamentHelper.reportError(this, context, -26504, "Error", msg);
            }
        } else {
            XmlDynamentHelper.reportError(this, context, -301, "Error", "project='" + projectName + "'");
        }

        return result;
    }

    /**
     * Fetches the import task by name through the SelectImportTaskById iolet. It returns null
     * without any request when the name is null or empty, and also when the response is not an
     * ImportTask.
     */
    private ImportTask getImportTask(XmlDynaMentProcessingContext context,
                                     String importTaskName, String importDefName, String projectName) {
        ImportTask importTask = null;
        if ((importTaskName != null) && (importTaskName.length() > 0)) {
            try {
                IoletRequest req =
                        new IoletRequestImpl(IoletCache.IoletAlias.IMPTASK, "SelectImportTaskById", importTaskName);
                req.setParameter("project", projectName);
                // contentdef_name is sent only when importdef was given, which lets the iolet
                // narrow the definitions loaded with the task.
                if (importDefName != null) {
                    req.setParameter("contentdef_name", importDefName);
                }
                IoletResponse resp = context.handleRequest(req);
                if (resp.getValue() instanceof ImportTask) {
                    importTask = (ImportTask) resp.getValue();
                }
            } catch (Exception ex) {
                logLogger.info("", ex);
            }
        }
        return importTask;
    }

    /**
     * Picks the import definition to use and then applies the element's attributes to it. With
     * several definitions, the first one matching the content type (ignoring case) and the locale
     * is chosen. For example, definitions (xml,en) and (html,de) with locale "de" and the html
     * default select the second.
     */
    private ContentImportDefinition getContentImportDefinition(XmlDynaMentProcessingContext context,
                                                               ImportTask importTask, Project project, String defaultType) {
        ContentImportDefinition contentImportDefinition = null;
        int definitionSize = BAO.ImportTask().getDefinitionsSize(importTask);
        Iterator<ContentImportDefinition> iter = BAO.ImportTask().definitionsIterator(importTask);

        // Only the multi-definition case matches on type and locale; a single definition is taken
        // whatever its type or locale, and zero definitions give null.
        if (definitionSize > 1) {
            String contentType = getContentType(context, defaultType);
            // Unlike processImportMode, a missing locale falls back to the project's default
            // locale here, so matching always compares against a concrete locale.
            Locale locale = LocaleUtils.toLocale(getProcessedAttribute(context, "locale", null), project.getDefaultLocale());

            while (iter.hasNext()) {
                ContentImportDefinition importDefinition = iter.next();
                String cntType = importDefinition.getContentType();
                Locale cidlocale = BAO.ContentImportDefinition().getLocale(importDefinition);
                if (contentType.equalsIgnoreCase(cntType) && locale.equals(cidlocale)) {
                    contentImportDefinition = importDefinition;
                    // Clears the task's definitions and adds back only the chosen one, so the
                    // import request carries exactly that definition.
                    BAO.ImportTask().clear(importTask);
                    BAO.ImportTask().addToDefinitions(importTask, contentImportDefinition);
                    break;
                }
            }
        } else if (definitionSize == 1) {
            contentImportDefinition = iter.next();
        }
        if (contentImportDefinition != null) {
            // Attribute overrides are applied only when a definition was found.
            updateImportDefinition(context, contentImportDefinition);
        }
        return contentImportDefinition;
    }

    /**
     * Copies the element's import attributes onto the definition. Group, locale and type override
     * the definition only when non-empty; the six flag attributes are passed on as read, null when
     * absent.
     */
    private void updateImportDefinition(XmlDynaMentProcessingContext context, ContentImportDefinition contentImportDefinition) {
        String group = getProcessedAttribute(context, "group", null);
        String localeString = getProcessedAttribute(context, "locale", null);
        String contentType = getProcessedAttribute(context, "type", null);

        // The group is usually non-empty, because processImportMode writes the parent path back
        // when none was given.
        if (!BasicStringTool.isEmptyString(group)) {
            if (PARAM_NO_GROUP.equals(group)) {
                BAO.ContentImportDefinition().setGroupName(contentImportDefinition, "");
            } else {
                BAO.ContentImportDefinition().setGroupName(contentImportDefinition, group);
            }
        }
        // Setting the locale string here matters later: getContentDataNode sends it as datalocale
        // when loading the existing content.
        if (!BasicStringTool.isEmptyString(localeString)) {
            contentImportDefinition.setLocaleString(localeString);
        }
        if (!BasicStringTool.isEmptyString(contentType)) {
            BAO.ContentImportDefinition().setContentType(contentImportDefinition, contentType);
        }

        // The archive value is passed as read, null when absent; the final true is forwarded
        // unchanged to setInArchive.
        BAO.ContentImportDefinition().setInArchive(contentImportDefinition,
                getProcessedAttribute(context, "archive", null), true);
        BAO.ContentImportDefinition().setContentStatus(contentImportDefinition, getProcessedAttribute(context, "release", null));
        BAO.ContentImportDefinition().setUpdateContent(contentImportDefinition, getProcessedAttribute(context, "overwrite", null));
        BAO.ContentImportDefinition().setAssignGroup(contentImportDefinition, getProcessedAttribute(context, "overwrite-group", null));
        BAO.ContentImportDefinition().setFullText(contentImportDefinition, getProcessedAttribute(context, "fulltext-search", null));
        BAO.ContentImportDefinition().setAfterImpDel(contentImportDefinition, getProcessedAttribute(context, "delete-after-import", null));
        BAO.ContentImportDefinition().setIgnoreMetaData(contentImportDefinition, getProcessedAttribute(context, "ignore-metadata", null));
    }

    /**
     * Reads the type attribute, falling back to the html/xml default chosen in processImportMode.
     */
    private String getContentType(XmlDynaMentProcessingContext context, String defaultType) {
        String contentType = getProcessedAttribute(context, "type", defaultType);
        return contentType;
    }

    /**
     * Returns true for a null locale, meaning no locale attribute. Otherwise it returns true only
     * when the locale equals one of the project's locales, so "de_DE" does not match a project
     * that lists only "de".
     */
    private boolean checkLocaleString(Project project, Locale locale) {
        boolean result = false;
        if (locale != null) {
            Locale[] locales = project.getLocales();
            for (int i = 0; i < locales.length; i++) {
                if (locale.equals(locales[i])) {
                    result = true;
                    break;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Prepares the task, the definition and the request for the import, and picks the content
     * source. Source rules: embedded when ref-type is "embedded" or ref is empty, cached content
     * when ref-type is "named", and otherwise a file at ref. It returns false only when a named
     * reference cannot be resolved.
     */
    private boolean setImportParameter(Requestor requestor,
                                       IoletRequest request, XmlDynaMentProcessingContext context,
                                       ImportTask importTask, ContentImportDefinition contentImportDefinition, String contentName, String projectName) {

        boolean result = true;
        String refType = getProcessedAttribute(context, "ref-type", null);
        String ref = getProcessedAttribute(context, "ref", null);
        // default
        request.setParameter("useGroupPathForFullPath", "false");

        // The task and the definition are both marked active and flagged as driven by the content
        // dynament before the source is chosen.
        BAO.ImportTask().setTaskActive(importTask, true);
        BAO.ImportTask().setContentDynamentFlag(importTask, true);

        BAO.ContentImportDefinition().setContentDynamentFlag(contentImportDefinition, true);
        BAO.ContentImportDefinition().setDefinitionActive(contentImportDefinition, true);
        BAO.ContentImportDefinition().setContentName(contentImportDefinition, contentName);
        // Reads the ignore-metadata flag already applied by updateImportDefinition, so metadata
        // from the rde-rd:import child is attached only when that flag is off.
        if (!BAO.ContentImportDefinition().isIgnoreMetaData(contentImportDefinition)) {
            BAO.ContentImportDefinition().setMetaDataString(contentImportDefinition, getMetaDataAsString(context));
        }
        BAO.ContentImportDefinition().setContentDynamentFlag(contentImportDefinition, true);

        // An empty ref forces the embedded path whatever ref-type says; for example, ref-type
        // "file" with no ref still imports the embedded content over Http.
        if ("embedded".equals(refType) || BasicStringTool.isEmptyString(ref)) {
            // embeddedContent
            BAO.ImportTask().setMethod(importTask, "Http");
            // The encoding is cleared because the embedded content is supplied as a string, not
            // read from a file.
            BAO.ContentImportDefinition().setEncoding(contentImportDefinition, null);
            result = setEmbeddeContent(context, contentImportDefinition, projectName);
        } else if ("named".equals(refType)) {
            // reference to a cached content
            BAO.ImportTask().setMethod(importTask, "Http");
            // The cache key is built from the default project id, not from the project split off
            // the element, with ref as the content name.
            String key = ObjectNamingKeyUtils.getContentStructuredKey(
                    XmlDynamentHelper.getDefaultProjectID(context, null), ref, true);
            CacheEntry<StandardContent> cacheEntry = CacheUtils.lookup(key, requestor);
            StandardContent content = null;
            if (cacheEntry != null) {
                content = cacheEntry.getValue();
            }
            // A missing cache entry and an entry without a value are both reported as error
            // -26505, and the method returns false.
            if (content == null) {
                result = false;
                XmlDynamentHelper.reportError(this, context, -26505, "Error", "ref attribute does not exist");
            } else {
                ContentLocalizedValueSet localizedValueSet = BAO.StandardContent().getData(content);
                ContentData contentData = BAO.ContentLocalizedValueSet().getValue(localizedValueSet);
                // Content without localized data is reported as error -26506, and the method
                // returns false.
                if (contentData == null) {
                    result = false;
                    XmlDynamentHelper.reportError(this, context, -26506);
                } else {
                    DBReplicationVisitor replVis = new DBReplicationVisitor();
                    // The data is replicated with new GUIDs before it is sent as the contentData
                    // parameter.
                    replVis.setNewGuid(true);
                    contentData = replVis.replicate(contentData);
                    request.setParameter("contentData", contentData);
                }
            }
        } else {
            // must be a file
            BAO.ImportTask().setMethod(importTask, "File");
            String encoding = getProcessedAttribute(context, "encoding", null);
            // encoding is read with a null default, so a missing attribute is skipped before trim
            // runs.
            if ((encoding != null) && (encoding.trim().length() > 0)) {
                BAO.ContentImportDefinition().setEncoding(contentImportDefinition, encoding);
            }
            // For example, an absolute ref such as "/data/in" becomes the task's basis directory
            // and clears the subdirectory, while a relative ref such as "in/news" becomes the
            // subdirectory and clears the basis directory.
            if (isAbsolutePath(ref)) {
                BAO.ImportTask().setBasisDirectory(importTask, ref);
                BAO.ContentImportDefinition().setSubDirectory(contentImportDefinition, null);
            } else {
                BAO.ImportTask().setBasisDirectory(importTask, null);
                BAO.ContentImportDefinition().setSubDirectory(contentImportDefinition, ref);
            }
        }
        return result;
    }

    private boolean isAbsolutePath(String pathname) {
        // Uses java.io.File, so whether a path counts as absolute follows the platform's rules,
        // for example a drive letter on Windows.
        File file = new File(pathname);
        return file.isAbsolute();
    }

    /**
     * returns the children of the <code>rde-rd:import</code> element of the
     * dynament wrapped into an <code>rde-dm:import</code> element, or null
     * if there is no such element
     *
     * @param context the processing context of the dynament
     * @return the generated xml string
     */
    private String getMetaDataAsString(XmlProcessingContext context) {
        // Returns null when the element has no direct rde-rd:import child, so no metadata string
        // is set.
        String result = null;
        Node node = getChildNode(context, TAG_IMPORT);
        if (node != null) {
            // When debug information is being collected, the import element is also added to the
            // dynament's processing information.
            if ((node.getNodeType() == Node.ELEMENT_NODE) && (context.getDebugProcessInformation() != null)) {
                context.getDynamentProcessingInformation().addChild(context, (Element) node, false);
            }
            // For example, a child <rde-rd:import><x/></rde-rd:import> yields "<rde-dm:import>"
            // followed by the serialized <x/> and the closing tag. The outer tag is renamed while
            // the children are copied as they are.
            StringBuilder buffer = new StringBuilder("<");
            buffer.append(DM_IMPORT);
            buffer.append('>');
            appendChildsAsString(node, buffer);
            buffer.append("</");
            buffer.append(DM_IMPORT);
            buffer.append('>');
            result = buffer.toString();
        }
        return result;
    }

    /**
     * returns the first child node of the dynament element with the given name,
     * or null if there is none
     *
     * @param context  the processing context of the dynament
     * @param nodeName the name of the child node
     */
    private Node getChildNode(XmlProcessingContext context, String nodeName) {
        // Only direct children are searched, in document order. Names are compared with
        // getNodeName including the prefix, so the child must be written with exactly the rde-rd
        // prefix.
        NodeList list = context.getDynamentElement().getChildNodes();
        Node node;
        if (list != null) {
            int size = list.getLength();
            for (int i = 0; i < size; i++) {
                node = list.item(i);
                if (nodeName.equals(node.getNodeName())) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * returns the children of the given node as text; the tags
     * <code>rde-rd:import</code>, <code>rde-rd:import-list</code> and
     * <code>rde-rd:reference</code> are renamed to their <code>rde-dm</code> form
     *
     * @return null if the node is null, else the content as text
     */
    private String getEmbeddedContent(Node node) {
        String result = null;
        if (node != null) {
            StringBuilder buffer = new StringBuilder();
            appendChildsAsString(node, buffer);
            result = buffer.toString();
            // The replacements are skipped when no "rde-rd:" occurs. They work on the serialized
            // text, so text or attribute values containing these names are rewritten too.
            // TAG_IMPORT is a prefix of TAG_IMPORT_LIST, so the first replacement already turns
            // the start of an import-list tag into its rde-dm form.
            if (result.indexOf("rde-rd:") != -1) {
                result = BasicStringTool.replace(result, TAG_IMPORT, DM_IMPORT);
                result = BasicStringTool.replace(result, TAG_IMPORT_LIST, DM_IMPORT_LIST);
                result = BasicStringTool.replace(result, TAG_REFERENCE, DM_REFERENCE);
            }
        }
        return result;
    }

    private void appendChildsAsString(Node node, StringBuilder buffer) {
        // Concatenates every child node, text and whitespace nodes included, with no separator, so
        // the result keeps the mixed content exactly as DOMHelper serializes it.
        NodeList nodeList = node.getChildNodes();
        int len = nodeList.getLength();
        for (int i = 0; i < len; i++) {
            buffer.append(DOMHelper.toString(nodeList.item(i)));
        }
    }

    /**
     * Maps a content action's mode attribute to its index in CNT_MODE_LIST. A missing attribute
     * and an unknown value both yield CNT_MODE_NONE; for example "set" gives 1 and "bogus" gives
     * 0, so an unknown mode is treated as a full replacement.
     */
    private int getContentAttributeMode(Element element) {
        int result = CNT_MODE_NONE;
        if (element.hasAttribute(CONTENT_ATTR_MODE)) {
            String mode = element.getAttribute(CONTENT_ATTR_MODE);
            result = CNT_MODE_LIST.indexOf(mode);
            if (result == -1) {
                result = CNT_MODE_NONE;
            }
        }
        return result;
    }

    /**
     * Sets the definition's embedded content from the content actions and returns true on every
     * path. Failures inside are only reported. No actions gives an empty string. A single
     * none-mode action gives its children as text. Any other combination edits a DOM document.
     */
    private boolean setEmbeddeContent(XmlDynaMentProcessingContext context,
                                      ContentImportDefinition contentImportDefinition, String projectName) {

        boolean result = true;

        // The actions are re-read from the element; their attributes were already processed in
        // processImportMode.
        List<Element> actions = DOMHelper.getChildElementsByName(context.getDynamentElement(), TAG_CONTENT);
        if (actions.size() > 0) {
            if (!isEmbeddedContent(actions)) {
                // Edits start from the content's current data, loaded with the content name and
                // locale already set on the definition; an empty new document is used when nothing
                // is found.
                Document contentDocument = getContentDataNode(context, contentImportDefinition, projectName);
                if (contentDocument == null) {
                    contentDocument = DOMHelper.newDocument();
                }
                DOMProcessor processor = new DOMProcessor();

                for (int i = 0; i < actions.size(); i++) {
                    Element action = actions.get(i);
                    int contentAttributeMode = getContentAttributeMode(action);
                    // A none-mode action replaces the whole document with its parsed children.
                    // Actions run in order, so a none action placed after edit actions discards
                    // their changes.
                    if (contentAttributeMode == CNT_MODE_NONE) {
                        try {
                            contentDocument = XmlDocumentStringHandler.createDocument(getEmbeddedContent(action));
                        } catch (Exception e) {
                            logLogger.warn("XmlContentDynaMent.setEmbeddeContent: content is not a valid document.", e);
                            XmlDynamentHelper.reportError(this, context, -1,
                                    "Warn", "XmlContentDynament: Exception occurs:" + e.toString());
                        }
                    } else {
                        if (context.getDebugProcessInformation() != null) {
                            context.getDynamentProcessingInformation().addChild(context, action, false);
                        }
                        // Every other mode is applied by DOMProcessor to the document element; a
                        // false result is reported as warning -26507 with the action's xpath
                        // attribute, and processing continues with the next action.
                        if (!processor.process(contentDocument.getDocumentElement(), action)) {
                            XmlDynamentHelper.reportError(this, context, -26507, "Warn",
                                    "XmlContentDynament: invalid xpath-expression:" + action.getAttribute("xpath"));
                        }
                    }
                }
                // rde namespaces are removed before serializing; a document without a root element
                // stores an empty string.
                if (contentDocument.getDocumentElement() != null) {
                    DOMHelper.removeRdeNamespaces(contentDocument.getDocumentElement());
                    BAO.ContentImportDefinition().setEmbeddeContent(contentImportDefinition, DOMHelper.toString(contentDocument.getDocumentElement()));
                } else {
                    BAO.ContentImportDefinition().setEmbeddeContent(contentImportDefinition, "");
                }
            } else {
                // Single none-mode action: its children are stored as text with the rde-rd tags
                // renamed, without being parsed.
                BAO.ContentImportDefinition().setEmbeddeContent(contentImportDefinition, getEmbeddedContent(actions.get(0)));
            }
        } else {
            BAO.ContentImportDefinition().setEmbeddeContent(contentImportDefinition, "");
        }
        return result;
    }

    /**
     * Loads the current data of the content as a DOM document through the GetContentDataNode
     * iolet, with the project as argument. A Message response gives null.
     */
    private Document getContentDataNode(XmlDynaMentProcessingContext context,
                                        ContentImportDefinition contentImportDefinition, String projectName) {
        Document result = null;
        try {
            IoletRequest req =
                    new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetContentDataNode", projectName);
            // Both parameters come from the definition, so setContentName and the locale override
            // must happen before this call, as they do in setImportParameter and
            // updateImportDefinition.
            req.setParameter("cntid", contentImportDefinition.getContentName());
            req.setParameter("datalocale", contentImportDefinition.getLocaleString());
            IoletResponse resp = context.handleRequest(req);
            if (!IoletUtils.isMessage(resp)) {
                result = (Document) IoletUtils.getNodeValue(resp);
            }
        } catch (Exception ex) {
            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, context, -26504, "Error", "exception=" + ex.toString());
        }
        return result;
    }

    /**
     * test if a content dynament does only contain one rde:content action
     * with mode equal none and there is only one such action;
     *
     * @param actions a list of content actions of a content dynament
     */
    private boolean isEmbeddedContent(List<Element> actions) {
        // For example, [none] gives true, while [set], [] and [none, none] give false; an action
        // without a mode attribute counts as none.
        boolean result = (actions.size() == 1);
        if (result) {
            Element element = actions.get(0);
            result = (getContentAttributeMode(element) == CNT_MODE_NONE);

        }
        return result;
    }

    /**
     * process all attributes of all actions
     *
     * @param actions a list of content actions of a content dynament
     * @param context the processing context of the dynament
     */
    private void processAttributes(List<Element> actions, XmlDynaMentProcessingContext context) {
        // Must run before any mode attribute of an action is read, which is why processImportMode
        // calls it before isEmbeddedContent.
        for (Element element : actions) {
            XmlDynamentHelper.processAttributes(element, this, context);
        }
    }
}
