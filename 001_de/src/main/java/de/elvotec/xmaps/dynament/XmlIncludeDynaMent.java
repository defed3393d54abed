/*
 * Resolves an include dynament element into DOM output, choosing the path from its mode attribute:
 * a plain include, a specific stored version, or a line or word diff of two versions. For plain
 * includes, processModeInclude emits a weblet or stylesheet placeholder, fetches project content
 * through a GetContent iolet request, or marks a URL include for post-processing. Fetched content
 * goes through executeScriptsAndIncludeContent, which runs optional on-error and post-request
 * scripts, and then through includeContent, which builds the result element. URL includes run
 * later in doPostProcess, which calls getUrlContent and then the same script and include chain.
 * The request parameter rdeLocale is swapped for child dynaments and restored afterwards, and
 * included contents and leasing times are recorded in the context's document request protocol.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentVersionController;
import de.elvotec.api.common.version.CoaVersion;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.calendar.PeriodBao;
import de.elvotec.dbaccess.utils.StandardContentUtils;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.connector.DRPHolder;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.locale.LocalePolicyUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.report.ReportDataCollector;
import de.elvotec.idea.repository.RepositoryContentItem;
import de.elvotec.idea.repository.RepositoryUtils;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.UniqueIntService;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.content.GetUrlContentRequest;
import de.elvotec.xmaps.content.ImportContentException;
import de.elvotec.xmaps.content.ImportDynaMentHelper;
import de.elvotec.xmaps.content.diff.Diff;
import de.elvotec.xmaps.content.diff.DiffIterator;
import de.elvotec.xmaps.content.displayitem.TargetDynamentCreationCallback;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The DynaMent represents a sub-document.
 */
@RevisionInfo(revision = "$Revision: 68855 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class XmlIncludeDynaMent extends XmlDynaMent {
    /**
     * Used only by collectReportingData to trace each included content it hands to the report
     * collector.
     */
    private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);
    /**
     * Used by getUrlContent to log the computed timeout in milliseconds together with the URL
     * before each remote request.
     */
    private static final Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);
    /**
     * Debug traces of the project, content and locale of an include request, written in getContent
     * and again in executeScriptsAndIncludeContent when the response is a message.
     */
    private static final Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);
    /**
     * Receives any Throwable caught around the URL request in getUrlContent, so the failure is
     * logged before it is turned into a message response.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Caching time default for URL includes; processModeInclude passes it instead of -1 to
     * handleAttributeCachingtime when the content attribute is a URL.
     */
    public static final int CACHINGTIME_DEFAULT = 0;

    public static final String TAG_MIME = "rde-rd:mime";
    public static final String TAG_SIZE = "rde-rd:size";

    public static final String DM_INCLUDE = "rde-dm:include";
    public static final String DM_TEXT_SEARCH = "#INCLUDE_DYNAMENT_SEARCH-";

    // optional attributes
    public static final String ATTR_ONERRORSCRIPT = "onerrorscript";
    /**
     * Each names a script content in the same project as the include: the pre-request script can
     * rewrite the URL request in getUrlContent, and the post-request script can replace fetched
     * content in executeScriptsAndIncludeContent.
     */
    public static final String ATTR_PREREQUESTSCRIPT = "prerequestscript";
    public static final String ATTR_POSTREQUESTSCRIPT = "postrequestscript";
    /**
     * Expected content type of a URL include; doPostProcess reads it raw and getUrlContent turns a
     * null into an empty string.
     */
    public static final String ATTR_CONTENTYPE = "contenttype";

    // modes
    public static final String ATTR_MODE_NOROOT = "noroot";
    /**
     * "text" makes includeContent wrap the included markup in a CDATA section; doProcess sends
     * noroot, include and text to processModeInclude, diff to processModeDiff and include-version
     * to processModeIncludeVersion.
     */
    public static final String ATTR_MODE_PLAINTEXT = "text";
    public static final String MODE_INCLUDE = "include";
    public static final String MODE_DIFF = "diff";
    public static final String MODE_INCLUDE_VERSION = "include-version";

    /**
     * Semicolon-separated tokens that getUrlContent parses, case-insensitively, into three integer
     * flags passed to GetUrlContentRequest.
     */
    public static final String ATTR_ENCODING_FLAGS = "encoding-flags";

    /**
     * Passed to toXmlInfoElement in includeContent and to GetUrlContentRequest and
     * createStandardContentResponse in getUrlContent.
     */
    public static final String ATTR_CONTENTINCLUDE_ATTRIBUTE = "contentinclude-attribute";
    /**
     * Pretty-print and escape only affect diff mode: the first reaches ContentUtilities.getText,
     * the second turns on entity replacement for every diff token.
     */
    private static final String ATTR_PRETTY_PRINT = "pretty-print";
    private static final String ATTR_ESCAPE = "escape";
    /**
     * Read raw from the element in getPsxPlaceholder and, when non-empty, added to the parameters
     * of the placeholder key.
     */
    private static final String ATTR_CONTENT_QUALIFIER = "content-qualifier";

    /**
     * Only the exact value "keep" turns buffering on for the URL request; any other value,
     * including the table entry discard, leaves it off.
     */
    private static final String ATTR_BUFFER_STREAM = "buffer-stream";
    private static final String ATTVAL_BUFFER_KEEP = "keep";
    private static final String ATTVAL_BUFFER_DISCARD = "discard";

    /**
     * Header name under which setAcceptLanguage passes the include's locale list to the remote
     * server.
     */
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * Separator of the locale attribute, so locale="de;en" yields two locales in that order.
     */
    private static final String LOCALES_SEPARATOR = ";";
    /**
     * Context value key set by getContent when the content being rendered has type 1;
     * executeScriptsAndIncludeContent then rejects included content of any other type in a context
     * of type 2.
     */
    private static final String FORCE_XSL_CONTENT = "forceXSL";

    /**
     * include-mode forced for included content of type 2; every other type gets "content,notag"
     * instead.
     */
    private static final String DEFAULT_INCLUDE_MODE = "content-info,notag";

    public static final boolean DEBUG_TRACK = false;

    /**
     * Element names treated as transparent by appendPlainTextContent: their own tags are not
     * written, but their children are.
     */
    private static final Set<String> DMIGNOREINPLAINTEXTMODE = Collections.unmodifiableSet(new HashSet<String>(Arrays
        .asList("rde-html", "rde-html-section")));

    /**
     * One static formatter shared by all instances, used only for the changedat element of diff
     * metadata; the pattern writes year, month and day without separators, then a 24-hour time.
     */
    private static final SynchronizedSimpleDateFormat sdf =
        new SynchronizedSimpleDateFormat(new SimpleDateFormat("yyyyMMdd HH:mm:ss"));

    /**
     * Attribute table of this dynament with one row of five strings per attribute, the attribute
     * name first; the constructor merges it with the standard table, so an attribute added to this
     * class also needs a row here.
     */
    public final static String dmPrivateAttributes[][] = new String[][] {
        { "content", "yes", "yes", "", "" },
        { "locale", "no", "yes", "", null },
        { "depth", "no", "yes", "", "" },
        { "stylesheet", "no", "yes", "", "" },
        { "class", "no", "yes", "", "" },
        { "validfrom", "no", "yes", "", "" },
        { "validto", "no", "yes", "", "" },
        { "track", "no", "yes", "", "" },
        { ATTR_ONERRORSCRIPT, "no", "yes", "", "" },
        { ATTR_PREREQUESTSCRIPT, "no", "yes", "", "" },
        { ATTR_POSTREQUESTSCRIPT, "no", "yes", "", "" },
        { ATTR_CONTENTYPE, "no", "yes", "", "" },
        { "weblet", "no", "yes", "", "" },
        { "method", "no", "yes", "", "" },
        { "include-mode", "no", "yes", "", null },
        { "context-tags", "no", "yes", "", "" },
        { "context-mode", "no", "yes", "", "none" },
        { ATTR_BUFFER_STREAM, "no", "yes", "", ATTVAL_BUFFER_DISCARD },
        { "locale-policy", "no", "yes", "", null },
        { ATTR_ENCODING_FLAGS, "no", "yes", "", null },
        { "metainfo", "no", "yes", "", null },
        { "cache-id", "no", "yes", "", "" },
        { "size-max", "no", "yes", "", "" },
        {"size-swap", "no", "yes", "", ""},
        { ATTR_CONTENTINCLUDE_ATTRIBUTE, "no", "yes", "", "rdeContentInclude" },
        { "project", "no", "yes", "", null },
        { "version", "no", "yes", "", null },
        { ATTR_CONTENT_QUALIFIER, "no", "yes", "", null }
    };

    @Override
    public DynaMentConstants.DynamentType getType() {
        // Also used by doProcess to tag the complexity note with this dynament's type.
        return DynaMentConstants.DynamentType.INCLUDE;
    }

    /**
     * Basic constructor to get the dynament attribute handling of the base class prepared.
     */
    public XmlIncludeDynaMent() {
        // Replaces the attribute definitions of the base class with the standard set plus this
        // class's private rows.
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        // Stays null for an unknown mode and for a mode whose processing fails or defers its work,
        // so callers get no element in those cases.
        Element result = null;
        // Without a mode attribute the dynament behaves as a plain include.
        String mode = getProcessedAttribute(context, "mode", MODE_INCLUDE);
        // complexity: one service call
        XmlDynamentHelper.noteComplexity(getType(), mode, 1);
        // Exact, case-sensitive comparisons, so "Diff" falls through to the error branch below.
        if (MODE_INCLUDE_VERSION.equals(mode)) {
            result = processModeIncludeVersion(context);
        } else if (MODE_DIFF.equals(mode)) {
            result = processModeDiff(context);
        } else if (ATTR_MODE_NOROOT.equals(mode) ||
            MODE_INCLUDE.equals(mode) ||
            ATTR_MODE_PLAINTEXT.equals(mode)) {
            result = processModeInclude(context);
        } else {
            // Unknown modes only report error -314; nothing else in the context changes.
            XmlDynamentHelper.reportError(this, context, -314);
        }
        return result;
    }

    /**
     * Returns a weblet placeholder, a stylesheet placeholder or included content; a URL include
     * returns null here because its content is fetched in doPostProcess.
     */
    private Element processModeInclude(XmlDynaMentProcessingContext context) {
        Element result = null;
        String weblet = getProcessedAttribute(context, "weblet", null);
        // The last argument is true only when no weblet is given; the resulting divider supplies
        // the content id for the stylesheet and content branches and tells whether the content
        // attribute is a URL.
        ProjectContentDivider prjContId =
            XmlDynamentHelper.extractProjectAndContent(this, context, "project",
                "content", BasicStringTool.isEmptyString(weblet));

        // An include outside its validfrom/validto period gets caching time -1 and info 7202; this
        // return happens before rdeLocale is changed, so there is nothing to restore.
        if (!isDateValid(context)) {
            XmlDynamentHelper.handleAttributeCachingtime(this, context, "Include-DynaMent", -1);
            XmlDynamentHelper.reportError(this, context, 7202, "Info",
                "Content '" + prjContId.getContentId() + "' is invalid.");
            return result;
        }

        // Records track-mode with default none on the element, which collectReportingData later
        // reads back.
        XmlDynamentHelper.processAttribute(this, context, true, "track-mode",
            "none");

        String localeString = null;
        String oldLocaleParameterString = null;
        boolean doResetLocale = false;
        // Locales are not computed here for URL includes; doPostProcess builds that list itself
        // from the raw locale attribute.
        if (!prjContId.getIsUrl()) {
            List<Locale> localesList = getLocalesList(context, context.getDynamentElement(), prjContId.getProjectId());
            if (localesList.size() > 0) {
                // The first locale wins: locale="de;en" sets rdeLocale to the string of de, and
                // the previous value is kept so it can be restored after processing.
                localeString = LocaleUtils.toString(localesList.get(0));
                // set parameterLocale for child dynaments
                oldLocaleParameterString = context.getData().getRequestParameters().getParameter("rdeLocale");
                context.getData().getRequestParameters().setParameter("rdeLocale", localeString);
                doResetLocale = true;
            }
        }

        // -1 is the caching-time default for every branch except URLs, which switch it to
        // CACHINGTIME_DEFAULT.
        int cachingTimeDefault = -1;
        if (weblet != null && weblet.length() > 0) {
            // An unknown weblet name reports -311 and leaves the result null.
            if (!WebletCache.existWeblet(weblet)) {
                XmlDynamentHelper.reportError(this, context, -311, "Error", "unknwon weblet:" + weblet);
            } else {
                result = getWebModulePlaceholder(weblet, context);
            }
        } else {
            String stylesheet = getProcessedAttribute(context, "stylesheet", null);
            if (stylesheet != null && stylesheet.length() > 0) {
                // The stylesheet branch takes precedence over the URL and content branches and
                // runs only when the project/content parse reported error code 0.
                if (prjContId.getErrorCode() == 0) {
                    result = getPsxPlaceholder(prjContId, stylesheet, localeString, context);
                }
            } else if (prjContId.getIsUrl()) {
                // The URL branch gets the default project as the project attribute default and
                // marks the dynament for post-processing, where doPostProcess fetches the URL.
                cachingTimeDefault = CACHINGTIME_DEFAULT;
                setAttributeDefaultValue(context, "project", XmlDynamentHelper
                    .getDefaultProjectID(context, null));
                context.getDynamentProcessingInformation().setPostProcess(true);
            } else {
                if (prjContId.getErrorCode() == 0) {
                    // A null allowDraft keeps drafts out of the GetContent request; only
                    // processModeIncludeVersion passes "yes".
                    result = getContent(prjContId, context, null);
                }
            }
        }

        // When processing was aborted, both the caching-time handling and the restore of rdeLocale
        // are skipped, so rdeLocale keeps the value set above.
        if (!isAborted(context)) {
            XmlDynamentHelper.handleAttributeCachingtime(this, context, "Include-DynaMent", cachingTimeDefault);

            if (doResetLocale) {
                // reset parameterLocale for other child dynaments
                XmlDynamentHelper.resetParameterLocale(context, oldLocaleParameterString);
            }
        }
        return result;
    }

    /**
     * Produces an rde-psx element whose single text node is the key built by
     * PSXInformation.buildKey from project, stylesheet, content id, class and a parameter map.
     */
    private Element getPsxPlaceholder(
        final ProjectContentDivider prjCntId,
        final String stylesheet,
        final String localeString,
        final XmlDynaMentProcessingContext context) {

        final Document document = getDocument(context);
        final String dmclass = getProcessedAttribute(context, "class", null);
        // Depth defaults to "5" when the attribute is absent.
        final String depth = getProcessedAttribute(context, "depth", "5");
        // Unlike the other values here, content-qualifier is read unprocessed from the element.
        final String contentQualifier = context.getDynamentElement().getAttribute("content-qualifier");
        final String contextValue = getProcessedAttribute(context, "context", null);
        final String contextScopes = getProcessedAttribute(context, "context-scope", "request");

        ParameterHandler parameters = new MapParameterHandler();
        // cachingtime, locale, depth and track-mode always go into the map, even when null; the
        // optional entries below are added only when set.
        parameters.setParameter("cachingtime", getProcessedAttribute(context, "cachingtime", null));
        parameters.setParameter("locale", localeString);
        parameters.setParameter("depth", depth);
        parameters.setParameter("track-mode", context.getDynamentElement().getAttribute("track-mode"));
        if (!BasicStringTool.isEmptyString(contentQualifier)) {
            parameters.setParameter(ATTR_CONTENT_QUALIFIER, contentQualifier);
        }
        // context-scope, default request, is sent only together with a non-empty context value.
        if (!BasicStringTool.isEmptyString(contextValue)) {
            parameters.setParameter("context", contextValue);
            parameters.setParameter("context-scope", contextScopes);
        }
        String rplStr = PSXInformation.buildKey(prjCntId.getProjectId(), stylesheet, prjCntId.getContentId(), dmclass, parameters);
        Element result = document.createElement("rde-psx");
        result.appendChild(document.createTextNode(rplStr));

        return result;
    }

    /**
     * Returns the Content.
     * 
     * @param prjConId
     * @param context
     * @param allowDraft
     * @return content
     */
    private Element getContent(
        ProjectContentDivider prjConId,
        XmlDynaMentProcessingContext context,
        String allowDraft) {
        Element result = null;
        // Remaining nesting budget for includes; it is checked here and decremented before being
        // passed on.
        int dmCallDepth = XmlDynamentHelper.getDynamentCallDepth(this, context);

        exchange_requestLogger.debug("DynaMent Include process {}/{} depth={} locale={}", new Object[] {
            prjConId.getProjectId(), prjConId.getContentId(), dmCallDepth, context.getLocale() });

        // A budget of zero or less stops the recursion with error 7201 and returns null without
        // any request.
        if (dmCallDepth <= 0) {
            XmlDynamentHelper.reportError(this, context, 7201);
        } else {
            // The nested request gets one less, so a budget of 5 is sent as depth 4 and the next
            // level down sees 4.
            dmCallDepth--;
            // The content currently being rendered is read from the context; when its type is 1,
            // the forceXSL flag makes executeScriptsAndIncludeContent demand type 1 for the
            // included content.
            StandardContent cnt = (StandardContent) context.getValue("rde-rd:content");
            if (cnt != null && cnt.getType() == 1) {
                context.putValue(FORCE_XSL_CONTENT, "yes");
            }

            // The locale attribute is passed as the data locale exactly as processed, e.g. the
            // whole "de;en" string.
            String localesString = getProcessedAttribute(context, "locale", null);
            IoletRequest request =
                new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetContent", null);
            request.setParameter("prjid", prjConId.getProjectId());
            request.setParameter("cntid", prjConId.getContentId());
            request.setParameter("depth", dmCallDepth);
            request.setParameter("dynamentprocessingdata", context.getData());
            request.setParameter("datalocale", localesString);
            if (allowDraft != null) {
                request.setParameter("allow_draft", allowDraft);
            }
            // Lets the nested request accept content in any locale when the outer context was
            // given that permission.
            if (BasicStringTool.isPositive(context.getValue("rde-rd:allowAnyLocale"))) {
                request.setParameter("rde-rd:allowAnyLocale", "yes");
            }

            // add outer DynaMent informations to next DynaMent processing
            request.setParameter("rde-rd:dynamentprocessinformations", (Serializable) context.getDynamentProcessingInformations());

            IoletResponse response = context.handleRequest(request);

            // Process mode, its id and its element are copied from the response;
            // handleProcessModeBreak at the end of this method reacts to them.
            context.setProcessMode((String) response.getParameter("rdeProcessMode"));
            context.setProcessModeId((String) response.getParameter("rdeProcessModeId"));
            context.setProcessModeElement((Element) IoletUtils.getNodeParameter(response,
                "rdeProcessModeElement"));

            // The response is cast to DRPHolder; its debug document is moved into this dynament's
            // debug element and cleared before the protocol is merged, so the merged protocol no
            // longer carries it.
            DRPHolder holder = DRPHolder.class.cast(response);
            if (holder.getDocumentRequestProtocol() != null) {
                if (context.getDynamentProcessingInformation().getDebugElement() != null) {
                    context.getDynamentProcessingInformation().insertDebugInclude(holder.getDocumentRequestProtocol()
                        .getDebugDocument());
                    holder.getDocumentRequestProtocol().setDebugDocument(null);
                }
                // With cachingtime="-1" the nested protocol is told to ignore its minimum leasing
                // time, and below no leasing time is added for the included content.
                if ("-1".equals(getProcessedAttribute(context, "cachingtime", ""))) {
                    DocumentRequestProtocol drp = holder.getDocumentRequestProtocol();
                    drp.ignoreMinLeasingtime("Include-DM/cachingtime=-1");
                }
                context.forceDocumentRequestProtocol().mergeDocumentRequestProtocol(holder.getDocumentRequestProtocol());
            }

            // After an abort no scripts run and the result stays null, but the process-mode break
            // below is still handled.
            if (!isAborted(context)) {
                String mode = getProcessedAttribute(context, "mode", null);

                XmlDynamentHelper.processAttribute(this, context, true, "script-requestparams",
                    "none");

                // Runs the error and post-request scripts and builds the element; the returned
                // object is the StandardContent from the response, used for leasing.
                XmlDynamentHelper.Result resultContent =
                    executeScriptsAndIncludeContent(response, context, prjConId, mode);
                if (resultContent.object != null) {
                    StandardContent content = (StandardContent) resultContent.object;
                    // Leasing time of the included content becomes a minimum in the merged
                    // protocol, keyed by the content's identity, unless cachingtime is -1.
                    long leasingTime = StandardContentUtils.getLeasingTime(prjConId.getProjectId(), content);
                    if (!"-1".equals(getProcessedAttribute(context, "cachingtime", ""))) {
                        context.forceDocumentRequestProtocol().putMinLeasingtime(leasingTime,
                            BAO.StandardContent().getIdentity(content));
                    }
                }
                result = resultContent.resultElement;
            }
            // Runs on every path past the depth check, including aborted ones, so the process mode
            // taken from the response is always acted on.
            XmlDynamentHelper.handleProcessModeBreak(context);
        }

        return result;
    }

    /**
     * Builds weblet placeholder texts.
     * 
     * @param webletName
     * @param context
     * @return the placeholder element
     */
    private Element getWebModulePlaceholder(String webletName, XmlDynaMentProcessingContext context) {
        Document document = getDocument(context);
        String parameter = getProcessedAttribute(context, "content", null);
        // Each direct child of rd:parameter type with a non-empty name adds a query pair, and
        // every pair is prefixed with '?': content "start" with children a=1 and b=2 becomes
        // "start?a=1?b=2".
        if (context.getDynamentElement().hasChildNodes()) {
            Node child = context.getDynamentElement().getFirstChild();
            StringBuilder builder = new StringBuilder(parameter);
            while (child != null) {
                if (child.getNodeType() == Node.ELEMENT_NODE
                    && DOMHelper.isNamespaceAndLocaleName(child, "http://www.elvotec.de/2000/rde/rd",
                        "parameter")) {
                    Element element = (Element) child;
                    String name = element.getAttribute("name");
                    if (!StringUtils.isEmpty(name)) {
                        // The value is the serialized child nodes of the parameter element, so
                        // nested markup becomes part of the string before URL encoding.
                        String value = DOMHelper.toString(element.getChildNodes(), "", false);
                        if (!StringUtils.isEmpty(value)) {
                            // Attribute variables are replaced only when the raw attribute is a
                            // negative value; otherwise the text is encoded as written.
                            if (BasicStringTool.isNegative(element.getAttribute("raw"))) {
                                value = XmlDynamentHelper.replaceAttributeVariable(this, context, true, value);
                            }
                            builder.append('?');
                            builder.append(name);
                            builder.append('=');
                            builder.append(URIHelper.encode(value));
                        } else if (BasicStringTool.isPositive(element.getAttribute("acceptEmptyValue"))) {
                            builder.append('?');
                            builder.append(name);
                            builder.append('=');
                        }
                    }
                }
                child = child.getNextSibling();
            }
            parameter = builder.toString();
        }
        // The placeholder text is wrapped in an rde-web element in the dynament's document.
        Text placeholderNode = document.createTextNode(getWebmoduleString(webletName, parameter));
        Element result = document.createElement("rde-web");
        result.appendChild(placeholderNode);
        return result;
    }

    /**
     * Weblet "nav" with parameter "start?a=1" gives "#RDE-WEB:nav/$$parameter:??start?a=1/#".
     */
    private String getWebmoduleString(String webletName, String parameter) {
        final StringBuilder buf = new StringBuilder();
        buf.append("#RDE-WEB:");
        buf.append(webletName);
        buf.append("/$$parameter:??");
        buf.append(parameter);
        buf.append("/#");
        String result = buf.toString();
        return result;
    }

    /**
     * Both validfrom and validto empty means valid; otherwise the pair is handed to
     * PeriodBao.isInTime, and a single bound is passed along with an empty other bound.
     */
    private boolean isDateValid(XmlDynaMentProcessingContext context) {
        boolean valid = true;
        String dateFrom = getProcessedAttribute(context, "validfrom", null);
        String dateTo = getProcessedAttribute(context, "validto", null);
        if (dateFrom.length() > 0 || dateTo.length() > 0) {
            valid = PeriodBao.isInTime(dateFrom, dateTo);
        }
        return valid;
    }

    /**
     * The response is either a Message or a StandardContent; a message may be replaced by on-error
     * script output, and content may be replaced by post-request script output before
     * includeContent builds the element. result.object keeps the content from the response, not
     * the script replacement.
     */
    private XmlDynamentHelper.Result executeScriptsAndIncludeContent(
        IoletResponse response,
        XmlProcessingContext context,
        ProjectContentDivider projectContentDivider,
        String mode) {
        XmlDynamentHelper.Result result = new XmlDynamentHelper.Result();

        // onerrorscript
        if (IoletUtils.isMessage(response)) {
            String onErrorScriptFileName = context.getDynamentElement().getAttribute(ATTR_ONERRORSCRIPT);
            if (onErrorScriptFileName != null && onErrorScriptFileName.length() > 0) {
                // The script name is resolved in the project of the included content; error codes
                // of zero or above are accepted.
                ProjectContentDivider errorPrjCnt =
                    new ProjectContentDivider(projectContentDivider.getProjectId(), onErrorScriptFileName, true);
                if (errorPrjCnt.getErrorCode() >= 0) {
                    IoletRequest request =
                        new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT,
                            "ExecutePythonScript", errorPrjCnt.getContentId());
                    request.setParameter("prjid", errorPrjCnt.getProjectId());
                    request.setParameter("info", "yes");
                    // Tells the on-error script which content failed to load.
                    request.setParameter("python_contentid", projectContentDivider.getContentId());
                    request.setParameter("dynamentprocessingdata", context.getData());

                    String requestParamsAttr =
                            context.getDynamentElement().getAttribute("script-requestparams");
                    // The script sees request parameters through a weblet request shaped by
                    // script-requestparams; handleRequestParametersReadWriteFlag copies its
                    // changes back after a successful run.
                    DSWebletRequest webletRequest = XmlDynamentHelper.createWebletRequest(context.getData().getRequestParameters(), requestParamsAttr);
                    request.setParameter("paramWebletRequest", webletRequest);


                    IoletResponse scriptResponse = context.handleRequest(request);
                    if (!IoletUtils.isMessage(scriptResponse)) {
                        Object resultObj = scriptResponse.getValue();
                        // A script that returns null leaves the original message response in
                        // place, so the error below is still reported.
                        if (resultObj != null) {
                            webletRequest = (DSWebletRequest)scriptResponse.getParameter("paramWebletRequest");
                            XmlDynamentHelper.handleRequestParametersReadWriteFlag(
                                context.getData().getRequestParameters(),
                                webletRequest,
                                requestParamsAttr);
                            String contentText = resultObj.toString();
                            // The script's text replaces the failed response as new content of
                            // type 0 in the included content's project and the context locale.
                            response =
                                new IoletResponseImpl(buildContent(
                                    contentText,
                                    (short) 0,
                                    projectContentDivider.getProjectId(),
                                    context.getLocale()));
                        }
                    } else {
                        Message msg = (Message) scriptResponse.getValue();
                        XmlDynamentHelper.reportError(this, context, -7512, "Error",
                            "On-error script failed: \"" + msg.getText() + "\".");
                    }
                } else {
                    XmlDynamentHelper.reportError(this, context, -320, "Error",
                        ATTR_ONERRORSCRIPT + '=' + onErrorScriptFileName);
                }

            }
            if (IoletUtils.isMessage(response)) {
                Message message = (Message) response.getValue();

                // Error code selection: the context's code, else -7501, and a dynament_errorcode
                // parameter in the response overrides both, e.g. "7204" routes to the debug report
                // below.
                int error_code = getErrorCode(context);
                if (error_code == 0) {
                    error_code = -7501;
                }
                if (response.getParameter("dynament_errorcode") != null) {
                    error_code =
                        BasicStringTool.toInt(response.getParameter("dynament_errorcode"), error_code);
                }

                // Code 7204 is reported through reportErrorDebug; every other code goes through
                // reportError with the same text.
                if (error_code == 7204) {
                    XmlDynamentHelper.reportErrorDebug(this, context, error_code,
                        "Error", "Content error for content=" +
                            projectContentDivider.getContentId() + ": codes=" + message.getCode() + " message=" +
                            message.getErrorCode() + "/" + message.getText() +
                            " (inaccessible or unexpected content type?).");
                } else {
                    XmlDynamentHelper.reportError(this, context, error_code, "Error",
                        "Content error for content=" + projectContentDivider.getContentId() + ": codes=" +
                            message.getCode() + " message=" + message.getErrorCode() + "/" + message.getText() +
                            " (inaccessible or unexpected content type?).");
                }

                exchange_requestLogger.debug("DynaMent Include process {}/{} locale={}", new Object[] {
                    projectContentDivider.getProjectId(), projectContentDivider.getContentId(), context.getLocale() });
            }
        }
        if (!IoletUtils.isMessage(response)) {
            result.object = response.getValue();
            // postrequestscript
            StandardContent content = (StandardContent) result.object;

            // override the include-mode
            if (2 == content.getType()) {
                XmlDynamentHelper.processAttribute(this, context, true,
                    "include-mode", DEFAULT_INCLUDE_MODE);
            } else {
                XmlDynamentHelper.processAttribute(this, context, true,
                    "include-mode", "content,notag");
            }

            // check for forceXSL
            if (context.getType() == 2 &&
                BasicStringTool.isPositive(context.getValue(FORCE_XSL_CONTENT)) &&
                content.getType() != 1) {
                XmlDynamentHelper.reportError(this, context, -7504, "Error",
                    "XSL required.");
            } else {
                // supported types for post-processing
                if (content.getType() == 0 ||
                    content.getType() == 1 ||
                    content.getType() == 4 ||
                    content.getType() == 7) {
                    String postRequestSriptFileName = context.getDynamentElement().getAttribute(ATTR_POSTREQUESTSCRIPT);
                    if (postRequestSriptFileName != null && postRequestSriptFileName.length() > 0) {
                        ProjectContentDivider prjCnt =
                            new ProjectContentDivider(projectContentDivider.getProjectId(),
                                postRequestSriptFileName, true);
                        if (prjCnt.getErrorCode() >= 0) {
                            // The script receives the processed content as text plus the content's
                            // type name, and the content's locale is kept for the rebuilt content.
                            ContentData data = content.getProcessedContentData();
                            Locale locale = BAO.ContentData().getLocale(data);
                            String contentText = ContentUtilities.getContentDataAsString(data,
                                content.getType());

                            IoletRequest request =
                                new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT,
                                    "ExecutePythonScript", prjCnt.getContentId());
                            request.setParameter("prjid", prjCnt.getProjectId());
                            request.setParameter("python_content", contentText);
                            request.setParameter("python_type", BAO.StandardContent().getTypeName(content));
                            request.setParameter("info", "yes");
                            request.setParameter("dynamentprocessingdata", context.getData());

                            String requestParamsAttr =
                                    context.getDynamentElement().getAttribute("script-requestparams");
                            DSWebletRequest webletRequest = XmlDynamentHelper.createWebletRequest(context.getData().getRequestParameters(), requestParamsAttr);
                            request.setParameter("paramWebletRequest", webletRequest);

                            IoletResponse scriptResponse = context.handleRequest(request);

                            // A null response or null value reports warning -7511, with the
                            // script's pythonError text when present, and leaves the content
                            // unchanged.
                            if (scriptResponse == null || scriptResponse.getValue() == null) {
                                String msgText;
                                if (scriptResponse != null && scriptResponse.getParameter("pythonError") != null) {
                                    msgText = "Script error: \"" + ((Message) scriptResponse.getParameter("pythonError")).getText() + "\".";
                                } else {
                                    msgText = "Script error: no error message available.";
                                }
                                XmlDynamentHelper.reportError(this, context, -7511, "Warn", msgText);
                            } else {
                                webletRequest = (DSWebletRequest)scriptResponse.getParameter("paramWebletRequest");
                                XmlDynamentHelper.handleRequestParametersReadWriteFlag(context.getData().getRequestParameters(), webletRequest, requestParamsAttr);
                                Object pr = scriptResponse.getValue();
                                if (pr != null) {
                                    contentText = pr.toString();

                                    short type = content.getType();
                                    // Script output for type 7 is rebuilt as type 0; every other
                                    // type keeps its own type.
                                    if (type == 7) {
                                        type = 0;
                                    }
                                    content = buildContent(contentText, type, projectContentDivider.getProjectId(), locale);
                                }
                            }
                        } else {
                            XmlDynamentHelper.reportError(this, context, -320, "Error",
                                ATTR_POSTREQUESTSCRIPT + '=' + postRequestSriptFileName);
                        }
                    }
                }
                // Built from the possibly replaced content, with the project and content ids of
                // the original include.
                result.resultElement =
                    includeContent(context, content, projectContentDivider.getProjectId(), projectContentDivider
                        .getContentId(), mode);
            }
        }
        return result;
    }

    private Element includeContent(XmlProcessingContext context, StandardContent content, String projectId, String cntID, String mode) {

        if (mode != null) {
            // Lowercasing makes "TEXT" and "NoRoot" match the mode constants.
            mode = BasicStringTool.toLowerCase(mode);
        }

        // addOn-Hook to modify imported content:
        content = fireOnContentInclude(context, content);

        Document document = getDocument(context);

        if (ATTR_MODE_NOROOT.equals(mode)) {
            // noroot is turned into tag="notag" on the dynament element and the mode is cleared,
            // so no CDATA conversion happens.
            context.getDynamentElement().setAttribute("tag", "notag");
            mode = null;
        }

        // locale for the drp
        Locale locale = null;

        // reset inner Content
        Element result = null;
        switch (content.getType()) {
            // Types 0, 1 and 7 carry a DOM document; the root element is taken as it is, still
            // belonging to the content's document.
            case 0:
            case 1:
            case 7:
                {
                    ContentData contData = content.getProcessedContentData();
                    if (contData != null) {
                        locale = BAO.ContentData().getLocale(contData);
                        Document doc = (Document) contData.get();
                        if (doc != null) {
                            result = doc.getDocumentElement();

                            // if mode equals text, the content is inserted as CDATA section
                            if (ATTR_MODE_PLAINTEXT.equals(mode)) {
                                Node cdataNode = document.createCDATASection("");

                                // Type 7 renders the whole tree, root included, as plain text via
                                // appendPlainTextContent; other types serialize only the root's
                                // children, so <r><a>x</a></r> gives "<a>x</a>".
                                if (content.getType() == 7) {
                                    StringBuilder buffer = new StringBuilder();
                                    appendPlainTextContent(buffer, result);
                                    cdataNode.setNodeValue(buffer.toString());
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    // only the children, not the root element itself
                                    Node child = result.getFirstChild();
                                    while (child != null) {
                                        sb.append(DOMHelper.toString(child));
                                        child = child.getNextSibling();
                                    }
                                    cdataNode.setNodeValue(sb.toString());
                                }

                                // The CDATA section goes into a new element named like the
                                // original root and created in the dynament's document.
                                result = DOMHelper.createElementNS(document, result.getNodeName());
                                result.appendChild(cdataNode);
                            }
                        }
                    }
                    // Reporting data is collected for types 0, 1 and 7 only, and
                    // collectReportingData itself acts on types 0 and 7.
                    collectReportingData(context, content, projectId, cntID);
                    break;
                }
            case 2:
                {
                    // Type 2 produces no content element here; its meta element becomes the result
                    // further down.
                    result = null;
                    break;
                }
            case 4:
                {
                    // Type 4 text becomes a comment inside a SCRIPT element with language
                    // JavaScript, and the content's locale is kept for the protocol.
                    TextData data = (TextData) content.getProcessedContentData();
                    if (data != null) {
                        locale = BAO.ContentData().getLocale(data);
                        String text = BAO.TextData().getText(data);

                        result = document.createElement("SCRIPT");
                        result.setAttribute("language", "JavaScript");

                        result.appendChild(document.createComment(text));
                    }
                    break;
                }
            default:
                // Any other type is represented by its metadata element.
                result = BAO.StandardContent().getMetaData(content, document);
                break;
        }

        Element includeResult = null;
        String includeModeString =
            context.getDynamentElement().getAttribute("include-mode");
        Map<String, String> includeModeMap =
            StringTool.extractParameterstringIntoMap(includeModeString, null,
                "notag");
        // The content key is removed from the include-mode map before the map goes to
        // toXmlInfoElement; only a non-empty value makes the content element the returned result.
        String contentTagName = includeModeMap.remove("content");
        if (!BasicStringTool.isEmptyString(contentTagName)) {
            includeResult = result;
        }

        Element meta = null;

        ContentData data = content.getProcessedContentData();
        // Without processed data no meta element is built, nothing is inserted next to the
        // dynament, and type 2 returns null.
        if (data != null) {
            // processed value exists
            String contentIncludeAttribute =
                context.getDynamentElement().getAttribute(ATTR_CONTENTINCLUDE_ATTRIBUTE);

            // context-tags attribute
            String contextMode = null;
            Map<String, String> contextTagsMap = null;

            String contextTagsString =
                context.getDynamentElement().getAttribute("context-tags");
            // context-mode is read only when context-tags is set; the mode then serves as the
            // default value when context-tags is split into a map.
            if (!BasicStringTool.isEmptyString(contextTagsString)) {
                contextMode =
                    context.getDynamentElement().getAttribute("context-mode");
                contextTagsMap =
                    StringTool.extractParameterstringIntoMap(contextTagsString,
                        DynaMentConstants.CONTEXTMODE_ALLOWEDVALUES,
                        contextMode);
            }

            // metainfo attribute
            String metainfoString =
                context.getDynamentElement().getAttribute("metainfo");
            Map<String, String> metainfoMap =
                StringTool.extractParameterstringIntoMap(metainfoString, null,
                    "notag");

            // base <rde-rd:contentinclude-result>
            meta =
                BAO.StandardContent().toXmlInfoElement(content, document, data,
                    "rde-rd:contentinclude-result",
                    null, "",
                    BAO.ContentData().getLocale(data), contextTagsMap,
                    contextMode, includeModeMap,
                    metainfoString, metainfoMap,
                    contentIncludeAttribute,
                    content.getType() == 2 ? 1 : 0);

            String localeString =
                context.getDynamentElement().getAttribute("locale");
            // locale-policy defaults to "any"; an unknown name also falls back to ANY here, unlike
            // getLocalesList, which falls back to DEFAULT.
            String localePolicyString =
                StringUtils.defaultIfEmpty(context.getDynamentElement().getAttribute(
                    "locale-policy"), "any");
            Project project = ProjectPropertyUtils.getProject(content.getDbIdent().getProjectId());
            Locale requestedLocale = LocaleUtils.toLocale(localeString, context.getBaseSession().getLocale());
            LocalePolicy localePolicy =
                EnumHelper.valueOf(LocalePolicy.class, BasicStringTool.toUpperCase(localePolicyString), LocalePolicy.ANY);
            // The policy locales decide which locales the attribute paths of the attributepath
            // attribute are resolved in when handleAttributePaths fills the meta element.
            Locale[] policyLocales = project.getPolicyLocales(requestedLocale, localePolicy);
            String attributePath = context.getDynamentElement().getAttribute("attributepath");
            Map<String, String> attributePaths =
                TargetDynamentCreationCallback.splitAttributePath(attributePath);
            TargetDynamentCreationCallback.handleAttributePaths(content, attributePaths, policyLocales, meta);

            // for images single tag
            if (content.getType() == 2) {
                // Type 2 returns the meta element as its single tag, replacing any content element
                // chosen above.
                includeResult = meta;
            } else {
                // Walks the meta element's children from last to first and inserts a deep-imported
                // copy of each element child via insertBefore with the dynament element; text
                // children are skipped.
                Node node = meta.getLastChild();
                while (node != null) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        // import all child elements
                        Node impNode = document.importNode(node, true);
                        XmlDynamentHelper.insertBefore(impNode, context.getDynamentElement());
                    }
                    node = node.getPreviousSibling();
                }
            }
        }

        // inform DocumentRequestProtocol who has this content included
        if (content.getType() == 0 ||
            content.getType() == 7) {
            context.forceDocumentRequestProtocol().addIncludedContentXML(projectId, cntID, locale);
        } else {
            if (content.getType() != 4) {
                context.forceDocumentRequestProtocol().addIncludedContentXSL(projectId, cntID, locale);
            }
        }
        return includeResult;
    }

    /**
     * Writes elements as bare start and end tags without attributes and appends node values
     * unescaped: <p class="x">a<rde-html>b</rde-html></p> becomes "<p>ab</p>", because rde-html
     * loses its tags.
     */
    private StringBuilder appendPlainTextContent(final StringBuilder buffer, final Node currentNode) {
        boolean isElement = currentNode.getNodeType() == Node.ELEMENT_NODE;
        String nodeName = currentNode.getNodeName();
        if (isElement && nodeName != null && nodeName.length() > 0 && DMIGNOREINPLAINTEXTMODE.contains(nodeName)) {
            isElement = false;
        }

        if (isElement) {
            buffer.append('<').append(nodeName).append('>');
        }
        // Element nodes have a null node value, so only text-like nodes add characters here.
        if (currentNode.getNodeValue() != null) {
            buffer.append(currentNode.getNodeValue());
        }

        NodeList nodeList = currentNode.getChildNodes();
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                appendPlainTextContent(buffer, nodeList.item(i));
            }
        }

        if (isElement) {
            buffer.append("</").append(nodeName).append('>');
        }
        return buffer;
    }

    /**
     * Wraps script output in a new StandardContent named PostRequestContent in the given project;
     * the data is also set as processed data, which is what includeContent reads.
     */
    private StandardContent buildContent(String contentText, short contentType, String projectId, Locale locale) {
        StandardContent result = BAO.StandardContent().newStandardContent(contentType, "PostRequestContent", "", projectId);
        ContentData data = ContentUtilities.buildContentData(contentText, contentType, locale);
        BAO.StandardContent().add(result, data);
        result.setProcessedContentData(data);
        return result;
    }

    /**
     * Returns a Result whose object is an IoletResponse holding content or a Message; every
     * failure, including any Throwable thrown around the request, becomes a message response plus
     * a reported error.
     */
    private XmlDynamentHelper.Result getUrlContent(
        XmlWebServerProcessingContext context,
        String urlText,
        String projectId,
        String expectedContentType,
        List<Locale> localesList,
        String timeout) {
        XmlDynamentHelper.Result result = new XmlDynamentHelper.Result();
        Element dynament = context.getDynamentElement();

        if (expectedContentType == null) {
            expectedContentType = "";
        }

        String method = dynament.getAttribute("method");
        // method defaults to GET before the pre-request script sees it.
        if (method == null || method.length() == 0) {
            method = "GET";
        }

        Map<String, String> header = new HashMap<String, String>();
        // Accept-Language is set only when the include has locales.
        if (localesList.size() > 0) {
            setAcceptLanguage(localesList, header);
        }

        // prerequestscript
        String preRequestScriptFileName = dynament.getAttribute(ATTR_PREREQUESTSCRIPT);
        // A pre-request script may rewrite URL, method, header and content type; its request
        // parameter changes are copied back through the read/write flag.
        if (preRequestScriptFileName != null && preRequestScriptFileName.length() > 0) {
            ProjectContentDivider prjConId =
                new ProjectContentDivider(projectId, preRequestScriptFileName, true);
            if (prjConId.getErrorCode() >= 0) {
                IoletRequest request =
                    new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT,
                        "ExecutePythonScript", prjConId.getContentId());
                request.setParameter("prjid", prjConId.getProjectId());
                request.setParameter("info", "yes");
                request.setParameter("python_url", urlText);
                request.setParameter("python_method", method);
                request.setParameter("python_header", ((Serializable) header));
                request.setParameter("python_contenttype", expectedContentType);
                request.setParameter("dynamentprocessingdata", context.getData());

                String requestParamsAttr =
                        dynament.getAttribute("script-requestparams");
                DSWebletRequest webletRequest = XmlDynamentHelper.createWebletRequest(context.getData().getRequestParameters(), requestParamsAttr);
                request.setParameter("paramWebletRequest", webletRequest);

                IoletResponse response = context.handleRequest(request);
                if (!IoletUtils.isMessage(response)) {
                    webletRequest = (DSWebletRequest)response.getParameter("paramWebletRequest");
                    XmlDynamentHelper.handleRequestParametersReadWriteFlag(context.getData().getRequestParameters(), webletRequest, requestParamsAttr);
                    // All four values are replaced from the script response; a header parameter
                    // that is not a Map becomes null, and the http-headers block below creates a
                    // new map in that case.
                    expectedContentType = (String) response.getParameter("contenttype");
                    urlText = (String) response.getParameter("url");
                    method = (String) response.getParameter("method");
                    Object o = response.getParameter("header");
                    if (o instanceof Map<?, ?>) {
                        header = (Map<String, String>) response.getParameter("header");
                    } else {
                        header = null;
                    }
                } else {
                    // A failing pre-request script reports only info 7601 and the request
                    // continues with the original values.
                    Message msg = (Message) response.getValue();
                    XmlDynamentHelper.reportError(this, context, 7601, "Info",
                        "Pre-request script failed: \"" + msg.getText() + "\".");
                }
            } else {
                XmlDynamentHelper.reportError(this, context, -320, "Error",
                    ATTR_PREREQUESTSCRIPT + '=' + preRequestScriptFileName);
            }
        }

        try {
            // Repeated because the pre-request script may have set the method to null or empty.
            if (method == null || method.length() == 0) {
                method = "GET";
            }

            // A null URL, for example one returned by the pre-request script, ends in warning
            // -7503.
            if (urlText != null) {
                // prevent "" to time out immediately
                if (BasicStringTool.isEmptyString(timeout)) {
                    // An empty timeout falls back to the system property with default "0", so an
                    // empty attribute does not mean a zero wait.
                    timeout = SysProp.getProperty("reddot.xmaps.content.request.timeout", "0");
                }

                // Seconds to milliseconds: timeout "30" gives 30000; zero or less selects the
                // inline run below.
                long timeoutMSec = 1000L * BasicStringTool.toLong(timeout);

                contentLogger.info("getUrlContent: timeout={}/url={}", new Object[] { timeoutMSec, urlText });

                Object monitor = new Object();

                String bufferStreamStr = dynament.getAttribute(ATTR_BUFFER_STREAM);
                boolean bufferStream = ATTVAL_BUFFER_KEEP.equals(bufferStreamStr) ? true : false;

                int subtypeDeclarationFlag = 0;
                int xmlUTF_8Flag = 0;
                int forceEncodingType = 0;
                String encodingFlags = dynament.getAttribute(ATTR_ENCODING_FLAGS);
                // Tokens are trimmed and matched case-insensitively, unknown tokens are ignored,
                // and a later token overrides an earlier one for the same flag:
                // "subtype_declaration_use;subtype_declaration_none" leaves that flag at 0.
                if (encodingFlags != null && encodingFlags.length() > 0) {
                    StringTokenizer tokenizer = new StringTokenizer(encodingFlags, ";");
                    String token;
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken().trim();
                        if ("subtype_declaration_use".equalsIgnoreCase(token)) {
                            subtypeDeclarationFlag = 2;
                        } else if ("subtype_declaration_none".equalsIgnoreCase(token)) {
                            subtypeDeclarationFlag = 0;
                        } else if ("subtype_declaration_force".equalsIgnoreCase(token)) {
                            subtypeDeclarationFlag = 1;
                        } else if ("utf-8_guess".equalsIgnoreCase(token)) {
                            xmlUTF_8Flag = 1;
                        } else if ("xml_default_utf-8".equalsIgnoreCase(token)) {
                            xmlUTF_8Flag = 0;
                        } else if ("force_encoding_type_xml".equalsIgnoreCase(token)) {
                            forceEncodingType = 2;
                        } else if ("force_encoding_type_html".equalsIgnoreCase(token)) {
                            forceEncodingType = 1;
                        }
                    }
                }

                // Each rde-rd:http-header child adds its name and text value; a repeated name
                // overwrites the earlier value in the map.
                Node headers = DOMHelper.getChildElementByName(dynament, "rde-rd:http-headers");
                if (headers != null) {
                    if (header == null) {
                        header = new HashMap<String, String>();
                    }
                    List<Element> headerList = DOMHelper.getChildElementsByName(headers, "rde-rd:http-header");
                    for (Element element : headerList) {
                        String name = element.getAttribute("name");
                        String value = DOMHelper.getTextValuesFromElement(element, false);
                        header.put(name, value);
                    }
                }

                int resultCISType = 9;

                // size-max is given in kilobytes: "64" becomes 65536.
                int maxSize = (BasicStringTool.toInt(dynament.getAttribute("size-max")) * 1024);

                // Get the contentinclude-attribute.
                String contentinclude_attribute = dynament.getAttribute(ATTR_CONTENTINCLUDE_ATTRIBUTE);

                // Get the default locale for the project to determine the expected locale of the document
                Project project = ProjectPropertyUtils.getProject(projectId);
                // The project's default locale is passed as the expected locale of the fetched
                // document.
                Locale projectLocale = project.getDefaultLocale();

                GetUrlContentRequest contentRequest =
                    new GetUrlContentRequest(
                        context, monitor, urlText,
                        method, expectedContentType,
                        resultCISType, header,
                        context.getBaseSession().getId(),
                        subtypeDeclarationFlag,
                        xmlUTF_8Flag, forceEncodingType, maxSize,
                        contentinclude_attribute,
                        projectLocale);

                // The request starts while this thread holds the monitor that was also handed to
                // the request; if the request notifies under that monitor, its notification cannot
                // arrive before wait() begins.
                if (timeoutMSec > 0) {
                    synchronized (monitor) {
                        contentRequest.setBufferStream(bufferStream);
                        contentRequest.start();
                        try {
                            // An interrupt is only logged; the finished check below then decides
                            // between success, timeout and failure.
                            monitor.wait(timeoutMSec);
                        } catch (InterruptedException e) {
                            e.printStackTrace(Console.ignore);
                        }
                    }
                } else {
                    // With no positive timeout, runMe(false) runs the request in this thread and
                    // there is no time limit.
                    contentRequest.runMe(false);
                }

                boolean requestFinished = contentRequest.isFinished();
                boolean requestSuccessful =
                    requestFinished && contentRequest.getResultException() == null;

                // An unfinished request is interrupted and later reported as timeout -7901.
                if (!requestFinished) {
                    contentRequest.interrupt();
                }

                if (requestSuccessful) {
                    // Finished without exception but without content gives the message "got no
                    // content" and info 7203.
                    if (contentRequest.getResultContent() == null) {
                        result.object = new IoletResponseImpl(new Message("got no content"));
                        XmlDynamentHelper.reportError(this, context, 7203, "Info",
                            "No content at '" + urlText + "'.");
                    } else {
                        IoletResponse standardContentResponse =
                            contentRequest.createStandardContentResponse(context.getBaseSession(), projectId, contentinclude_attribute);
                        result.object = standardContentResponse;
                        if (!IoletUtils.isMessage(standardContentResponse)) {
                            // When the result type is 2 and a cache-id is set, a replicated copy
                            // of the content is renamed to the cache-id, run through import-dm
                            // processing and bound in the repository under a key of cache-id and
                            // project.
                            if(contentRequest.getResultCISType() == 2) {
                                String cacheId = dynament.getAttribute("cache-id");
                                if(!BasicStringTool.isEmptyString(cacheId)) {
                                    StandardContent content  =
                                            DBReplicationVisitor.defaultReplicate(
                                                    (StandardContent)standardContentResponse.getValue());

                                    // apply the cache-id to the generated content
                                    content.setName(cacheId);

                                    // import the content as import-dm would do
                                    List<Locale> localeList = new ArrayList<Locale>();
                                    // Locale order for the import: project default, request
                                    // locale, then all project locales, so a locale may appear
                                    // more than once.
                                    localeList.add(project.getDefaultLocale());
                                    localeList.add(context.getLocale());
                                    localeList.addAll(project.getLocalesAsList());

                                    Element importDmNode = DOMHelper.getChildElementByName(
                                            context.getDynamentElement(),
                                            "rde-rd:import");
                                    try {
                                        ImportDynaMentHelper.processImportDm(
                                            context.getBaseSession(), content, importDmNode, localeList);
                                    } catch(ImportContentException ex) {
                                        String msg = ex.getMessage(context.getBaseSession().getResourceBundle(), content.getName());
                                        // An import failure replaces result.object with the
                                        // message and reports -7513; the repository binding below
                                        // still runs.
                                        result.object = new IoletResponseImpl(new Message(msg));
                                        XmlDynamentHelper.reportError(this, context, -7513, "Error",
                                            "Content error for '" + urlText + "': \"" + msg + "\".");
                                    }

                                    // store the content in the repository
                                    String cacheLookupName = ObjectNamingKeyUtils.getContentStructuredKey(
                                            "xmaps.content", cacheId, projectId);
                                    RepositoryUtils.bindObject(context.getBaseSession(), cacheLookupName,
                                                               RepositoryContentItem.ReferenceType.CONTENT, content,
                                                               BAO.StandardContent().getCacheSize(content));
                                }
                            }
                        }
                    }
                } else if (!contentRequest.isFinished()) {
                    // timeout
                    result.object = new IoletResponseImpl(new Message("UrlRequestTimeout"));
                    XmlDynamentHelper.reportError(this, context, -7901,
                        "Warn", "Timeout for url '" + urlText + "'.");
                } else {
                    // A finished request with an exception reports -7502 and passes the
                    // exception's message on as the message response.
                    String msg = contentRequest.getResultException().getMessage();
                    result.object = new IoletResponseImpl(new Message(msg));
                    XmlDynamentHelper.reportError(this, context, -7502,
                        "Error",
                        "Content error for '" + urlText + "': \"" + msg + "\".");
                }
            } else {
                result.object = new IoletResponseImpl(new Message("no Url specified"));
                XmlDynamentHelper.reportError(this, context, -7503,
                    "Warn", "No Url specified.");
            }
        } catch (Throwable t) {
            // catch everything here
            logLogger.info("", t, new Object[0]);

            // Any Throwable, errors included, becomes a message response and warning -311, so the
            // chain in doPostProcess still runs.
            result.object = new IoletResponseImpl(new Message("Unexpected error occurs:" + t.getMessage()));
            XmlDynamentHelper.reportError(this, context, -311,
                "Warn", "Unexpected error occured: \"" + t.getMessage() + "\".");
        }

        return result;
    }

    @Override
    public Element doPostProcess(XmlWebServerProcessingContext context) {
        // The whole URL fetch and include are timed as one transaction.
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("XmlIncludeDynaMent.doPostProcess");

        // Locales come only from the raw locale attribute here; locale-policy is not applied
        // because no processing context or project id is passed.
        List<Locale> localesList = getLocalesList(null, context.getDynamentElement(), null);

        // project and content are read unprocessed; the content attribute is the URL handed to
        // getUrlContent.
        ProjectContentDivider prjConId =
            new ProjectContentDivider(context.getDynamentElement().getAttribute("project"), context.getDynamentElement()
                .getAttribute("content"), true);
        String expectedContentType = context.getDynamentElement().getAttribute(ATTR_CONTENTYPE);
        String timeout = context.getDynamentElement().getAttribute("timeout");
        XmlDynamentHelper.Result result =
            getUrlContent(context, prjConId.getContentId(), prjConId.getProjectId(),
                expectedContentType, localesList, timeout);

        String mode = context.getDynamentElement().getAttribute("mode");
        // The URL response, content or message, goes through the same script and include chain as
        // project content.
        result =
            executeScriptsAndIncludeContent((IoletResponse) result.object, context, prjConId, mode);
        if (result.resultElement != null) {
            // The dynament's attributes are copied onto the resulting element only when an element
            // was built.
            XmlDynamentHelper.copyAttributes(context.getDynamentElement(), result.resultElement);
        }
        ResponseTimer.endTransaction(rtt);
        return result.resultElement;
    }

    // utils *********************************************************************
    private List<Locale> getLocalesList(XmlDynaMentProcessingContext context, Element dynamentElement, String prjID) {
        // Explicit locales come first, then the locales of the locale policy, so the list can hold
        // duplicates.
        List<Locale> result = new ArrayList<Locale>();
        String localesString;
        // A null context means raw attribute access, as in doPostProcess; otherwise the processed
        // attribute is used.
        if (context == null) {
            localesString = dynamentElement.getAttribute("locale");
        } else {
            localesString = getProcessedAttribute(context, "locale", null);
        }

        if (!BasicStringTool.isEmptyString(localesString)) {
            StringTokenizer tokenizer = new StringTokenizer(localesString, LOCALES_SEPARATOR);
            while (tokenizer.hasMoreTokens()) {
                result.add(LocaleUtils.toLocale(tokenizer.nextToken()));
            }
        }
        // Policy locales are added only when both a project id and a context are given; an unknown
        // policy name falls back to DEFAULT.
        if (prjID != null && context != null) {
            // The project ID might be null at this point, i.e.
            // when includeUrl is used. Thus we have to check whether
            // the project ID was set correctly.
            String localePolicyString =
                getProcessedAttribute(context, "locale-policy", null);
            if (!BasicStringTool.isEmptyString(localePolicyString)) {
                Project projectObj = ProjectPropertyUtils.getProject(prjID);
                Locale userLocale = context.getBaseSession().getLocale();
                LocalePolicy localePolicy =
                    EnumHelper.valueOf(LocalePolicy.class, BasicStringTool.toUpperCase(localePolicyString),
                        LocalePolicy.DEFAULT);
                List<Locale> localePolicyList =
                    LocalePolicyUtils.getEffectiveLocaleOrder(userLocale, projectObj, localePolicy);
                result.addAll(localePolicyList);
            }
        }
        return result;
    }

    /**
     * Locales are joined with commas in list order without quality values, so three locales become
     * "a,b,c" with each part from LocaleUtils.toString.
     */
    private void setAcceptLanguage(List<Locale> localesList, Map<String, String> header) {
        StringBuilder buffer = new StringBuilder();
        if (!localesList.isEmpty()) {
            // looks unusual, but we'll pass the user's locale
            // preference to the remote server
            buffer.append(LocaleUtils.toString(localesList.get(0)));

            for (int i = 1; i < localesList.size(); i++) {
                buffer.append(',');
                buffer.append(LocaleUtils.toString(localesList.get(i)));
            }

            header.put(ACCEPT_LANGUAGE, buffer.toString());
        }
    }

    /**
     * Whenever new content types are introduced please make sure that those are actually tracked.
     *
     * @param context
     * @param content
     * @param projectId
     * @param contentId
     */
    private void collectReportingData(XmlProcessingContext context, StandardContent content, String projectId,
        String contentId) {
        // Acts on types 0 and 7 only, and only when the context has a weblet request and the
        // thread info holds a ReportDataCollector.
        switch (content.getType()) {
            case 0:
            case 7:
                {
                    DSWebletRequest request = (DSWebletRequest) context.getWebletRequest();
                    if (request != null) {
                        ReportDataCollector dataCollector =
                            (ReportDataCollector) ThreadCenter.getThreadInfo().getParameter(ReportDataCollector.class);
                        if (dataCollector != null) {
                            String trackMode = context.getDynamentElement().getAttribute("track-mode");
                            ProjectContentDivider projectCntDiv =
                                new ProjectContentDivider(projectId, contentId, true);
                            ContentGroup group = content.getContentGroup();
                            String groupPath;
                            if (group != null) {
                                // For projects where getProjectUniquess is true, the group path
                                // has '/' replaced by '.', so "/news/sport" becomes ".news.sport";
                                // other projects keep the path as is.
                                if (ProjectPropertyUtils.getProjectUniquess(projectId)) {
                                    groupPath = group.getPath();
                                    groupPath = BasicStringTool.replace(groupPath, "/", ".");
                                } else {
                                    groupPath = group.getPath();
                                }
                            } else {
                                // Content without a group is reported with an empty group path.
                                groupPath = "";
                            }
                            dataCollector.addIncludedContentInformation(projectCntDiv, trackMode, groupPath);
                            trackLogger.trace(
                                "track included content while processing Include-DynaMent track-mode={}, content={}, project={}",
                                    new Object[] { trackMode, contentId, projectId });
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Fetches a stored version, binds it under a temporary unique content id and includes it
     * through getContent with drafts allowed, unbinding afterwards.
     */
    private Element processModeIncludeVersion(XmlDynaMentProcessingContext context) {
        Element result = null;
        // All attributes are processed before any of them is read.
        XmlDynamentHelper.processAllAttributes(this, context, true);

        ProjectContentDivider prjContId =
            XmlDynamentHelper.extractProjectAndContent(this, context);
        if (prjContId.getErrorCode() != 0) {
            return result;
        }

        // Preview sessions default to the draft version and all other sessions to final.
        String defaultVersion = "final";
        if (SessionUtils.isPreviewSession(context.getBaseSession())) {
            defaultVersion = "draft";
        }

        String version = getProcessedAttribute(context, "version", defaultVersion);

        Project p = ProjectPropertyUtils.getProject(prjContId.getProjectId());
        // The project's default locale is used unless the locale list supplies a first entry.
        Locale locale = p.getDefaultLocale();

        List<Locale> localesList = getLocalesList(context, context.getDynamentElement(), prjContId.getProjectId());
        String oldLocaleParameterString = null;
        boolean doResetLocale = false;
        if (localesList.size() > 0) {
            String localeString = LocaleUtils.toString(localesList.get(0));
            // set parameterLocale for child dynaments
            oldLocaleParameterString = context.getData().getRequestParameters().getParameter("rdeLocale");
            context.getData().getRequestParameters().setParameter("rdeLocale", localeString);
            doResetLocale = true;

            locale = localesList.get(0);
        }

        // Constraints are not checked here; a missing version reports -26321 and returns null.
        StandardContent content =
            fetchVersion(prjContId, context, version,
                -26321,
                locale, LocalePolicy.NONE, false);
        if (content == null) {
            return result;
        }

        String id = Integer.toString(UniqueIntService.next());
        // A leading '*' is stripped only for the temporary id: id 42 and version "*3" give content
        // id "42rde-dm-include-3", while fetchVersion was given "*3".
        if (version.startsWith("*")) {
            version = version.substring(1);
        }
        prjContId.setContentId(id + "rde-dm-include-" + version);
        content.setName(prjContId.getContentId());

        // serve through custom ID
        // this ID is used in the processing context to retrieve the content

        String key =
            ObjectNamingKeyUtils.getStructuredKey("xmaps.draft", ObjectNamingKeyUtils
                .getContentBaseKey(prjContId.getContentId(), prjContId.getProjectId()), null);
        // Bound before getContent so the GetContent request can resolve the temporary id to the
        // fetched version.
        ObjectNamingService.getInstance().bind(key, content);

        try {
            result = getContent(prjContId, context, "yes");
        } finally {
            // Unbinding in finally removes the temporary key even when getContent throws.
            ObjectNamingService.getInstance().unbindStructuredKey(null, key);
        }

        if (doResetLocale) {
            // reset parameterLocale for other child dynaments
            XmlDynamentHelper.resetParameterLocale(context, oldLocaleParameterString);
        }
        return result;
    }

    /**
     * Returns the real content behind the version, or null with a reported error when the version
     * is missing, access is denied or constraints fail.
     */
    private StandardContent fetchVersion(
        ProjectContentDivider prjContId,
        XmlDynaMentProcessingContext context,
        String version,
        int versionNotFoundErrorCode,
        Locale locale,
        LocalePolicy localePolicy,
        boolean checkConstraints) {

        StandardContent result = null;
        CoaContentVersionController versionController =
            CoaContentControllerFactoryInternal.getCoaContentVersionController();
        try {
            CoaContent versionContent =
                versionController.getCoaContent(context.getBaseSession(),
                    prjContId.getProjectId(), prjContId.getContentId(), version);
            if (versionContent != null) {
                result = ((InternalCoaContent) versionContent).getRealContent();
                // Constraint checking evaluates read grants with an inline-function parser bound
                // to the session, content, project, locale, policy and request parameters.
                if (checkConstraints) {
                    ConstraintsEvaluationContextImpl ceContext =
                        new ConstraintsEvaluationContextImpl(context.getBaseSession().getSessionUserData().getUser(),
                            result);
                    InlineFunctionParser inlineFunctionParser =
                        InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(context
                            .getBaseSession(), result, prjContId.getProjectId(), locale, localePolicy, context.getData()
                            .getRequestParameters()));
                    ceContext.setInlineFunctionParser(inlineFunctionParser);
                    // Parser and evaluation context reference each other, so inline functions can
                    // call back into the evaluation.
                    inlineFunctionParser.setInlineFunctionCallback(ceContext);

                    BAO.StandardContent().grantsRead(result, ceContext);

                    // A protocol produced during evaluation is merged into the context's protocol.
                    if (ceContext.getDocumentRequestProtocol() != null) {
                        context.forceDocumentRequestProtocol().mergeDocumentRequestProtocol(
                            ceContext.getDocumentRequestProtocol());
                    }

                    // A result greater than 0 discards the content and reports -30.
                    if (ceContext.getResult() > 0) {
                        result = null;
                        XmlDynamentHelper.reportError(this, context,
                            -30,
                            "Error",
                            "constraints not fulfilled:" + prjContId.getProjectId() + ":" + prjContId.getContentId());
                    }
                }
            } else {
                XmlDynamentHelper.reportError(this, context, versionNotFoundErrorCode,
                    "Error",
                    "version not found:" + prjContId.getProjectId() + ":" + prjContId.getContentId() + ":" + version);
            }
        } catch (AccessNotGrantedException ex) {
            XmlDynamentHelper.reportError(this, context, ex, "AccessNotGrantedException occurs:"
                + prjContId.getProjectId() + "/" + prjContId.getContentId());
        }
        return result;
    }

    /**
     * Fires OnContentIncludeEvent with the request parameters, a CoaContent wrapper and the
     * content's locale in the event context; a listener can return different content there.
     */
    private StandardContent fireOnContentInclude(XmlProcessingContext context, StandardContent content) {
        StandardContent result = content;

        CoaContent coaContent = new CoaContentImpl(content, context.getBaseSession());

        EventContext eventCtx = BAO.StandardContent().getEventContext(content);

        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.RequestParameters", context.getData().getRequestParameters());
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.CoaContent", coaContent);
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.Locale", LocaleUtils.toLocale(content.getProcessedContentData()
            .getLocaleString()));

        eventCtx = FireEventUtils.fireEvent(context.getBaseSession(), "de.elvotec.idea.bb.event.OnContentIncludeEvent", eventCtx);

        // The content from the event replaces the original only when no action error messages were
        // recorded and a CoaContent value is present; otherwise the original content is returned.
        if (!eventCtx.hasEventActionErrorMessages()) { // get the processed content from the EventContext
            CoaContent processedContent =
                (CoaContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.CoaContent");
            if (processedContent != null) {
                result = ((InternalCoaContent) processedContent).getRealContent();
            }
        }
        return result;
    }

    /**
     * Builds a <diff> element with metadata for both contents and one token element per iterator
     * step; every missing or invalid input reports a warning and returns null.
     */
    private Element processModeDiff(XmlDynaMentProcessingContext context) {
        Element result = null;
        ProjectContentDivider prjContId1 =
            XmlDynamentHelper.extractProjectAndContent(this, context, "project1", "content1", true);
        if (prjContId1.getErrorCode() != 0) {
            return result;
        }

        String typeValue = getProcessedAttribute(context, "type", "line");
        // type defaults to "line"; a name that matches no Diff.Type reports -312.
        Diff.Type type = EnumHelper.valueOf(Diff.Type.class, BasicStringTool.toUpperCase(typeValue), null);
        if (type == null) {
            XmlDynamentHelper.reportError(this, context, -312,
                "Warn", "unsupported diff type:." + typeValue);
            return result;
        }
        String xpath = getProcessedAttribute(context, "xpath", null);
        boolean ignoreMarkups =
            BasicStringTool.isPositive(getProcessedAttribute(context, "ignoreMarkups", "false"));
        // locale1 has no fallback; LocaleUtils.toLocale gives null when it is absent, and that
        // case reports -7525.
        Locale locale =
            LocaleUtils.toLocale(getProcessedAttribute(context, "locale1", null), null);
        if (locale == null) {
            XmlDynamentHelper.reportError(this, context, -7525,
                "Warn", "No locale1 specified.");
            return result;
        }

        String version1 = getProcessedAttribute(context, "version1", null);
        if (BasicStringTool.isEmptyString(version1)) {
            XmlDynamentHelper.reportError(this, context, -7523,
                "Warn", "No version1 specified.");
            return result;
        }

        // The first version is fetched with constraint checking; the second content is only parsed
        // when the first one exists.
        StandardContent content1 =
            fetchVersion(prjContId1, context, version1, -7520, locale, LocalePolicy.NONE, true);

        if (content1 != null) {
            ProjectContentDivider prjContId2 =
                XmlDynamentHelper.extractProjectAndContent(this, context, "project2", "content2", true);
            if (prjContId2.getErrorCode() != 0) {
                return result;
            }

            Locale locale2 =
                LocaleUtils.toLocale(getProcessedAttribute(context, "locale2", null), null);
            if (locale2 == null) {
                XmlDynamentHelper.reportError(this, context, -7526,
                    "Warn", "No locale2 specified.");
                return result;
            }

            String version2 = getProcessedAttribute(context, "version2", null);
            if (BasicStringTool.isEmptyString(version2)) {
                XmlDynamentHelper.reportError(this, context, -7524,
                    "Warn", "No version2 specified.");
                return result;
            }

            StandardContent content2 = fetchVersion(prjContId2, context, version2,
                -7521,
                locale2, LocalePolicy.NONE, true);
            if (content2 != null) {
                boolean prettyPrint =
                    BasicStringTool.isPositive(getProcessedAttribute(context, ATTR_PRETTY_PRINT, "no"));

                // Each text is taken in its own locale, with the same xpath and pretty-print
                // setting for both.
                String text0 = ContentUtilities.getText(content1, locale, prettyPrint, xpath, false);
                String text1 = ContentUtilities.getText(content2, locale2, prettyPrint, xpath, false);
                DiffIterator iterator = new DiffIterator(type, text0, text1, ignoreMarkups);
                Document document = getDocument(context);
                result = document.createElement("diff");

                try {
                    CoaVersion coaVersion1 = null;
                    // CoaVersion lookups happen only for explicit version ids; final and draft
                    // leave them null, so appendMetadata uses the content's own fields.
                    if (!"final".equals(version1) && !"draft".equals(version1)) {
                        coaVersion1 =
                            CoaContentControllerFactoryInternal.getCoaContentVersionController().getCoaVersion(
                                context.getBaseSession(), prjContId1.getProjectId(), prjContId1.getContentId(),
                                version1);
                    }
                    try {
                        CoaVersion coaVersion2 = null;
                        if (!"final".equals(version2) && !"draft".equals(version2)) {
                            coaVersion2 =
                                CoaContentControllerFactoryInternal.getCoaContentVersionController()
                                    .getCoaVersion(context.getBaseSession(), prjContId2.getProjectId(),
                                        prjContId2.getContentId(), version2);
                        }

                        appendMetadata(document, result, content1, coaVersion1, locale, "content1");
                        appendMetadata(document, result, content2, coaVersion2, locale2, "content2");

                        // context-mode is an index into CONTEXTMODE_LIST with default "cdata"; an
                        // unknown value reports -313 and uses index 1.
                        int contextMode = 1;
                        String contextModeValue =
                            getProcessedAttribute(context, "context-mode",

                                "cdata");
                        if (!BasicStringTool.isEmptyString(contextModeValue)) {
                            contextMode =
                                DynaMentConstants.CONTEXTMODE_LIST.indexOf(contextModeValue);
                            if (contextMode == -1) {
                                XmlDynamentHelper.reportError(this, context, -313,
                                    "Warn",
                                    "Illegal context-mode='" + contextModeValue + "'");
                                contextMode = 1;
                            }
                        }

                        Element items = document.createElement("items");
                        result.appendChild(items);

                        Element lines = null;
                        // LINE gives a lines container with line tokens, WORD a words container
                        // with word tokens.
                        switch (type) {
                            case LINE:
                                lines = document.createElement("lines");
                                break;
                            case WORD:
                                lines = document.createElement("words");
                                break;
                            default:
                                // TODO: error handling
                                break;
                        }
                        items.appendChild(lines);

                        boolean escape =
                            BasicStringTool.isPositive(getProcessedAttribute(context, ATTR_ESCAPE, "no"));
                        while (iterator.hasNext()) {
                            iterator.next();

                            Element token = null;
                            switch (type) {
                                case LINE:
                                    token = document.createElement("line");
                                    break;
                                case WORD:
                                    token = document.createElement("word");
                                    break;
                                default:
                                    // TODO: error handling
                                    break;
                            }

                            lines.appendChild(token);

                            // A MODIFIED step yields <line
                            // type="changed"><old>…</old><new>…</new></line>; inserted and deleted
                            // steps carry type added or deleted with only the new or old token.
                            switch (iterator.getState()) {
                                case UNMODIFIED:
                                    token.appendChild(XmlDynamentHelper.createElement(document,
                                        escape(iterator.getCurrentToken0(), escape), contextMode));
                                    break;
                                case MODIFIED:
                                    token.setAttribute("type", "changed");

                                    Element oldElement = document.createElement("old");
                                    Element newElement = document.createElement("new");

                                    oldElement.appendChild(XmlDynamentHelper.createElement(document,
                                        escape(iterator.getCurrentToken0(), escape), contextMode));
                                    newElement.appendChild(XmlDynamentHelper.createElement(document,
                                        escape(iterator.getCurrentToken1(), escape), contextMode));

                                    token.appendChild(oldElement);
                                    token.appendChild(newElement);
                                    break;
                                case INSERTED:
                                    token.setAttribute("type", "added");
                                    token.appendChild(XmlDynamentHelper.createElement(document,
                                        escape(iterator.getCurrentToken1(), escape), contextMode));
                                    break;
                                case DELETED:
                                    token.setAttribute("type", "deleted");
                                    token.appendChild(XmlDynamentHelper.createElement(document,
                                        escape(iterator.getCurrentToken0(), escape), contextMode));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (AccessNotGrantedException ex) {
                        XmlDynamentHelper.reportError(this, context, ex, "AccessNotGrantedException occurs:"
                            + prjContId2.getProjectId() + "/" + prjContId2.getContentId());
                    }
                } catch (AccessNotGrantedException ex) {
                    XmlDynamentHelper.reportError(this, context, ex, "AccessNotGrantedException occurs:"
                        + prjContId1.getProjectId() + "/" + prjContId1.getContentId());
                }
            }
        }
        return result;
    }

    /**
     * Replaces basic entities only when the flag is set; otherwise the text is returned unchanged.
     */
    private String escape(String text, boolean escape) {
        String result = text;
        if (escape) {
            result = BasicStringTool.replaceBasicEntities(text);
        }
        return result;
    }

    /**
     * Appends a child named tagName with name, project, version, locale, changedby and changedat;
     * with a CoaVersion these come from its change set, otherwise from the content, with version
     * "final" or "draft" by its final status.
     */
    private void appendMetadata(Document document, Element parent, StandardContent content, CoaVersion coaVersion,
        Locale locale, String tagName) {
        Element result = document.createElement(tagName);
        parent.appendChild(result);
        result.appendChild(DOMHelper.createElementWithTextNode(document, "name", content.getName()));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "project",
            coaVersion != null ? coaVersion.getProject() : content.getDbIdent().getProjectId()));
        result.appendChild(DOMHelper
            .createElementWithTextNode(document, "version", coaVersion != null ? coaVersion
                .getChangeSet().getChangeSetId() : (content.getFinalStatus() ? "final"
                    : "draft")));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "locale", LocaleUtils
            .toString(locale)));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "changedby",
            coaVersion != null ? coaVersion.getChangeSet().getCreator() : content.getLastEditor()));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "changedat",
            sdf.format(coaVersion != null ? coaVersion.getChangeSet().getCreationDate() : new Date(content
                .getLastUpdateTime()))));
    }

    /**
     * Returns false as soon as a direct child is an rd:parameter element and true otherwise,
     * including when there are no children; getWebModulePlaceholder later reads those same
     * children.
     */
    @Override
    public boolean doPreProcessChildren(XmlProcessingContext context) {
        boolean result = true;
        if (context.getDynamentElement().hasChildNodes()) {
            Node child = context.getDynamentElement().getFirstChild();
            while (child != null) {
                if (child.getNodeType() == Node.ELEMENT_NODE
                    && DOMHelper.isNamespaceAndLocaleName(child, "http://www.elvotec.de/2000/rde/rd",
                        "parameter")) {
                    result = false;
                    break;
                }
                child = child.getNextSibling();
            }
        }
        return result;
    }
}
