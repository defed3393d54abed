/*
 * Exposes a web service connector result: the SOAP envelope as a string or as a DOM Element,
 * values read by XPath, attachments with their count, and parameters by name. setParameter and
 * getParameterMap also come in a form with a source index, so parameters can be kept per source as
 * well as in the plain map.
 */
package de.elvotec.api.common.connector;

import org.w3c.dom.Element;

import java.util.Iterator;
import java.util.Map;

/**
 * The result of the web service connector: the SOAP envelope, its parameters and attachments.
 */
public abstract class WebServiceResult extends ConnectorResult {

	public abstract String getSoapEnvelope();

	public abstract void setParameter(String name, Object value, int sourceIndex);

	public abstract void setParameter(String name, Object value);

	public abstract Map<String, Object> getParameterMap();

	public abstract Object getParameter(String name);

	public abstract Element getSoapEnvelopeAsElement();

	public abstract Object getValueByXPath(String xpath);

	public abstract Iterator getAttachments();

	public abstract int countAttachments();

	public abstract Map<String, Object> getParameterMap(int sourceIndex);
}
