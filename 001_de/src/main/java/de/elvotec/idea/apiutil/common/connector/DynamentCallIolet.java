package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.iolet.support.NodeSerializer;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.XmlDynamentProcessor;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The iolet of the dynament connector (alias DYNAMENTCALL): processes the dynaments of the
 * document that the {@link DynamentConnectorService} sends, in the iolet context of the project
 * "prjid" with the request and response parameters of the "dynamentprocessingdata". The answer
 * holds the processed document, the {@link DynamentResultImpl} the dynaments reported to
 * ({@link DynamentCallConstants#PARAM_DYNAMENT_RESULT}), the document request protocol
 * ({@link DynamentCallConstants#PARAM_DOCUMENT_REQUEST_PROTOCOL}) and the dynament processing
 * informations for the pass in the weblet context.
 */
public class DynamentCallIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger dynament_processingLogger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);

	/** The base module, as the other internal iolets. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * Processes the dynaments of the document (request value).
	 */
	public IoletResponse doProcessDocument(IoletSession session, IoletRequest request) throws Exception {
		// The node arrives wrapped for serialization and is unwrapped here. The cast requires the
		// value to be a whole document.
		Document doc = (Document) NodeSerializer.undecorateSerializable((Node) request.getValue());
		DynamentProcessingBean dynamentProcessingBean = request.getParameter("dynamentprocessingdata");
		String project = request.getParameter("prjid");
		dynament_processingLogger.debug("DynamentCallIolet.doProcessDocument project={}", project);

		// This one protocol goes into the context, the response protocol and a response parameter,
		// so all three see the same requests.
		DocumentRequestProtocol drp = DocumentRequestProtocolFactory.newInstance(null);
		DynamentResultImpl dynamentResult = new DynamentResultImpl();

		// the context as the program builds it for dynament processing (VignetteSocialMediaUtils)
		XmlDynaMentProcessingContext context = new XmlDynaMentProcessingContext();
		context.putValue("session", session);
		context.setCurrentProjectId(project);
		// A request without dynamentprocessingdata fails here with a NullPointerException.
		context.getParameterHandlerList().set(dynamentProcessingBean.getRequestParameters(), NameBean.REQUEST_BEAN);
		context.setDocumentRequestProtocol(drp);
		context.setData(dynamentProcessingBean);
		context.putValue("rde-rd:contentname", DynamentCallConstants.CONTENT_NAME);
		context.putValue("rde-rd:COA_DynamentResult", dynamentResult);
		context.putValue("rde-rd:contenttype", XmlDynamentHelper.getContenttype(doc));
		XmlDynamentProcessor.process(context, doc);

		IoletResponseImpl response = new IoletResponseImpl();
		// The document is set after processing, so the answer holds it as the processing left it.
		IoletUtils.setNodeValue(response, doc);
		response.setDocumentRequestProtocol(drp);
		response.setParameter(DynamentCallConstants.PARAM_DYNAMENT_RESULT, dynamentResult);
		response.setParameter(DynamentCallConstants.PARAM_DOCUMENT_REQUEST_PROTOCOL, drp);
		// The cast requires the processing informations to be serializable. Otherwise a
		// ClassCastException is thrown here, after processing has already run.
		response.setParameter("rde-rd:dynamentprocessinformations", (Serializable) context.getDynamentProcessingInformations());
		return response;
	}
}
