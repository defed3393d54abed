/*
 * Describes a web service connector request: an operation with its type, named parameters or a
 * whole SOAP envelope, a SOAP action, an endpoint URL, a connector alias, a timeout, and
 * attachments with an optional content ID. createInstance is the only concrete code and returns a
 * WebServiceRequestImpl, so callers obtain a request through this abstract type. The request also
 * carries inline function data and an event context, and it marks whether it came from a dynament.
 * After execution it can hold the response envelope as a string, next to the WebServiceResult
 * given to setResult.
 */
package de.elvotec.api.common.connector;

import de.elvotec.idea.apiutil.common.connector.WebServiceRequestImpl;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;

import java.util.Collection;
import java.util.Map;

import javax.activation.DataHandler;

/**
 * The request of the web service connector: the operation, its parameters or a SOAP envelope,
 * and attachments.
 */
public abstract class WebServiceRequest extends ConnectorParam {

	private static final long serialVersionUID = 1L;

	/**
	 * @return a new, empty request for the session
	 */
	public static WebServiceRequest createInstance(CoaSession session) {
		// Each call builds a new request bound to the given session.
		return new WebServiceRequestImpl(session);
	}

	public abstract void addAttachment(DataHandler attachment);

	public abstract void addAttachment(String contentId, DataHandler attachment);

	public abstract String getSoapActionURI();

	public abstract void setSoapAction(String soapActionURI);

	/**
	 * The SOAP action and the SOAP envelope each have two setters, a plain one and an internalSet
	 * one, and none of the four declares ConnectorParamException.
	 */
	public abstract void internalSetSoapAction(String soapActionURI);

	public abstract String getSoapEnvelope();

	public abstract void setSoapEnvelope(String soapEnvelope);

	public abstract void internalSetSoapEnvelope(String soapEnvelope);

	public abstract String getOperationStyle();

	public abstract void setOperationStyle(String operationStyle) throws ConnectorParamException;

	public abstract int getTimeout();

	public abstract void setTimeout(int timeout_s);

	public abstract void setState(int state);

	public abstract void setResult(WebServiceResult result);

	/**
	 * Parameters are set by name. getParams reads them back as a map, and getParamsAsArray reads
	 * them back as an array. setParameter, setOperation and setOperationStyle are the setters that
	 * declare ConnectorParamException.
	 */
	public abstract void setParameter(String paramName, Object paramValue) throws ConnectorParamException;

	public abstract void setOperation(int operationType, String operation) throws ConnectorParamException;

	public abstract int getOperationType();

	public abstract String getOperation();

	public abstract Object[] getParamsAsArray();

	/**
	 * Unlike getParams, this lookup takes a source next to the parameter name.
	 */
	public abstract Object getParameter(String source, String name);

	public abstract Map<String, Object> getParams();

	public abstract Collection<Object> getAttachments();

	public abstract InlineFunctionDatas getInlineFunctionDatas();

	public abstract void setInlineFunctionDatas(InlineFunctionDatas inlineFunctionDatas);

	public abstract void setRequestFromDynament(boolean requestFromDynament);

	public abstract boolean getRequestFromDynament();

	public abstract EventContext getEventContext();

	public abstract String getEventObjectName();

	public abstract void init();

	public abstract void setWebServiceConnectorAlias(String alias);

	public abstract String getWebServiceConnectorAlias();

	public abstract void setTargetEndpointURL(String targetEndpointURL);

	public abstract String getTargetEndpointURL();

	/**
	 * Stores the response envelope as text on the request itself, separate from the
	 * WebServiceResult.
	 */
	public abstract void setSOAPEnvelopeResponse(String soapPartAsString);

	public abstract String getSOAPEnvelopeResponse();
}
