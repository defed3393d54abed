package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.ConnectorParamException;
import de.elvotec.api.common.connector.WebServiceRequest;
import de.elvotec.api.common.connector.WebServiceResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.activation.DataHandler;

import org.apache.axis.attachments.AttachmentPart;

/**
 * This is the implementation of the API class {@link WebServiceRequest}. <br>
 * The class combines the API implementation and an event object.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebServiceRequestImpl extends WebServiceRequest implements EventObject {

	private static Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);

	private CoaSession session;

	private String soapEnvelope;

	/**
	 * -1 marks a timeout that has not been set on this request.
	 */
	private int timeout_s = -1;

	private String operationStyle = null;

	private String soapActionURI = null;

	/**
	 * 0 is the type meaning a raw SOAP envelope is sent; setting an envelope resets the type to 0.
	 */
	private int operationType = 0;

	private String operation;

	private Map<String, Object> parameters = new TreeMap<String, Object>();

	private InlineFunctionDatas inlineFunctionDatas;

	private boolean requestFromDynament = false;

	private Collection<Object> attachments = new ArrayList<Object>();

	private String webServiceConnectorAlias;

	private String targetEndpointURL;

	private String soapEnvelopeResponse;

	public static final String DEFAULT_SOURCE = "param";

	/**
	 * Adds an attachment for this request.
	 *
	 * @param attachment
	 *            a {@link DataHandler}
	 */
	@Override
	public void addAttachment(final DataHandler attachment) {
		// Plain DataHandlers and AttachmentParts share one collection, so readers must handle both
		// types.
		attachments.add(attachment);
	}

	/**
	 * Adds an attachment for this request.
	 *
	 * @param contentId
	 *            content id
	 * @param attachment
	 *            a {@link DataHandler}
	 */
	@Override
	public void addAttachment(final String contentId, final DataHandler attachment) {
		// Wrapping in an AttachmentPart is what lets the content id be attached.
		final AttachmentPart attachmentPart = new AttachmentPart(attachment);
		attachmentPart.setContentId(contentId);
		attachments.add(attachmentPart);
	}

	/**
	 * @return the SOAP action URI
	 */
	public String getSoapActionURI() {
		return soapActionURI;
	}

	/**
	 * Sets the SOAP action URI if the request is editable.
	 */
	public void setSoapAction(String soapActionURI) {
		// All public setters reject changes once the request is no longer editable, with code
		// -5002.
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		internalSetSoapAction(soapActionURI);
	}

	/**
	 * Sets the SOAP action URI without checking whether the request is editable.
	 */
	public void internalSetSoapAction(String soapActionURI) {
		this.soapActionURI = soapActionURI;
	}

	/**
	 * @return the SOAP envelope
	 */
	public String getSoapEnvelope() {
		return soapEnvelope;
	}

	/**
	 * Sets the SOAP envelope if the request is editable.
	 */
	public void setSoapEnvelope(String soapEnvelope) {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		internalSetSoapEnvelope(soapEnvelope);
	}

	/**
	 * Sets the SOAP envelope without checking whether the request is editable.
	 */
	public void internalSetSoapEnvelope(String soapEnvelope) {
		// Setting an envelope overrides any earlier setOperation type, so the envelope wins when
		// both are called in that order.
		operationType = 0;
		this.soapEnvelope = soapEnvelope;
	}

	/**
	 * @return the operation style
	 */
	public String getOperationStyle() {
		return operationStyle;
	}

	/**
	 * Sets the operation style, either 'rpc' or 'document'.
	 */
	public void setOperationStyle(String operationStyle) throws ConnectorParamException {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		// The style is compared without case and stored as given, so "RPC" is kept in upper case.
		if (!"rpc".equalsIgnoreCase(operationStyle) && !"document".equalsIgnoreCase(operationStyle)) {
			throw new ConnectorParamException(session, -5001, 2,
					"invalid operation style, 'rpc' or 'document' expected");
		}
		this.operationStyle = operationStyle;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout_s;
	}

	/**
	 * Sets the timeout if the request is editable.
	 */
	public void setTimeout(int timeout_s) {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		this.timeout_s = timeout_s;
	}

	/**
	 * Constructor with session param
	 *
	 * @param session
	 *            the session
	 */
	public WebServiceRequestImpl(final CoaSession session) {
		this.session = session;
	}

	/**
	 * Sets the request state to the specified value.
	 *
	 * @param state
	 *            The state to set. Must be one of the state constants
	 */
	public void setState(int state) {
		// State and result bypass the editable check, since they change editability and carry the
		// outcome.
		this.state = state;
	}

	/**
	 * Sets the specified result for this request.
	 *
	 * @param result
	 *            The result object
	 */
	public void setResult(WebServiceResult result) {
		this.result = result;
	}

	/**
	 * Sets a parameter if the request is editable.
	 */
	@Override
	public void setParameter(String paramName, Object paramValue) throws ConnectorParamException {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		parameters.put(paramName, paramValue);
	}

	/**
	 * Sets the operation type and the operation if the request is editable.
	 */
	public void setOperation(int operationType, String operation) throws ConnectorParamException {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		this.operationType = operationType;
		this.operation = operation;
	}

	/**
	 * @return the operation type
	 */
	public int getOperationType() {
		return operationType;
	}

	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * @return the parameter values as array
	 */
	public Object[] getParamsAsArray() {
		// Values come in the TreeMap's key order, i.e. sorted by parameter name, not in insertion
		// order.
		return parameters.values().toArray();
	}

	/**
	 * Returns the parameter with the given name; the source is not used.
	 */
	public Object getParameter(final String source, final String name) {
		Object value = null;
		value = parameters.get(name);
		return value;
	}

	/**
	 * @return parameter map
	 */
	public Map<String, Object> getParams() {
		// The live map is returned, so callers can change it without the editable check.
		return parameters;
	}

	/**
	 * @return attachments
	 */
	public Collection<Object> getAttachments() {
		return attachments;
	}

	/**
	 * @return the inline function data object
	 */
	public InlineFunctionDatas getInlineFunctionDatas() {
		return inlineFunctionDatas;
	}

	/**
	 * Sets the inline function data object for resolving PHREFs.
	 *
	 * @param inlineFunctionDatas
	 *            InlineFunctionDatas for handling PHREFs
	 */
	public void setInlineFunctionDatas(final InlineFunctionDatas inlineFunctionDatas) {
		this.inlineFunctionDatas = inlineFunctionDatas;
	}

	public void setRequestFromDynament(boolean requestFromDynament) {
		this.requestFromDynament = requestFromDynament;
	}

	public boolean getRequestFromDynament() {
		return requestFromDynament;
	}

	// ------------ - EventObject stuff

	/**
	 * returns the eventContext of this eventObject, containing this object
	 * 
	 * @return EventContext
	 */
	@Override
	public EventContext getEventContext() {

		eventLogger.trace("getEventContext {}", getEventObjectName());

		EventContext eventCtx = EventContextFactory.newInstance();
		// The request itself is put into the context under this fixed key, which event handlers
		// use to fetch it.
		eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", this);

		return eventCtx;
	}

	/**
	 * returns the name of this eventObject
	 * 
	 * @return java.lang.String
	 */
	@Override
	public String getEventObjectName() {
		return "WebService Event" + " for WebServiceConnector=" + webServiceConnectorAlias;
	}

	public void init() {
	}

	public void setWebServiceConnectorAlias(String alias) {
		this.webServiceConnectorAlias = alias;
	}

	public String getWebServiceConnectorAlias() {
		return webServiceConnectorAlias;
	}

	public void setTargetEndpointURL(String targetEndpointURL) {
		this.targetEndpointURL = targetEndpointURL;
	}

	public String getTargetEndpointURL() {
		return targetEndpointURL;
	}

	/**
	 * @param soapPartAsString
	 *            the SOAP envelope of the response
	 */
	public void setSOAPEnvelopeResponse(String soapPartAsString) {
		this.soapEnvelopeResponse = soapPartAsString;
	}

	public String getSOAPEnvelopeResponse() {
		return soapEnvelopeResponse;
	}

}
