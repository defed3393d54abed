package de.elvotec.api.common.connector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The result of the dynament connector: the XML document the dynament produced and its codes.
 */
public abstract class DynamentResult extends ConnectorResult {

	/**
	 * Code and general code are the same pair that DynamentExecutionDetail carries.
	 */
	public abstract void setCode(int code);

	public abstract void setGeneralCode(int generalCode);

	public abstract void setMessage(String message);

	public abstract void setXmlDocument(Document xmlDocument);

	public abstract Document getXmlDocument();

	/**
	 * Besides these codes, errors stay in the list inherited from ConnectorResult.
	 */
	public abstract NodeList getNodeList();

	public abstract int getCode();

	public abstract int getGeneralCode();

	public abstract String getMessage();

	/**
	 * Declares the namespaces of dynament documents on the element.
	 */
	public abstract void addDefaultNamespaces(Element element);
}
