/*
 * Holds the outcome of a request: a status code, a general code, a message, the returned XML
 * document and an attached document request protocol, plus execution details added through
 * addXmlError. addXmlError copies the codes from an error element into this result before
 * recording the detail. As a result, the last error added decides what getCode and getGeneralCode
 * report.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.DynamentExecutionDetail;
import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 62605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentResultImpl extends DynamentResult implements DRPHolder {

	private static final long serialVersionUID = 2931673064466399930L;

	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private Document xmlDocument;

	private int code;
	private int generalCode;
	private String message;

	private DocumentRequestProtocol documentRequestProtocol;

	public void setCode(int code) {
		this.code = code;
	}

	public void setGeneralCode(int generalCode) {
		this.generalCode = generalCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setXmlDocument(Document xmlDocument) {
		this.xmlDocument = xmlDocument;
	}

	@Override
	public Document getXmlDocument() {
		return xmlDocument;
	}

	public NodeList getNodeList() {
		// Returns the child nodes of the document's root element, or null when there is no
		// document or no root element.
		if (xmlDocument == null)
			return null;
		Node rootElement = xmlDocument.getDocumentElement();
		if (rootElement != null) {
			return rootElement.getChildNodes();
		}
		return null;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public int getGeneralCode() {
		return generalCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Reads code, message and level from an XML error element and adds it as
	 * an execution detail (level: 1 = warning, 2 = error, 3 = other).
	 */
	public void addXmlError(Session session, Element error) {
		String report = null;

		String level = null;
		// Type defaults to 2, so an error without a level element, or one whose reading failed,
		// counts as an error.
		int type = 2;
		try {
			// These assignments overwrite this result's own code and generalCode fields, not
			// locals.
			code = BasicStringTool.toInt(error.getAttribute("code"));
			generalCode = BasicStringTool.toInt(error.getAttribute("general-code"));
			NodeList messageList = error.getElementsByTagName("rde-rd:message");
			if (messageList != null && messageList.getLength() > 0) {
				// Only the first message element and the first level element found anywhere below
				// the error are read.
				report = DOMHelper.getTextValueFromElement(messageList.item(0), true);
			}
			NodeList levelList = error.getElementsByTagName("rde-rd:level");
			if (levelList != null && levelList.getLength() > 0) {
				level = DOMHelper.getTextValueFromElement(levelList.item(0));
			}
		} catch (Exception ex) {
			// Any failure while reading is logged at info level, and the detail is still added
			// with whatever values were read before it.
			logLogger.info("", ex);
		}

		if (level != null) {
			// Matching is case-sensitive, so values such as warn or ERROR fall through to 3.
			if ("Warn".equals(level))
				type = 1;
			else if ("Error".equals(level))
				type = 2;
			else
				type = 3;
		}
		// The original error element is passed along with the parsed values.
		addError(new DynamentExecutionDetail(session, code, generalCode, type, report, error));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.api.common.connector.DynamentResult#addDefaultNamespaces(org
	 * .w3c.dom.Element)
	 */
	@Override
	public void addDefaultNamespaces(Element element) {
		DOMHelper.addRdeNamespaces(element);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.common.connector.DRPHolder#setDocumentRequestProtocol
	 * (de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol)
	 */
	@Override
	public void setDocumentRequestProtocol(DocumentRequestProtocol documentRequestProtocol) {
		this.documentRequestProtocol = documentRequestProtocol;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.common.connector.DRPHolder#forceDocumentRequestProtocol
	 * (java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unused")
	public DocumentRequestProtocol forceDocumentRequestProtocol(Object owner) {
		// Ignores owner and returns null without consulting the stored protocol.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.idea.apiutil.common.connector.DRPHolder#getDocumentRequestProtocol
	 * ()
	 */
	@Override
	public DocumentRequestProtocol getDocumentRequestProtocol() {
		return documentRequestProtocol;
	}

}
