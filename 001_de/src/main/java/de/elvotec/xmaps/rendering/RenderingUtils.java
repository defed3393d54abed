/*
 * Fetches XML content through a GetDocument iolet request, follows content redirects and
 * post-processes dynaments, then turns stylesheet content into documents for a cached XSL engine.
 * getProcessedContent loops over getDocument, which issues the request, merges the returned
 * document request protocol into the caller's and runs dynament post-processing when the protocol
 * asks for it. On a cache miss, getXslEngineCacheEntry fetches a stylesheet through
 * getProcessedContent, wraps and completes its header and declares its parameters.
 * buildContentDataResolver serves imported stylesheets the same way. config must run before any of
 * this, because it sets the static redirect limits, caches and session helper. prepareRequest and
 * buildPageKey derive request parameters and page keys from project, stylesheet, content and
 * wrapper IDs.
 */
package de.elvotec.xmaps.rendering;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.common.connector.DRPHolder;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.IdeaException;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.report.ReportDataCollector;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;
import de.elvotec.liveserver.parameterhandler.handlers.SessionRequestResponseHandlers;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingException;
import de.elvotec.mlsupport.xslEngines.ContentDataResolver;
import de.elvotec.mlsupport.xslEngines.XslEngine;
import de.elvotec.mlsupport.xslEngines.XslEngineCache;
import de.elvotec.mlsupport.xslEngines.XslEngineCacheEntry;
import de.elvotec.mlsupport.xslEngines.XslEntryKey;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.dynament.AttributeDynamentHelper;
import de.elvotec.xmaps.dynament.DynamentProcessingInformation;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.XmlDynamentProcessor;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyHelper;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.reddotmode.RedDotPreviewContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.rendering.drp.ExpressionAttributeDependency;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;
import de.elvotec.xmaps.rendering.drp.XslParamData;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 68924 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RenderingUtils {

    /**
     * Every member is static, so the private constructor only keeps the class from being
     * instantiated.
     */
    private RenderingUtils() {
    }

    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

    /**
     * Request parameter names that prepareRequest fills and addPredefinedUAC records as hidden
     * write dependencies; the current-ID names are also declared as stylesheet parameters through
     * XSL_ENGINE_PARAMS.
     */
    public static final String CURRENT_XMLID = "rdeCurrentXmlId";
    public static final String CURRENT_XSLID = "rdeCurrentXslId";
    public static final String CURRENT_PROJECTID = "rdeCurrentProjectId";
    private static final String CURRENT_WRAPPERID = "rdeCurrentWrapperId";

    /**
     * Total redirect budget for one getProcessedContent call, set by config with a default of 10;
     * the loop allows maxRedirects + 1 fetches, so 11 by default.
     */
    private static int maxRedirects;
    /**
     * Limit on repeated redirects to the same content name, set by config with a default of 3.
     */
    private static int maxPerContentRedirects;
    /**
     * The two caches and the session helper stay null until config has run, so every method that
     * uses them depends on config being called first.
     */
    private static XslEngineCache xslEngineCache;
    private static ConstraintExpressionCache constraintExpressionCache;
    private static SessionHelper sessionHelper;

    /**
     * Thrown for every failure while fetching or post-processing content. It must be unchecked,
     * because getXslEngineCacheEntry and the resolver's getContentData call getProcessedContent
     * without declaring it.
     */
    public static class XmlExchangeException extends IdeaException {
        /**
         * UID for seriallisation
         */
        private static final long serialVersionUID = -7183703009735433915L;

        public XmlExchangeException(String msg) {
            super(msg);
        }

        public XmlExchangeException(String msgID, String msg) {
            super(msgID, msg);
        }

        public XmlExchangeException(String msgID, String msg, Throwable cause) {
            super(msgID, msg, cause);
        }
    }

    /**
     * Parameters that completeXslStylesheetNode declares in every completed stylesheet unless the
     * root already has an xsl:param of that name. They are inserted in reverse array order, so
     * rdeCurrentXslId ends up first and rdePrefix last.
     */
    private static final String[] XSL_ENGINE_PARAMS = new String[]{
            "rdePrefix",
            "rdeAbsolutePrefix",
            "rdeContextRoot",
            "rdeWeblet",
            "rdeSessionID",
            "rdeHttpsServer",
            "rdeHttpServer",
            "rdeProjectID",
            "rdeXslID",
            "rdeXmlID",
            "rdeRedDot",
            "rdeXslXmlSeparator",
            CURRENT_PROJECTID,
            CURRENT_WRAPPERID,
            CURRENT_XMLID,
            CURRENT_XSLID
    };

    /**
     * Reads the two redirect limits (defaults 10 and 3) and looks up the caches and session helper
     * used by the other static methods.
     */
    public static void config(ServiceConfigContext context) {
        sessionHelper = DSHelperProvider.get(SessionHelper.class);
        maxRedirects = context.getInt("reddot.xmaps.processing.request.internalredirect.max", 10);
        maxPerContentRedirects = context.getInt("reddot.xmaps.processing.request.internalredirect.maxpercontent", 3);
        xslEngineCache = context.getService(XslEngineCache.class);
        constraintExpressionCache = context.getService(ConstraintExpressionCache.class);
    }

    /**
     * Returns the last document fetched, after following redirects and merging adjacent html
     * sections. A null contentId is rejected at once, and every fetch records its dependencies
     * into the same drp.
     */
    public static Document getProcessedContent(
            WebletSession session,
            DSWebletRequest request,
            DynamentProcessingBean dynamentProcessingBean,
            String projectId,
            String contentId,
            String wrapperID,
            DocumentRequestProtocol drp
    ) throws XmlExchangeException {
        Document result = null;
        if (contentId == null) {
            throw new XmlExchangeException("", "getXmlDoc: no content id");
        }
        try (TimerLogger.TimerBlock timerBlock = TimerLogger.enterDebug(logger,
                "RenderingUtils.getProcessedContent",
                "projectId={}, contentId={}", projectId, contentId)) {
            // Redirect trace with defaults 10 and 3. The first fetch of A resets the per-content
            // counter to 3. Each further redirect back to A decrements it before fetching, so A is
            // fetched at most 4 times in a row. The total budget ends the loop after 11 fetches.
            String xmlRedirectContentName = contentId;
            int maxPerContentRedirectsCount = maxPerContentRedirects;
            int maxRedirectsContent = maxRedirects;
            String contentRedirectName = null;
            while (maxRedirectsContent >= 0 && maxPerContentRedirectsCount > 0) {
                // A missing or empty redirect target ends the loop, so the normal exit is a fetch
                // that set no redirect content.
                if (null == xmlRedirectContentName || "".equals(xmlRedirectContentName))
                    break;
                --maxRedirectsContent;
                if (xmlRedirectContentName.equals(contentRedirectName)) {
                    --maxPerContentRedirectsCount;
                } else {
                    maxPerContentRedirectsCount = maxPerContentRedirects;
                    contentRedirectName = xmlRedirectContentName;
                }
                result = getDocument(session, request, dynamentProcessingBean, projectId, xmlRedirectContentName, wrapperID, drp);
                // The loop ends as soon as this flag parameter is positive, even when a redirect
                // content name is also present.
                final String shallRedirect = request.getParameter("rde-xchg-xml-redirect");
                if (BasicStringTool.isPositive(shallRedirect)) {
                    break;
                }
                xmlRedirectContentName = request.getParameter("rde-xchg-xml-redirect-content");
                // Removed so that a stale redirect target cannot make the next iteration redirect
                // again.
                request.removeParameter("rde-xchg-xml-redirect-content");
                final ReportDataCollector dataCollector = (ReportDataCollector) ThreadCenter.getThreadInfo().getParameter(ReportDataCollector.class);
                if (dataCollector != null) {
                    // Reports the redirect target, which may be null when no redirect was
                    // requested, to a collector only when one is registered for the current
                    // thread.
                    dataCollector.setLastRedirectContent(xmlRedirectContentName);
                }
            }
            if (result != null) {
                // Only the final document is normalized; documents replaced by a redirect are
                // discarded.
                normalizeDSDocument(result.getDocumentElement());
            }
            // The timer block is a try-with-resources resource, so it is closed even when a fetch
            // throws.
            timerBlock.setResult(result);
            return result;
        }
    }

    /**
     * Issues one GetDocument request and merges the protocol returned with it into drp. It stamps
     * the content type on the document and runs dynament post-processing when the merged protocol
     * carries a positive processing-instruction reference.
     */
    private static Document getDocument(WebletSession session,
                                        DSWebletRequest webletRequest,
                                        DynamentProcessingBean dynamentProcessingBean,
                                        String projectId,
                                        String contentId,
                                        String wrapperID,
                                        DocumentRequestProtocol drp)
            throws XmlExchangeException {
        // Reset before each fetch because getProcessedContent reuses drp across redirects;
        // otherwise the check further down could react to an earlier fetch.
        drp.setProcessingInstructionReference(0);
        // When the caller names no standard property page, a page named in the response is copied
        // back under rdeProjectPropertyPage, a different parameter name.
        final String isStandardPage =
                dynamentProcessingBean.getRequestParameters().getParameter("rdeStandardPropertyPage");
        // The processing bean travels with the request as a parameter, so the content side can
        // read the caller's request parameters.
        final IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetDocument", null);
        req.setParameter("prjid", projectId);
        req.setParameter("cntid", contentId);
        req.setParameter("xcontent.globalinclude", "yes");
        if (wrapperID != null) {
            req.setParameter("wrapperid", wrapperID);
        }
        if (isStandardPage != null) {
            req.setParameter("rdeStandardPropertyPage", isStandardPage);
        }
        req.setParameter("dynamentprocessingdata", dynamentProcessingBean);
        //CHECKSTYLE:OFF
        IoletResponse response = null;
        try {
            // Any exception from the session is logged as critical together with project and
            // content ID, then wrapped with the request text in the message.
            response = session.handleRequest(req);
        } catch (Exception e) {
            logger.critical("RenderingUtils.getDocument: {}/{}", e, new Object[]{projectId, contentId});
            throw new XmlExchangeException("XmlExchangeWeblet.getDocument", "exception in " + req, e);
        }
        if (isStandardPage == null) {
            final String standardPage = (String) response.getParameter("rdeStandardPropertyPage");
            if (standardPage != null) {
                dynamentProcessingBean.getRequestParameters().setParameter("rdeProjectPropertyPage",
                        standardPage);
            }
        }
        //CHECKSTYLE:ON

        if (IoletUtils.isMessage(response)) {
            // A message response instead of a node means the content could not be delivered; its
            // text is carried in the thrown exception.
            final Message msg = (Message) response.getValue();
            throw new XmlExchangeException("XmlExchangeWeblet.getDocument", "A message is received:" + msg.getText());
        }
        final Document doc = (Document) IoletUtils.getNodeValue(response);
        String exText = null;
        // A null document and a document without a root element are both fatal, because later
        // steps read and modify the root.
        if (doc == null) {
            exText = "Unable to get document";
        } else if (doc.getDocumentElement() == null) {
            exText = "The document has no document element";
        }
        if (exText != null) {
            throw new XmlExchangeException("XmlExchangeWeblet.getXmlDoc", exText + ": " + projectId + " / " + contentId);
        }

        // The cast fails with a ClassCastException when the response is not a DRPHolder. When the
        // holder carries a protocol, its owner is adopted first and its contents are then merged
        // into drp.
        DRPHolder holder = DRPHolder.class.cast(response);
        if (holder.getDocumentRequestProtocol() != null) {
            drp.setOwner(holder.getDocumentRequestProtocol().getOwner());
            drp.mergeDocumentRequestProtocol(holder.getDocumentRequestProtocol());
        }
        // The ContentType value must be a numeric string, or parseInt throws; without it the
        // document is stamped with -1 and the dependencies are left unnormalized.
        if (drp.getParam("ContentType") != null) {
            XmlDynamentHelper.setContenttype(doc, Integer.parseInt((String) drp.getParam("ContentType")));
            drp.normalizeAttributeDependencies();
        } else {
            XmlDynamentHelper.setContenttype(doc, -1);
        }
        if (logger.isTraceEnabled()) {
            drp.report("getDocument DRP: " + projectId + "/" + contentId);
        }

        Document xmlDoc = (Document) IoletUtils.getNodeValue(response);
        // Post-processing runs only when the merged protocol carries a positive
        // processing-instruction reference; the dynament processing information it needs comes
        // back as a response parameter.
        if (drp.getProcessingInstructionReference() > 0) {
            final List<DynamentProcessingInformation> dynamentProcessInformations =
                    (List<DynamentProcessingInformation>) response.getParameter("rde-rd:dynamentprocessinformations");
            postprocessXmlDocument(session, webletRequest, dynamentProcessingBean, xmlDoc, drp, projectId, contentId,
                    dynamentProcessInformations);
        }
        return xmlDoc;
    }

    /**
     * Runs the dynament processor on the fetched document. The context carries user, session,
     * request, project, content name, content type and protocol, and an XmlProcessingException is
     * wrapped with project and content ID.
     */
    private static void postprocessXmlDocument(WebletSession session, DSWebletRequest request,
                                               DynamentProcessingBean dynamentProcessingBean, Document document,
                                               DocumentRequestProtocol documentRequestProtocol,
                                               String projectId, String contentId,
                                               List<DynamentProcessingInformation> dynamentProcessInformations)
            throws XmlExchangeException {
        logger.trace("RenderingUtils.postprocessXmlDocument: project={} content={}", projectId, contentId);
        try {
            XmlWebServerProcessingContext context = new XmlWebServerProcessingContext(dynamentProcessInformations);
            context.setData(dynamentProcessingBean);
            context.putValue("rde-rd:user", session.getSessionUserData().getUser());
            context.putValue("session", session);
            context.putValue("webletrequest", request);
            context.setCurrentProjectId(projectId);
            context.putValue("rde-rd:contentname", contentId);
            // Reads back the content type that getDocument stamped on the document just before
            // this call.
            context.putValue("rde-rd:contenttype", XmlDynamentHelper.getContenttype(document));
            context.setDocumentRequestProtocol(documentRequestProtocol);
            XmlDynamentProcessor.process(context, document);
        } catch (XmlProcessingException e) {
            throw new XmlExchangeException("XmlExchangeWeblet.postprocessXmlDocument",
                    "XmlProcessingException s occurs in " + projectId + " / " + contentId, e);
        }
    }

    /**
     * Records hidden write dependencies, all with operation 18, that write the current project,
     * optionally XML, and XSL IDs from this request back into request attributes. Both callers in
     * this class pass false, so their stylesheet protocols omit the XML ID.
     */
    public static void addPredefinedUAC(DocumentRequestProtocol documentRequestProtocol, DSWebletRequest request, boolean noteCurrentXml) {
        // current project.
        String projectName = request.getParameter(CURRENT_PROJECTID);
        WriteAttributeDependency writeAttributeDependency = new WriteAttributeDependency();
        writeAttributeDependency.setVisible(false);
        writeAttributeDependency.setNameBean(new NameBean(AttributeConstants.Source.REQUEST, CURRENT_PROJECTID));
        writeAttributeDependency.setOperation(18);
        writeAttributeDependency.setValue(projectName);
        documentRequestProtocol.addAttributeDependency(writeAttributeDependency, " (predefined)");

        // current xml content.
        if (noteCurrentXml) {
            // The IDs come from the request parameters that prepareRequest sets; a parameter that
            // was never set gives a dependency with a null value.
            String xmlID = request.getParameter(CURRENT_XMLID);
            writeAttributeDependency = new WriteAttributeDependency();
            writeAttributeDependency.setVisible(false);
            writeAttributeDependency.setNameBean(new NameBean(AttributeConstants.Source.REQUEST, CURRENT_XMLID));
            writeAttributeDependency.setOperation(18);
            writeAttributeDependency.setValue(xmlID);
            documentRequestProtocol.addAttributeDependency(writeAttributeDependency, " (predefined)");
        }

        // current XSL content.
        String xslID = request.getParameter(CURRENT_XSLID);
        writeAttributeDependency = new WriteAttributeDependency();
        writeAttributeDependency.setVisible(false);
        writeAttributeDependency.setNameBean(new NameBean(AttributeConstants.Source.REQUEST, CURRENT_XSLID));
        writeAttributeDependency.setOperation(18);
        writeAttributeDependency.setValue(xslID);
        documentRequestProtocol.addAttributeDependency(writeAttributeDependency, " (predefined)");
    }

    /**
     * Returns the cached engine entry for the key or builds and binds a new one. On a hit, the
     * stored protocol's attribute writes are replayed against this request, response and session,
     * so the side effects recorded at build time take effect again.
     */
    public static XslEngineCacheEntry getXslEngineCacheEntry(XslEntryKey xslEntryKey,
                                                             WebletSession session,
                                                             DSWebletRequest request,
                                                             DSWebletResponse response,
                                                             DynamentProcessingBean dynamentProcessingBean,
                                                             String projectId,
                                                             String contentId) {
        XslEngineCacheEntry xslEngineCacheEntry = xslEngineCache.getEntry(xslEntryKey, session, request, response);
        if (xslEngineCacheEntry == null) {
            logger.trace("RenderingUtils.prepareEngine: prepare={}", xslEntryKey);
            // A fresh Object as owner gives every newly built stylesheet protocol its own owner;
            // imported stylesheets later share it through the resolver.
            DocumentRequestProtocol documentRequestProtocol = DocumentRequestProtocolFactory.newInstance(new Object());
            addPredefinedUAC(documentRequestProtocol, request, false);
            Document document = RenderingUtils.getProcessedContent(session, request, dynamentProcessingBean, projectId,
                    contentId, null, documentRequestProtocol);
            // The header must come first: it may wrap the root in a new xsl:stylesheet, and
            // insertDynamicXslParams adds its declarations under whatever root element exists at
            // that point.
            insertXslRequestHeader(document);
            insertDynamicXslParams(document, documentRequestProtocol);
            xslEngineCacheEntry = new XslEngineCacheEntry(xslEntryKey, document);
            // The entry is bound with leasing time -1L, and its locale comes from the
            // rde-rd:datalanguage attribute on the stylesheet root.
            xslEngineCacheEntry.setLeasingTime(-1L);
            xslEngineCacheEntry.setDocumentRequestProtocol(documentRequestProtocol);
            xslEngineCacheEntry.setLocale(LocaleUtils.toLocale(
                    document.getDocumentElement().getAttribute("rde-rd:datalanguage"), null));
            xslEngineCache.bindVariant(xslEntryKey.toString(), xslEngineCacheEntry);
        } else {
            AttributeDynamentHelper.writeAttributes(xslEngineCacheEntry.getDocumentRequestProtocol(), request,
                    response, session);
        }
        return xslEngineCacheEntry;
    }

    /**
     * Resolves stylesheet imports while the engine compiles. Each imported ID is split against
     * projectId, fetched with its own protocol that shares the outer owner, and merged into the
     * outer protocol, so changes to an import count as dependencies of the importing stylesheet.
     */
    public static ContentDataResolver buildContentDataResolver(
            final String projectId,
            final WebletSession session,
            final DSWebletRequest request,
            final DynamentProcessingBean dynamentProcessingBean,
            final DocumentRequestProtocol documentRequestProtocol) {
        return new ContentDataResolver() {
            @Override
            public InputStream getContentData(String contentId) {
                logger.trace("XmlExchangeWeblet.renderDocument engine imports a stylesheet, get id={}", contentId);
                ProjectContentDivider prjCnt = new ProjectContentDivider(projectId, contentId, true);
                ResponseTimeTransaction rttXslDoc = ResponseTimer.beginTransaction(
                        "RenderingUtils.buildContentDataResolver: ContentDataResolver.getContentData");
                DocumentRequestProtocol importedXslDRP = DocumentRequestProtocolFactory.newInstance(documentRequestProtocol.getOwner());
                addPredefinedUAC(importedXslDRP, request, false);
                Document importedXslDoc = getProcessedContent(
                        session,
                        request,
                        dynamentProcessingBean,
                        prjCnt.getProjectId(),
                        prjCnt.getContentId(),
                        null,
                        importedXslDRP
                );
                // Ended only on success; when getProcessedContent throws, the transaction is left
                // open and the exception propagates out of the resolver.
                ResponseTimer.endTransaction(rttXslDoc);
                documentRequestProtocol.mergeDocumentRequestProtocol(importedXslDRP);
                // The import is serialized as UTF-8 text and returned as a new stream. Java
                // requires every platform to support UTF-8, so the catch branch that would return
                // null does not run in practice.
                String importedXslStr =
                        DOMHelper.printDocument(importedXslDoc, "UTF-8", true, false, true, false);
                InputStream result = null;
                try {
                    result = DSIOMonitorUtils.newInputStream(importedXslStr.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    logger.info("", ex);
                }
                return result;
            }
        };
    }

    /**
     * Declares an xsl:param on the root for each protocol XSL parameter the document does not
     * declare yet. Null arguments or an empty parameter set leave the document unchanged.
     */
    public static void insertDynamicXslParams(Document xslDocument, DocumentRequestProtocol drp) {
        if (xslDocument == null || drp == null) {
            return;
        }
        Collection<XslParamData> xslParams = drp.getXslParameter().values();
        if (!xslParams.isEmpty()) {
            Element xslNode = xslDocument.getDocumentElement();

            Set<String> domXslParamNames = new HashSet<String>();
            // The names are collected from the whole tree, so a parameter already declared inside
            // a template also counts as present and is not added again at the top.
            getXslParamNames(domXslParamNames, xslNode);

            Node refNode = DOMHelper.getFirstRelevantChild(xslNode);
            for (XslParamData data : xslParams) {
                if (!domXslParamNames.contains(data.getParamName())) {
                    Element tempNode = xslDocument.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:param");
                    tempNode.setAttribute("name", data.getParamName());
                    logger.debug("InsertDynamicXslParams insertBefore declaration node={}", tempNode.toString());
                    // With no relevant child, refNode is null and DOM insertBefore appends at the
                    // end instead.
                    xslNode.insertBefore(tempNode, refNode);
                }
            }
        }
    }

    /**
     * Depth-first collection of xsl:param names matched by namespace and local name; the recursion
     * does not descend into xsl:param elements themselves.
     */
    private static void getXslParamNames(Set<String> xslParams, Element rootElement) {
        NodeList nodeList = rootElement.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if (DOMHelper.isNamespaceAndLocaleName(element, "http://www.w3.org/1999/XSL/Transform", "param")) {
                    xslParams.add(element.getAttribute("name"));
                } else {
                    getXslParamNames(xslParams, element);
                }
            }
        }
    }

    /**
     * Builds a bare xsl:stylesheet element with version 1.0 in the XSLT namespace, for wrapping
     * content that has no stylesheet root.
     */
    private static Element getXslStylesheetNode(Document document) {
        Element result = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:stylesheet");
        result.setAttribute("version", "1.0");
        return result;
    }

    /**
     * Makes sure the root is an xsl:stylesheet or xsl:transform, tested by tag name so the xsl
     * prefix matters. Any other root is wrapped in a new stylesheet, and an empty document gets
     * one. The root is then completed and its result prefixes are excluded.
     */
    public static void insertXslRequestHeader(Document document) throws XmlExchangeException {
        Element xslNode = document.getDocumentElement();
        //structuraly it is possible to place xsl:stylesheet or xsl:transform (or something else) at top level
        if (xslNode == null || !("xsl:stylesheet".equals(xslNode.getTagName()) || "xsl:transform".equals(xslNode.getTagName()))) {
            Element tmpNode = xslNode;
            xslNode = getXslStylesheetNode(document);
            DOMHelper.addRdeNamespaces(xslNode);
            if (null != tmpNode) {
                // The new element must replace the old root before the old root is appended into
                // it, because a document holds only one root element and appending would first
                // detach the old root.
                document.replaceChild(xslNode, tmpNode);
                xslNode.appendChild(tmpNode);
            } else {
                document.appendChild(xslNode);
            }
        }
        // After the wrapping step xslNode is non-null in every case, so this block always runs.
        if (xslNode != null) {
            final String version = xslNode.getAttribute("version");
            if (BasicStringTool.isEmptyString(version)) {
                xslNode.setAttribute("version", "1.0");
            }
            completeXslStylesheetNode(xslNode);
            insertExcludeResultPrefixes(xslNode);
        }
    }

    /**
     * Adds an html xsl:output with the default encoding when the stylesheet has none, then
     * declares each engine parameter that is missing. Only direct children are checked, and only
     * by their xsl:-prefixed tag names.
     */
    public static void completeXslStylesheetNode(final Element xslNode) {
        final Document document = NullHandlerDocumentWrapper.decorateNullHandler(xslNode.getOwnerDocument());

        // Captured before any insertion, so every added node lands ahead of the original first
        // child. Repeated inserts before that same node reverse the order: xsl:output first, then
        // the parameters from last to first.
        final Node firstNode = DOMHelper.getFirstRelevantChild(xslNode);
        boolean addOutputNode = true;
        final Set<String> foundParams = new HashSet<String>();
        final NodeList nodes = xslNode.getChildNodes();
        if (nodes != null) {
            // The loop runs until item returns null, which DOM defines for any index past the end
            // of the list.
            for (int i = 0; nodes.item(i) != null; i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    final Element childNode = (Element) nodes.item(i);
                    if (addOutputNode && "xsl:output".equals(childNode.getTagName())) {
                        addOutputNode = false;
                    }
                    if ("xsl:param".equals(childNode.getTagName())) {
                        foundParams.add(childNode.getAttribute("name"));
                    }
                }
            }
        }
        if (addOutputNode) {
            final Element childElement = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:output");
            childElement.setAttribute("method", "html");
            childElement.setAttribute("encoding", EncodingHelper.getDefaultEncoding());
            if (firstNode != null) {
                xslNode.insertBefore(childElement, firstNode);
            } else {
                xslNode.appendChild(childElement);
            }
        }
        for (int i = XSL_ENGINE_PARAMS.length - 1; i >= 0; --i) {
            if (!foundParams.contains(XSL_ENGINE_PARAMS[i])) {
                if (firstNode != null) {
                    xslNode.insertBefore(
                            newParamNode(document, XSL_ENGINE_PARAMS[i]),
                            firstNode
                    );
                } else {
                    xslNode.appendChild(newParamNode(document, XSL_ENGINE_PARAMS[i]));
                }
            }
        }
    }

    /**
     * Builds an empty xsl:param declaration with the given name, for the missing engine
     * parameters.
     */
    private static Element newParamNode(Document document, String aParamName) {
        final Element result = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:param");
        result.setAttribute("name", aParamName);
        return result;
    }

    /**
     * Adds each known extension prefix that this element declares through an xmlns attribute to
     * exclude-result-prefixes, unless it is already listed. Example: existing "xsl-template" with
     * rde, fo and xsl-template declared gives "xsl-template fo rde", because the list is walked
     * backwards.
     */
    private static void insertExcludeResultPrefixes(final Element element) {
        Set<String> oldNs = null;
        String oldExcludeNs = element.getAttribute("exclude-result-prefixes");
        if (BasicStringTool.isEmptyString(oldExcludeNs)) {
            // When only the xsl:-prefixed attribute holds a value, that value is extended and
            // written to the unprefixed attribute, and the prefixed one is left as it was.
            oldExcludeNs = element.getAttribute("xsl:exclude-result-prefixes");
        }
        if (!BasicStringTool.isEmptyString(oldExcludeNs)) {
            oldNs = new HashSet<String>();
            StringTokenizer st = new StringTokenizer(oldExcludeNs);
            while (st.hasMoreTokens()) {
                oldNs.add(st.nextToken());
            }
        }
        boolean doChange = false;
        // An empty old value makes the result start with a space, which whitespace tokenizing of
        // the attribute ignores.
        final StringBuilder excludeNs = new StringBuilder(oldExcludeNs);
        final String[] ns = new String[]{"rde", "rde-rd", "rde-dm", "rde-idea", "rde-xmaps", "rde-rdf", "rdf",
                "xsl-template", "fo"};
        // add each declared prefix that is not yet excluded
        for (int i = ns.length - 1; i >= 0; --i) {
            if (element.hasAttribute("xmlns:" + ns[i])) {
                if (oldNs == null || !oldNs.contains(ns[i])) {
                    excludeNs.append(' ');
                    excludeNs.append(ns[i]);
                    doChange = true;
                }
            }
        }
        if (doChange) {
            element.setAttribute("exclude-result-prefixes", excludeNs.toString());
        }


    }

    /**
     * With doSet true, pushes user agent, remote address, preview flag, every request parameter
     * and the protocol-driven XSL parameters into the engine. With doSet false, it blanks or
     * removes the same names. The set pass also adds an expression dependency to drp, built from
     * the XSL parameter values actually used.
     */
    public static void setXslParameters(XslEngine engine, DocumentRequestProtocol drp, DocumentRequestProtocol xslDrp, WebletSession session, DSWebletRequest request, DSWebletResponse response, boolean doSet) {
        engine.addParameter("rdeUserAgent", doSet ? (String) session.getValue("rde-rd:idea.masterservlet.useragent") : "");
        engine.addParameter("rdeRemoteAddr", doSet ? (String) session.getValue("rde-rd:idea.masterservlet.remoteaddr") : "");
        if (SessionUtils.isPreviewSession(session)) {
            // switch to the next preview url
            if (doSet && !request.isCallerSubordinary()) {
                final RedDotPreviewContext previewContext = (RedDotPreviewContext) sessionHelper.getAdminSession(session)
                        .getValue("session.reddot.preview.context");
                if (previewContext != null && previewContext.isFirstUrl()) {
                    SessionUtils.setPreviewUrl(session, request.toUrl(true));
                    previewContext.setNextUrl();
                }
            }
            engine.addParameter("rdeRedDot", doSet ? "yes" : "no");
        }
        // Set transcript parameters if given in request.
        for (Iterator<String> names = request.nameIterator(); names.hasNext(); ) {
            String name = names.next();
            if (doSet) {
                String value = request.getParameter(name);
                engine.addParameter(name, value);
            } else {
                engine.removeParameter(name);
            }
        }

        // Parameters are taken from xslDrp, the stylesheet's protocol, while the resulting
        // dependency goes to drp, the page protocol.
        if (!xslDrp.getXslParameter().isEmpty()) {
            StringBuilder builder = new StringBuilder();
            final ParameterHandlers parameterHandlers = new SessionRequestResponseHandlers(session, request, response);

            for (XslParamData data : xslDrp.getXslParameter().values()) {
                if (doSet) {
                    final ParameterHandler parameterHandler = parameterHandlers.get(data.getNameBean());
                    // A parameter whose source has no handler, or whose value is empty, is neither
                    // passed to the engine nor added to the expression.
                    if (null != parameterHandler) {
                        final String value = parameterHandler.getParameter(data.getNameBean().getAttributeName());
                        if (!BasicStringTool.isEmptyString(value)) {
                            if (builder.length() > 0) {
                                builder.append(" AND ");
                            }
                            // Example: source "request", attribute "lang" and value "de" give
                            // (request:lang  eq 'de'), and several terms are joined with " AND ".
                            // A backslash or quote in the value is escaped with a backslash.
                            builder.append('(').append(data.getNameBean().getSourceName()).append(':')
                                    .append(data.getNameBean().getAttributeName()).append("  eq '")
                                    .append(value.replace("\\", "\\\\").replace("'", "\\'")).append("')");
                            engine.addParameter(data.getParamName(), value);
                        }
                    }
                } else {
                    engine.removeParameter(data.getParamName());
                }
            }
            if (doSet) {
                ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl();
                // The expression is fetched from the cache by its text, so identical parameter
                // combinations reuse one parsed expression.
                Expression expression = constraintExpressionCache.fetch(builder.toString(), context);
                ExpressionAttributeDependency attributeDependency = new ExpressionAttributeDependency();
                attributeDependency.addExpression(expression);
                drp.addAttributeDependency(attributeDependency, "xsl parameter");
            }

        }
    }

    /**
     * Merges each run of sibling rde-html-section elements into the first section of the run,
     * recursing into every other element. Example: section A, empty text, section B becomes A
     * holding its own children, the text and B's children, and B is removed.
     */
    private static void normalizeDSDocument(Element rootElement) {
        if (rootElement != null) {
            Node currentNode = rootElement.getFirstChild();
            Element previousHtmlSection = null;
            while (currentNode != null) {
                // The next sibling is read first because moving or removing the current node
                // changes its sibling links.
                Node nextSibling = currentNode.getNextSibling();
                switch (currentNode.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        if ("rde-html-section".equals(currentNode.getNodeName())) {
                            if (previousHtmlSection == null) {
                                previousHtmlSection = (Element) currentNode;
                            } else {
                                // merge adjacent html sections into the first one
                                DOMHelper.appendChildren(previousHtmlSection, currentNode.getChildNodes());
                                rootElement.removeChild(currentNode);
                            }
                        } else {
                            normalizeDSDocument((Element) currentNode);
                            previousHtmlSection = null;
                        }
                        break;
                    case Node.TEXT_NODE:
                        // Text that StringUtils.isEmptyString accepts is moved into the open
                        // section, even when no further section follows; any other text closes the
                        // run.
                        if (previousHtmlSection != null && StringUtils.isEmptyString(currentNode.getTextContent())) {
                            previousHtmlSection.appendChild(currentNode);
                        } else {
                            previousHtmlSection = null;
                        }
                        break;

                    default:
                        // Comments, processing instructions and other node types also end a run of
                        // sections.
                        previousHtmlSection = null;
                }
                currentNode = nextSibling;
            }
        }
    }

    /**
     * Resolves the stylesheet and XML IDs for a project and writes them to the request. Current-ID
     * parameters are always overwritten, while rdeProjectID, rdeXmlID and rdeXslID are only set
     * when absent, so values the caller provides persist.
     */
    public static void prepareRequest(ParameterHandler request, String prjID, String xsl, String contentName) {
        String stylesheet = xsl;
        String xml = contentName;

        final Project project = ProjectPropertyUtils.getProject(prjID);

        final ProjectPropertyHelper projectPropertyHelper = DSHelperProvider.get(ProjectPropertyHelper.class);
        // Projects without unique names get "/" plus the configured separator, unless the request
        // already carries one, and have group aliases resolved for both IDs; unique-name projects
        // get an empty separator.
        if (!project.isUniqueName()) {
            if (request.getParameter("rdeXslXmlSeparator") == null)
                request.setParameter("rdeXslXmlSeparator", "/" + ProjectPropertyUtils.getXslXmlSeparator());
            //If the XML id is alias then replace it with the real ID.
            if (null != xml) {
                xml = projectPropertyHelper.resolveGroupAlias4ContentId(prjID, xml);
            }
            //If the XSL id is alias then replace it with the real ID.
            if (null != stylesheet) {
                stylesheet = projectPropertyHelper.resolveGroupAlias4ContentId(prjID, stylesheet);
            }
        } else {
            request.setParameter("rdeXslXmlSeparator", "");
        }
        // When no stylesheet is given, the project's default content replaces any XML ID as well,
        // so a given content name without a stylesheet is ignored.
        boolean wasNull = (null == stylesheet);
        if (wasNull) {
            // no XSL id given: fall back to the project's default stylesheet and content
            stylesheet = project.getDefaultStylesheet();
            xml = project.getDefaultContent();
        }
        xml = BasicStringTool.removeStartingSlash(xml);
        stylesheet = BasicStringTool.removeStartingSlash(stylesheet);
        request.setParameter(CURRENT_PROJECTID, prjID);
        request.setParameter(CURRENT_XMLID, xml);
        request.setParameter(CURRENT_XSLID, stylesheet);
        if (null == request.getParameter("rdeProjectID")) {
            request.setParameter("rdeProjectID", prjID);
        }
        if (null == request.getParameter("rdeXmlID")) {
            request.setParameter("rdeXmlID", xml);
        }
        if (null == request.getParameter("rdeXslID")) {
            request.setParameter("rdeXslID", stylesheet);
        }
    }

    /**
     * Appends a page key of the form weblet/project/xsl[/xml][/wrapper] to pageKey. Example for a
     * unique-name project with xml empty and wrapper "papp": "w/p/s". For a non-unique one with
     * separator sep, xml "x" and no wrapper: "w/p/s/sep/x/sep".
     */
    public static void buildPageKey(
            StringBuilder pageKey,
            String webletName,
            String prjID,
            String xsl,
            String xml,
            String wrapper
    ) {
        String xslID = xsl;
        String xmlID = xml;
        String wrapperID = wrapper;
        pageKey.append(webletName).append('/').append(prjID);
        String xslXmlSeparator = "";
        // Projects without unique names keep full IDs and follow each part with the separator;
        // unique-name projects reduce each ID to ContentDirectoryPathSeparator.getName and add no
        // separator.
        if (!ProjectPropertyUtils.getProjectUniquess(prjID)) {
            xslXmlSeparator = "/" + ProjectPropertyUtils.getXslXmlSeparator();
        } else {
            xslID = ContentDirectoryPathSeparator.getName(xslID);
            xmlID = ContentDirectoryPathSeparator.getName(xmlID);
            wrapperID = ContentDirectoryPathSeparator.getName(wrapperID);
        }
        pageKey.append('/').append(xslID).append(xslXmlSeparator);
        if (!BasicStringTool.isEmptyString(xmlID)) {
            // append the xml ID only if it is set
            pageKey.append('/').append(xmlID).append(xslXmlSeparator);
        }
        // The wrapper named "papp" is treated like no wrapper and is left out of the key.
        if (!BasicStringTool.isEmptyString(wrapperID) && !"papp".equals(wrapperID)) {
            // append the wrapper ID only if it is set and not the default wrapper
            pageKey.append('/').append(wrapperID).append(xslXmlSeparator);
        }
    }

}
