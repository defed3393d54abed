/*
 * Runs a dynament request for a connector and wraps the outcome in a DynamentResultImpl. Target
 * dynament requests are answered locally by XmlTargetDynaMent. Any other DynamentRequestImpl is
 * turned into an XML document and sent to the dynament call iolet, which returns a result, a
 * document request protocol, the processed document and processing information. When that protocol
 * carries a positive processing instruction reference, the document is processed a second time by
 * XmlDynamentProcessor in a weblet session context. createResult then attaches the protocol and
 * document to the result and stores the result on the request.
 */
package de.elvotec.idea.apiutil.common.connector;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.connector.ConnectorService;
import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.TargetConstraintParseException;
import de.elvotec.xmaps.dynament.DynamentProcessingInformation;
import de.elvotec.xmaps.dynament.TargetDynamentException;
import de.elvotec.xmaps.dynament.TargetDynamentRequestImpl;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.XmlDynamentProcessor;
import de.elvotec.xmaps.dynament.XmlTargetDynaMent;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.util.List;

import org.w3c.dom.Document;

/**
 * A Dynament connector can execute a scriptlet in RDWebserver context.
 */
@RevisionInfo(revision = "$Revision: 65566 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentConnectorService implements ConnectorService {

    /**
     * Logger
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * session
     */
    private CoaSession session = null;
    /**
     * is a weblet session
     */
    private boolean isWebletSession = false;
    /**
     * Data corresponding with this connector
     */
    private DynamentConnectorData data = null;

    /**
     * Obtained once at construction; turns the CoaSession into the underlying Session for inline
     * function data and for target dynament lookups.
     */
    private SessionHelper sessionHelper;

    /**
     * Creates new instance of DynamentConnectorService
     *
     * @param session session
     * @param data    data of the connector
     */
    public DynamentConnectorService(CoaSession session, DynamentConnectorData data) {
        this.session = session;
        this.data = data;
        // Decided once here: a weblet session is used directly for the second processing phase,
        // otherwise one is looked up in the pool by session id.
        this.isWebletSession = session instanceof WebletSession;
        this.sessionHelper = DSHelperProvider.get(SessionHelper.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DynamentResult execute(de.elvotec.api.common.connector.ConnectorParam param) {
        DynamentRequestImpl request = null;
        DynamentResultImpl dynamentResult = null;

        // Every accepted parameter has to be a DynamentRequestImpl; anything else fails with error
        // code -5001 before any work is done.
        if (!(param instanceof DynamentRequestImpl)) {
            throw new ConnectorServiceException(session, -5001, 2,
                    "param not instance of DynamentRequest");
        }
        // Target dynament requests skip the iolet round trip and the second phase, and their
        // result is returned as produced, without passing through createResult.
        if (param instanceof TargetDynamentRequestImpl) {
            TargetDynamentRequestImpl reqImpl = (TargetDynamentRequestImpl) param;
            dynamentResult = executeTargetDynaMentRequest(reqImpl);

        } else {

            request = (DynamentRequestImpl) param;
            // The request name is always overwritten with the connector alias from the repository
            // data, whatever the caller set.
            request.setName(data.getAlias());

            IoletRequest ioletRequest = request.getIoletRequest();
            // A request without an iolet request gets an empty one, so the parameter handler
            // lookup below has a source; it is also kept on the request.
            if (ioletRequest == null) {
                ioletRequest = new IoletRequestImpl();
                request.setIoletRequest(ioletRequest);
            }

            // Request parameters come from the request bean of the iolet request, while response
            // parameters collect in a fresh map; both travel in the processing bean, which is
            // reused for the second phase.
            WebletRequestParameterHandler requestParameters = (WebletRequestParameterHandler) ParameterHandlerHelper.getHandler(session, ioletRequest, NameBean.REQUEST_BEAN);
            ParameterHandler responseParameters = new MapParameterHandler();
            // The request is round-tripped through its XML string into a DOM document, which is
            // what the iolet and the processor operate on.
            Document doc = XmlDocumentStringHandler.createDocument(request.toXmlString());
            XmlDynamentHelper.setContenttype(doc, 0);
            DynamentProcessingBean dynamentProcessingBean = new DynamentProcessingBean(requestParameters, responseParameters, new ParameterHandlerContextKeyStack());

            DocumentRequestProtocol documentRequestProtocol = null;
            List<DynamentProcessingInformation> dynamentProcessingInformations = null;

            try {
                // The document, processing bean and project id are sent together to the
                // ProcessDocument action of the dynament call iolet in one request.
                IoletRequest dynCallIolet = new IoletRequestImpl(IoletCache.IoletAlias.DYNAMENTCALL, "ProcessDocument", null);
                IoletUtils.setNodeValue(dynCallIolet, doc);
                dynCallIolet.setParameter("dynamentprocessingdata", dynamentProcessingBean);
                dynCallIolet.setParameter("prjid", request.getProject());
                IoletResponse response = session.executeIoletRequest(dynCallIolet);
                //get the InformationObjects
                dynamentResult = (DynamentResultImpl) response.getParameter("dynamentResult");
                // These parameter names match the values of
                // DynamentCallConstants.PARAM_DYNAMENT_RESULT and PARAM_DOCUMENT_REQUEST_PROTOCOL.
                documentRequestProtocol = (DocumentRequestProtocol) response.getParameter("documentRequestProtocol");

                //get the modified request
                doc = (Document) IoletUtils.getNodeValue(response);

                // This processing information seeds the web server processing context if the
                // second phase runs.
                dynamentProcessingInformations = (List<DynamentProcessingInformation>) response.getParameter("rde-rd:dynamentprocessinformations");

            } catch (Exception ex0) {
                // Any failure of the iolet call, including a wrong type in one of the casts above,
                // is logged and rethrown as error -999 with the cause attached.
                logLogger.info("", ex0);
                throw new ConnectorServiceException(session, -999, 2, ex0);
            }

            // The second phase runs only when the returned protocol reports a positive processing
            // instruction reference; otherwise the document from the iolet goes straight into the
            // result.
            if (documentRequestProtocol.getProcessingInstructionReference() > 0) {
                WebletSession wsession = null;
                if (!isWebletSession) {
                    try {
                        WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton().get(WebletSessionPool.class);
                        wsession = webletSessionPool.getWebletSession(session.getId());
                    } catch (Exception ex) {
                        // A failed pool lookup is only logged and leaves wsession null, which
                        // leads to the -4002 result below.
                        logLogger.info("", ex);

                    }

                } else {
                    wsession = (WebletSession) session;
                }
                // Without a weblet session the call does not throw: the result is built from what
                // the iolet returned and carries error -4002 instead.
                if (wsession == null) {
                    dynamentResult = createResult(request, dynamentResult, documentRequestProtocol, doc);
                    dynamentResult.addError(new ConnectorServiceException(session, -4002, 2, null));
                    return dynamentResult;
                }

                // The context gets the same processing bean that was sent to the iolet and the
                // result object the iolet returned, so the processor works on those instances.
                XmlWebServerProcessingContext context = new XmlWebServerProcessingContext(dynamentProcessingInformations);
                context.setData(dynamentProcessingBean);
                context.putValue("rde-rd:user", wsession.getSessionUserData().getUser());
                context.putValue("session", wsession);
                context.putValue("rde-rd:contentname", DynamentCallConstants.CONTENT_NAME);
                context.putValue("rde-rd:COA_DynamentResult", dynamentResult);
                context.putValue("rde-rd:contenttype", XmlDynamentHelper.getContenttype(doc));
                context.setDocumentRequestProtocol(documentRequestProtocol);
                // The processor is given the document returned by the iolet, and that same
                // document object is passed to createResult afterwards.
                XmlDynamentProcessor.process(context, doc);

            }
            dynamentResult = createResult(request, dynamentResult, documentRequestProtocol, doc);

        }
        return dynamentResult;
    }

    /**
     * tries to execute the Targetdynament request
     *
     * @param reqImpl request data
     * @return new DynamentResult
     */
    private DynamentResultImpl executeTargetDynaMentRequest(TargetDynamentRequestImpl reqImpl) {
        XmlTargetDynaMent tdm2 = new XmlTargetDynaMent();

        InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser();

        // The inline function parser is bound to the underlying session, so inline expressions met
        // during constraint evaluation are resolved with that session's data.
        BasicInlineFunctionParserDatas inlineFunctionDatas = new BasicInlineFunctionParserDatas(sessionHelper.<Session>getRealSession(session));
        inlineFunctionParser.setDatas(inlineFunctionDatas);

        ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
        constraintsEvaluationContext.setInlineFunctionParser(inlineFunctionParser);

        // A new empty document and a fresh protocol are passed to getRequestedChunk; this method
        // does not read either of them afterwards.
        Document doc = DOMHelper.newDocument();
        DocumentRequestProtocol drp = DocumentRequestProtocolFactory.newInstance(null);
        DynamentResultImpl result = null;
        try {
            // Both caught exceptions are logged and passed on to the caller.
            result = tdm2.getRequestedChunk(reqImpl, sessionHelper.getRealSession(session), drp, doc, constraintsEvaluationContext);
        } catch (TargetDynamentException ex) {
            logLogger.info("", ex);
            throw new ConnectorServiceException(session, -999, 2, ex);
        } catch (TargetConstraintParseException ex) {
            logLogger.info("", ex);
            throw new ConnectorServiceException(session, -999, 2, ex);
        }
        return result;
    }

    /**
     * creates the DynamentResult
     *
     * @param request                computed request
     * @param dynamentResult         initial result or null
     * @param documentRequestProtocol drp data to get errors from
     * @param doc                    processed document, may be null
     * @return DynamentResultImpl
     */
    public DynamentResultImpl createResult(DynamentRequestImpl request, DynamentResultImpl dynamentResult, DocumentRequestProtocol documentRequestProtocol, Document doc) {

        // A missing result from the iolet is replaced by an empty one, so callers always get a
        // non-null result.
        if (dynamentResult == null) {
            dynamentResult = new DynamentResultImpl();
        }

        if (doc != null) {
            // update namespaces, based on possible new parsed publicIds
            dynamentResult.addDefaultNamespaces(doc.getDocumentElement());
        }
        // The protocol and the document are set on the result even when either of them is null.
        dynamentResult.setDocumentRequestProtocol(documentRequestProtocol);
        dynamentResult.setXmlDocument(doc);

        // The result is also stored on the request, so the caller's request object refers to the
        // same result that is returned.
        request.setResult(dynamentResult);
        return dynamentResult;
    }

}
