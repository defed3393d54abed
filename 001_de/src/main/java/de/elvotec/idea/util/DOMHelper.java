package de.elvotec.idea.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for DOM trees: finding children, creating elements, parsing and printing. Parsers are
 * created with external entities and DTD loading switched off.
 */
public class DOMHelper {

	/** Namespace of the result and dynament elements ("rde-rd"). */
	public static final String RDE_RD_NS = "http://www.elvotec.de/2000/rde/rd";
	/** Namespace of the dynament definitions ("rde-dm"). */
	public static final String RDE_DM_NS = "http://www.elvotec.de/rde/ns/dm";
	/** Namespace of the xmaps objects ("rde-xmaps"). */
	public static final String RDE_XMAPS_NS = "http://www.elvotec.de/rde/ns/xmaps";
	/** Namespace of the RDF meta data ("rde-rdf"). */
	public static final String RDE_RDF_NS = "http://www.w3.org/TR/REC-rdf-syntax/";

	/** The program's namespace prefixes and their URIs. */
	public static final String[][] RDE_NAMESPACES = { { "rde-rd", RDE_RD_NS }, { "rde-dm", RDE_DM_NS }, { "rde-xmaps", RDE_XMAPS_NS },
			{ "rde-rdf", RDE_RDF_NS } };

	/**
	 * The DOM requires this URI for xmlns declarations; setAttributeNS with an "xmlns:" name and
	 * any other URI raises a NAMESPACE_ERR.
	 */
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	/**
	 * Creates configured document builder factories.
	 */
	public static class BuilderFactory {

		/**
		 * @return a new factory with external entities, DTD loading and XInclude switched off
		 */
		public DocumentBuilderFactory newInstance(boolean validating, boolean namespaceAware) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validating);
			factory.setNamespaceAware(namespaceAware);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			// trySetFeature ignores features a parser does not know, so the factory still works
			// with other JAXP implementations.
			trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
			trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			try {
				// An empty list of protocols forbids fetching external DTDs and schemas at all.
				// Parsers that do not know the attribute throw IllegalArgumentException.
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			} catch (IllegalArgumentException ex) {
				// not supported by this parser
			}
			return factory;
		}

		private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
			try {
				factory.setFeature(feature, value);
			} catch (ParserConfigurationException ex) {
				// not supported by this parser
			}
		}
	}

	private static final BuilderFactory BUILDER_FACTORY = new BuilderFactory();

	protected DOMHelper() {
	}

	public static BuilderFactory getBuilderFactory() {
		return BUILDER_FACTORY;
	}

	public static TransformerFactory newTransformerFactory() {
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			// The same for transformers, which also covers external stylesheets.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException ex) {
			// not supported by this transformer
		}
		return factory;
	}

	public static SAXParserFactory newSAXParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// One try covers all three features. The first one a parser rejects ends the setting, and
		// the rest keep the parser's defaults.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception ex) {
			// not supported by this parser
		}
		return factory;
	}

	/**
	 * A new non-validating, namespace-aware builder for every call, since a DocumentBuilder is not
	 * meant to be shared between threads.
	 */
	private static DocumentBuilder newBuilder() {
		try {
			return BUILDER_FACTORY.newInstance(false, true).newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// ---------------------------------------------------------------- documents

	public static Document newDocument() {
		return newBuilder().newDocument();
	}

	/**
	 * @return a new document with a root element of the name
	 */
	public static Document newDocument(String rootName) {
		Document document = newDocument();
		document.appendChild(document.createElement(rootName));
		return document;
	}

	/**
	 * @return a new document with a root element of the namespace and qualified name
	 */
	public static Document newDocumentNS(String namespaceURI, String qualifiedName) {
		Document document = newDocument();
		document.appendChild(document.createElementNS(namespaceURI, qualifiedName));
		return document;
	}

	/**
	 * Parses the XML text (namespace aware).
	 *
	 * @throws IllegalArgumentException if the text is no well-formed XML
	 */
	public static Document parse(String xml) {
		return parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Parses the XML stream (namespace aware).
	 *
	 * @throws IllegalArgumentException if the stream holds no well-formed XML or cannot be read
	 */
	public static Document parse(InputStream in) {
		return parse(new InputSource(in));
	}

	private static Document parse(InputSource source) {
		try {
			return newBuilder().parse(source);
		} catch (SAXException | IOException ex) {
			// The checked parser and I/O exceptions become unchecked; the cause is kept.
			throw new IllegalArgumentException("XML not parsed: " + ex.getMessage(), ex);
		}
	}

	// ---------------------------------------------------------------- finding

	private static boolean isNamed(Node node, String name) {
		// Matches the qualified or the local name, so "rde-rd:x" and "x" both find a prefixed
		// element x. Nodes built without namespaces have a null local name and match by qualified
		// name only. The name must not be null.
		return node.getNodeType() == Node.ELEMENT_NODE && ("*".equals(name) || name.equals(node.getNodeName()) || name.equals(node.getLocalName()));
	}

	/**
	 * @return the first child element of the name ("*" for any), or null
	 */
	public static Element getChildElementByName(Node parent, String name) {
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (isNamed(child, name)) {
					return (Element) child;
				}
			}
		}
		return null;
	}

	/**
	 * @return the child elements of the name ("*" for any)
	 */
	public static List<Element> getChildElementsByName(Node parent, String name) {
		List<Element> result = new ArrayList<>();
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (isNamed(child, name)) {
					result.add((Element) child);
				}
			}
		}
		return result;
	}

	/**
	 * @return true if the node is an element of the namespace and local name
	 */
	public static boolean isNamespaceAndLocaleName(Node node, String namespaceURI, String localName) {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}
		// Nodes without a local name keep their prefix in the node name, so it is cut off here.
		String nodeLocalName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
		int index = nodeLocalName.indexOf(':');
		if (index >= 0) {
			nodeLocalName = nodeLocalName.substring(index + 1);
		}
		// A null namespace matches any element, and an element without a namespace matches any
		// namespace. The local name must not be null.
		return ("*".equals(localName) || localName.equals(nodeLocalName))
				&& (namespaceURI == null || namespaceURI.equals(node.getNamespaceURI()) || node.getNamespaceURI() == null);
	}

	public static Element getChildElementByNamespaceName(Node parent, String namespaceURI, String localName) {
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (isNamespaceAndLocaleName(child, namespaceURI, localName)) {
					return (Element) child;
				}
			}
		}
		return null;
	}

	public static List<Element> getChildElementsByNamespaceName(Node parent, String namespaceURI, String localName) {
		List<Element> result = new ArrayList<>();
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (isNamespaceAndLocaleName(child, namespaceURI, localName)) {
					result.add((Element) child);
				}
			}
		}
		return result;
	}

	/**
	 * @param path child names separated by '.'
	 * @return the element at the end of the path, or null
	 */
	public static Element getChildElementByPath(Node parent, String path) {
		Node current = parent;
		// Each step takes the first child of that name. If no step is taken, the parent itself is
		// returned when it is an element.
		for (String name : BasicStringTool.tokenize(path, ".")) {
			current = getChildElementByName(current, name);
			if (current == null) {
				return null;
			}
		}
		return current instanceof Element ? (Element) current : null;
	}

	/**
	 * @return the first descendant element of the name (depth first), or null
	 */
	public static Element getTagByName(Node parent, String name) {
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (isNamed(child, name)) {
					return (Element) child;
				}
				Element found = getTagByName(child, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * @return the value of the attribute, or "" if it is missing
	 */
	public static String getAttributeByName(Node node, String name) {
		// Only elements have attributes; for other nodes getAttributes() is null.
		if (node != null && node.getAttributes() != null) {
			Node attr = node.getAttributes().getNamedItem(name);
			if (attr != null) {
				return attr.getNodeValue();
			}
		}
		// "" for a missing attribute, so a missing and an empty value cannot be told apart.
		return "";
	}

	/**
	 * Sets the attribute; a qualified name with one of the program's prefixes gets its namespace.
	 */
	public static void setAttributeNS(Element element, String name, String value) {
		// Only the prefixes in RDE_NAMESPACES get a namespace; any other name, prefixed or not, is
		// set as a plain attribute.
		String namespaceURI = namespaceOf(name);
		if (namespaceURI == null) {
			element.setAttribute(name, value);
		} else {
			element.setAttributeNS(namespaceURI, name, value);
		}
	}

	/**
	 * @return the attribute node of the name, with a namespace for a known prefix
	 */
	public static Attr createAttrtNS(Document document, String name) {
		String namespaceURI = namespaceOf(name);
		return namespaceURI == null ? document.createAttribute(name) : document.createAttributeNS(namespaceURI, name);
	}

	private static String namespaceOf(String qualifiedName) {
		int index = qualifiedName.indexOf(':');
		// A name that starts with ':' has no prefix.
		if (index > 0) {
			String prefix = qualifiedName.substring(0, index);
			for (String[] ns : RDE_NAMESPACES) {
				if (ns[0].equals(prefix)) {
					return ns[1];
				}
			}
		}
		return null;
	}

	/**
	 * @return the first child that is no whitespace text, comment or processing instruction
	 */
	public static Node getFirstRelevantChild(Node parent) {
		return parent == null ? null : getRelevant(parent.getFirstChild());
	}

	/**
	 * @return the first relevant node of the list
	 */
	public static Node getFirstRelevantChild(NodeList list) {
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				if (isRelevant(list.item(i))) {
					return list.item(i);
				}
			}
		}
		return null;
	}

	/**
	 * @return the next relevant sibling
	 */
	public static Node getNextRelevantSibiling(Node node) {
		return node == null ? null : getRelevant(node.getNextSibling());
	}

	private static Node getRelevant(Node start) {
		for (Node node = start; node != null; node = node.getNextSibling()) {
			if (isRelevant(node)) {
				return node;
			}
		}
		return null;
	}

	private static boolean isRelevant(Node node) {
		short type = node.getNodeType();
		if (type == Node.COMMENT_NODE || type == Node.PROCESSING_INSTRUCTION_NODE) {
			return false;
		}
		// Elements, CDATA sections and non-blank text count as relevant. Text that is only
		// whitespace does not.
		return type != Node.TEXT_NODE || node.getNodeValue().trim().length() > 0;
	}

	public static boolean isTextNode(Node node) {
		return node != null && (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
	}

	public static CDATASection getFirstCDATAChild(Node parent) {
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
					return (CDATASection) child;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- text

	/**
	 * @return the text of the node's text and CDATA children ("" for null)
	 */
	public static String getTextValueFromElement(Node node) {
		return getTextValueFromElement(node, false);
	}

	/**
	 * @param trim true to trim the result
	 * @return the text of the node's text and CDATA children ("" for null)
	 */
	public static String getTextValueFromElement(Node node, boolean trim) {
		if (node == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (isTextNode(child)) {
				sb.append(child.getNodeValue());
			}
		}
		return trim ? sb.toString().trim() : sb.toString();
	}

	/**
	 * @param trim true to trim the result
	 * @return the text content of the node and all its descendants ("" for null)
	 */
	public static String getTextValuesFromElement(Node node, boolean trim) {
		if (node == null) {
			return "";
		}
		// getTextContent is null for a document or document type node.
		String text = node.getTextContent();
		if (text == null) {
			text = "";
		}
		return trim ? text.trim() : text;
	}

	/**
	 * @return the trimmed text of the named child, or null if there is no such child
	 */
	public static String getElementTextFromXml(Node parent, String childName) {
		Element child = getChildElementByName(parent, childName);
		// null for a missing child and "" for an empty one.
		return child == null ? null : getTextValuesFromElement(child, true);
	}

	// ---------------------------------------------------------------- creating

	public static Element createElementNS(Document document, String qualifiedName) {
		String namespaceURI = namespaceOf(qualifiedName);
		return namespaceURI == null ? document.createElement(qualifiedName) : document.createElementNS(namespaceURI, qualifiedName);
	}

	/**
	 * @return a new element holding the text (none for null)
	 */
	public static Element createElementWithTextNode(Document document, String name, String text) {
		Element element = createElementNS(document, name);
		if (text != null) {
			element.appendChild(document.createTextNode(text));
		}
		return element;
	}

	public static Element createElementWithTextNodeNS(Document document, String namespaceURI, String qualifiedName, String text) {
		Element element = document.createElementNS(namespaceURI, qualifiedName);
		if (text != null) {
			element.appendChild(document.createTextNode(text));
		}
		return element;
	}

	/**
	 * @return a new element with the text, or null if the text is null or empty
	 */
	public static Element createElementWithNonEmptyTextNS(Document document, String namespaceURI, String qualifiedName, String text) {
		if (BasicStringTool.isEmptyString(text)) {
			return null;
		}
		return createElementWithTextNodeNS(document, namespaceURI, qualifiedName, text);
	}

	public static Element createElementWithCdataNode(Document document, String name, String text) {
		Element element = createElementNS(document, name);
		element.appendChild(document.createCDATASection(text == null ? "" : text));
		return element;
	}

	public static Element createElementWithChild(Document document, String name, Node child) {
		Element element = createElementNS(document, name);
		if (child != null) {
			element.appendChild(importIfNeeded(document, child));
		}
		return element;
	}

	public static Element createElementWithChildNS(Document document, String namespaceURI, String qualifiedName, Node child) {
		Element element = document.createElementNS(namespaceURI, qualifiedName);
		if (child != null) {
			element.appendChild(importIfNeeded(document, child));
		}
		return element;
	}

	/**
	 * Puts the text as a text node into the element.
	 */
	public static void parsePlainText(Element element, String text) {
		if (text != null) {
			element.appendChild(element.getOwnerDocument().createTextNode(text));
		}
	}

	private static Node importIfNeeded(Document document, Node node) {
		// A Document cannot be appended, so its root element stands in for it. The owner is taken
		// first because a Document has no owner document.
		Document owner = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			node = ((Document) node).getDocumentElement();
		}
		// Nodes of the same document are moved. Nodes of another document are imported as deep
		// copies and stay where they are.
		return owner == document ? node : document.importNode(node, true);
	}

	// ---------------------------------------------------------------- moving

	/**
	 * @return the nodes of the list as a list that does not change when the tree changes
	 */
	public static List<Node> decorate(NodeList nodes) {
		// Filled once, so unlike a live child list it keeps its nodes while they are moved or
		// removed.
		return getList(nodes);
	}

	public static List<Node> getList(NodeList nodes) {
		List<Node> result = new ArrayList<>();
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				result.add(nodes.item(i));
			}
		}
		return result;
	}

	/**
	 * @return the children of the node as a list
	 */
	public static List<Node> getList(Node node) {
		return node == null ? new ArrayList<>() : getList(node.getChildNodes());
	}

	public static void addAll(Collection<Node> target, NodeList nodes) {
		target.addAll(getList(nodes));
	}

	/**
	 * Appends (moves, or imports from another document) the nodes to the parent.
	 */
	public static void appendChildren(Node parent, NodeList nodes) {
		appendChildren(parent, getList(nodes), false);
	}

	/**
	 * Appends the nodes to the parent.
	 *
	 * @param copy true to append deep copies and leave the nodes where they are
	 */
	public static void appendChildren(Node parent, Collection<Node> nodes, boolean copy) {
		// The parent may be the Document itself, whose owner document is null.
		Document document = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
		// Iterates over a copy, so the loop is not affected if the collection changes as the nodes
		// move.
		for (Node node : new ArrayList<>(nodes)) {
			parent.appendChild(prepare(document, node, copy));
		}
	}

	public static void appendChildren(Node parent, NodeList nodes, boolean copy) {
		appendChildren(parent, getList(nodes), copy);
	}

	/**
	 * Inserts the nodes before the reference node.
	 *
	 * @param copy true to insert deep copies
	 */
	public static void insertBefore(Node reference, NodeList nodes, boolean copy) {
		// The reference must have a parent. Each node goes right before the reference, so the
		// nodes keep their list order.
		Node parent = reference.getParentNode();
		for (Node node : getList(nodes)) {
			parent.insertBefore(prepare(reference.getOwnerDocument(), node, copy), reference);
		}
	}

	private static Node prepare(Document document, Node node, boolean copy) {
		// Nodes of another document are always imported as deep copies, whatever copy says. Only
		// nodes of the same document are moved when copy is false.
		if (node.getOwnerDocument() != document) {
			return document.importNode(node, true);
		}
		return copy ? node.cloneNode(true) : node;
	}

	public static void removeAllChildren(Node node) {
		// Always removes the current first child, so there is no index into a shrinking live list.
		while (node.getFirstChild() != null) {
			node.removeChild(node.getFirstChild());
		}
	}

	/**
	 * Removes the nodes (children of the parent) from the parent.
	 */
	public static void removeNodes(Node parent, Collection<? extends Node> nodes) {
		// A node under another parent is removed from there as well; a detached node is skipped.
		for (Node node : nodes) {
			if (node.getParentNode() == parent) {
				parent.removeChild(node);
			} else if (node.getParentNode() != null) {
				node.getParentNode().removeChild(node);
			}
		}
	}

	/**
	 * @return the nodes of the list without whitespace text, comments and processing instructions
	 */
	public static NodeList cleanUpNodeList(NodeList nodes) {
		final List<Node> result = new ArrayList<>();
		for (Node node : getList(nodes)) {
			if (isRelevant(node)) {
				result.add(node);
			}
		}
		return asNodeList(result);
	}

	/**
	 * @return the relevant children of the node
	 */
	public static NodeList cleanUpNodeList(Node node) {
		return cleanUpNodeList(node.getChildNodes());
	}

	private static NodeList asNodeList(final List<Node> nodes) {
		return new NodeList() {
			@Override
			public Node item(int index) {
				// As NodeList.item requires, an index out of range gives null. The list is a fixed
				// snapshot, not live.
				return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
			}

			@Override
			public int getLength() {
				return nodes.size();
			}
		};
	}

	/**
	 * Removes whitespace-only text nodes below the element.
	 */
	public static void removeElementContentWhitespace(Node element) {
		// Works on a snapshot because removing children shifts the live list. Whitespace in CDATA
		// sections is kept.
		for (Node child : getList(element.getChildNodes())) {
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				element.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				removeElementContentWhitespace(child);
			}
		}
	}

	/**
	 * Replaces the entity references below the target by their children, taking the
	 * replacements from the source's document where the target's document has none.
	 */
	public static void resolveEntityReferences(Node target, Node source) {
		// Iterates over a snapshot, so references inside the inserted replacements are not
		// resolved in this pass.
		for (Node child : getList(target.getChildNodes())) {
			if (child.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
				Node parent = child.getParentNode();
				Node definition = child;
				// The reference's own children are used. Only when it has none is the entity of
				// the same name looked up in the source document's doctype.
				if (!child.hasChildNodes() && source != null) {
					Document sourceDocument = source.getNodeType() == Node.DOCUMENT_NODE ? (Document) source : source.getOwnerDocument();
					if (sourceDocument != null && sourceDocument.getDoctype() != null) {
						Node entity = sourceDocument.getDoctype().getEntities().getNamedItem(child.getNodeName());
						if (entity != null) {
							definition = entity;
						}
					}
				}
				for (Node replacement : getList(definition.getChildNodes())) {
					// Copies are inserted, so the definition is left intact for later references.
					parent.insertBefore(prepare(target.getOwnerDocument(), replacement, true), child);
				}
				parent.removeChild(child);
			} else if (child.hasChildNodes()) {
				resolveEntityReferences(child, source);
			}
		}
	}

	/** Start of the markers that stand for extracted text while a tree is transformed. */
	public static final String EXTRACT_MARKER = "rde-node-extract-";

	/**
	 * Replaces the value of each node of the type below the element by a marker
	 * "rde-node-extract-N;" and keeps a copy of the node, so the text passes a transformation
	 * unchanged; {@link #insertExtractedNodes(Document, Node, List)} puts it back.
	 *
	 * @param document       the document of the element
	 * @param element        the element whose descendants are handled
	 * @param result         the list to add to, or null for a new one
	 * @param nodeType       the node type to extract (e.g. {@link Node#TEXT_NODE})
	 * @param withWhitespace true to extract whitespace-only nodes too
	 * @return the copies; the index in the list is the number in the marker
	 */
	public static List<Node> extractNodes(Document document, Node element, List<Node> result, short nodeType, boolean withWhitespace) {
		List<Node> list = result == null ? new ArrayList<>() : result;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Nodes with no value, such as elements, are never extracted; the search goes only
			// into elements.
			if (child.getNodeType() == nodeType && child.getNodeValue() != null
					&& (withWhitespace || !child.getNodeValue().trim().isEmpty())) {
				// Cloned before the value is replaced, so the copy keeps the text.
				list.add(child.cloneNode(true));
				// The number is the position in the list, so with a shared list the numbers go on
				// across calls. The first node gets "rde-node-extract-0;".
				child.setNodeValue(EXTRACT_MARKER + (list.size() - 1) + ";");
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				extractNodes(document, child, list, nodeType, withWhitespace);
			}
		}
		return list;
	}

	/**
	 * Replaces the markers left by {@link #extractNodes(Document, Node, List, short, boolean)} in
	 * the text nodes below the element by the values of the extracted nodes.
	 */
	public static void insertExtractedNodes(Document document, Node element, List<Node> nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text and CDATA nodes both count, so a value comes back as text even if it came from
			// another node type.
			if (isTextNode(child) && child.getNodeValue() != null && child.getNodeValue().contains(EXTRACT_MARKER)) {
				child.setNodeValue(replaceMarkers(child.getNodeValue(), nodes));
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				insertExtractedNodes(document, child, nodes);
			}
		}
	}

	/**
	 * For "a rde-node-extract-1; b" with "x" as the value of node 1, the result is "a x b". A
	 * number outside the list keeps its marker.
	 */
	private static String replaceMarkers(String text, List<Node> nodes) {
		StringBuilder sb = new StringBuilder(text.length());
		int pos = 0;
		int index = text.indexOf(EXTRACT_MARKER);
		while (index >= 0) {
			int end = text.indexOf(';', index);
			// A marker with no ';' after it ends the scan, and the rest is copied as it stands.
			if (end < 0) {
				break;
			}
			int number = BasicStringTool.toInt(text.substring(index + EXTRACT_MARKER.length(), end), -1);
			sb.append(text, pos, index);
			if (number >= 0 && number < nodes.size()) {
				sb.append(nodes.get(number).getNodeValue());
			} else {
				sb.append(text, index, end + 1);
			}
			pos = end + 1;
			index = text.indexOf(EXTRACT_MARKER, pos);
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}

	/**
	 * @return the descendant elements of the name (and namespace, if not null) below the root
	 */
	public static List<Node> extractNodes(Node root, String name, String namespaceURI) {
		List<Node> result = new ArrayList<>();
		collectByName(root, name, namespaceURI, result);
		return result;
	}

	private static void collectByName(Node parent, String name, String namespaceURI, List<Node> result) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// The root is never included. Matches are descended into too, so nested matches
				// are all returned in document order.
				if (isNamed(child, name) && (namespaceURI == null || namespaceURI.equals(child.getNamespaceURI()))) {
					result.add(child);
				}
				collectByName(child, name, namespaceURI, result);
			}
		}
	}

	/**
	 * Replaces the content of each CDATA section below the element by a marker
	 * "rde-node-extract-N;" (see {@link StringTool#insertCADATASections(List)}).
	 *
	 * @param result the list to add the contents to, or null for a new one
	 * @param deep   true to go into child elements
	 * @return the contents; the index in the list is the number in the marker
	 */
	public static List<String> extractCData(Document document, Node element, List<String> result, boolean deep) {
		List<String> list = result == null ? new ArrayList<>() : result;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
				list.add(child.getNodeValue());
				// The markers share their prefix with those of extractNodes, but the numbers refer
				// to this list only.
				child.setNodeValue(EXTRACT_MARKER + (list.size() - 1) + ";");
			} else if (deep && child.getNodeType() == Node.ELEMENT_NODE) {
				extractCData(document, child, list, deep);
			}
		}
		return list;
	}

	/**
	 * @return the name made into a valid XML name (invalid characters become '_')
	 */
	public static String handleElementName(String name) {
		if (BasicStringTool.isEmptyString(name)) {
			return "_";
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// The first character must be a letter or '_'; later ones may also be digits, '-', '.'
			// or ':'. "1a b" becomes "_a_b", and null or "" becomes "_".
			boolean valid = i == 0 ? (Character.isLetter(c) || c == '_') : (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':');
			sb.append(valid ? c : '_');
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- namespaces

	/**
	 * Declares the program's namespaces on the element.
	 */
	public static void addRdeNamespaces(Element element) {
		for (String[] ns : RDE_NAMESPACES) {
			element.setAttributeNS(XMLNS_NS, "xmlns:" + ns[0], ns[1]);
		}
	}

	/**
	 * Removes the declarations of the program's namespaces from the element.
	 */
	public static void removeRdeNamespaces(Element element) {
		for (String[] ns : RDE_NAMESPACES) {
			// A declaration can be stored with the xmlns namespace, where its local name is the
			// prefix, or as a plain attribute named "xmlns:prefix", so both forms are removed.
			element.removeAttributeNS(XMLNS_NS, ns[0]);
			element.removeAttribute("xmlns:" + ns[0]);
		}
	}

	/**
	 * @return the namespace declarations as attribute text: xmlns:rde-rd="..." ...
	 */
	public static String getRdeNamespacesString() {
		StringBuilder sb = new StringBuilder();
		for (String[] ns : RDE_NAMESPACES) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append("xmlns:").append(ns[0]).append("=\"").append(ns[1]).append('"');
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- printing

	private static String write(Node node, String encoding, boolean indent, boolean omitDeclaration) {
		try {
			// A new transformer for every call, since a Transformer is not meant to be shared
			// between threads.
			Transformer transformer = newTransformerFactory().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			if (indent) {
				// A namespaced output property. Transformers that do not know it ignore it instead
				// of throwing.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			// The result is a String, so the encoding only names the declaration; no bytes are
			// written.
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException ex) {
			throw new IllegalStateException("XML not written: " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return the node as XML text without XML declaration
	 */
	public static String toString(Node node) {
		return node == null ? "" : write(node, "UTF-8", false, true);
	}

	/**
	 * @param withDeclaration true to start with the XML declaration
	 */
	public static String toString(Node node, boolean withDeclaration) {
		return node == null ? "" : write(node, "UTF-8", false, !withDeclaration);
	}

	/**
	 * @param encoding the encoding named in the XML declaration
	 * @return the node as XML text with declaration
	 */
	public static String toString(Node node, String encoding) {
		return node == null ? "" : write(node, encoding, false, false);
	}

	/**
	 * @param withDeclaration true to start with the XML declaration
	 * @param indent          true to indent
	 */
	public static String toString(Node node, boolean withDeclaration, boolean indent) {
		return node == null ? "" : write(node, "UTF-8", indent, !withDeclaration);
	}

	/**
	 * @return the nodes as XML text, separated by the separator
	 */
	public static String toString(NodeList nodes, String separator, boolean indent) {
		StringBuilder sb = new StringBuilder();
		for (Node node : getList(nodes)) {
			if (sb.length() > 0 && separator != null) {
				sb.append(separator);
			}
			// Text and CDATA nodes are added as raw values without escaping, so "a<b" stays "a<b".
			// The separator is skipped while the result is still empty.
			sb.append(isTextNode(node) ? node.getNodeValue() : write(node, "UTF-8", indent, true));
		}
		return sb.toString();
	}

	/**
	 * @return the node as indented XML text with declaration
	 */
	public static String prettyPrint(Node node) {
		return node == null ? "" : write(node, "UTF-8", true, false);
	}

	/**
	 * @param encoding the encoding named in the declaration (null for UTF-8)
	 */
	public static String prettyPrint(Node node, String encoding) {
		return node == null ? "" : write(node, encoding, true, false);
	}

	/**
	 * @param encoding        the encoding named in the declaration (null for UTF-8)
	 * @param withDeclaration true to start with the XML declaration
	 */
	public static String prettyPrint(Node node, String encoding, boolean withDeclaration) {
		return node == null ? "" : write(node, encoding, true, !withDeclaration);
	}

	/**
	 * @param withDeclaration true to start with the XML declaration
	 * @param indent          true to indent
	 */
	public static String prettyPrint(Node node, boolean withDeclaration, boolean indent) {
		return node == null ? "" : write(node, "UTF-8", indent, !withDeclaration);
	}

	/**
	 * @param encoding        the encoding named in the declaration
	 * @param withDeclaration true to start with the XML declaration
	 * @param indent          true to indent
	 * @param withNamespaces  false to leave out the program's namespace declarations of the root
	 * @param standalone      true to declare the document standalone
	 */
	public static String printDocument(Document document, String encoding, boolean withDeclaration, boolean indent, boolean withNamespaces,
			boolean standalone) {
		Node node = document;
		// A copy is printed, so the caller's document keeps its declarations. The copy holds only
		// the root element, without doctype, comments or processing instructions outside it.
		if (!withNamespaces && document.getDocumentElement() != null) {
			Document copy = newDocument();
			copy.appendChild(copy.importNode(document.getDocumentElement(), true));
			removeRdeNamespaces(copy.getDocumentElement());
			node = copy;
		}
		// When no copy was made, this sets the flag on the caller's document.
		if (standalone && node instanceof Document) {
			((Document) node).setXmlStandalone(true);
		}
		return write(node, encoding, indent, !withDeclaration);
	}

	/**
	 * @return the children of the element as XML text
	 */
	public static String writeChildXml(Node element) {
		// The children follow each other with no separator and no declaration; text children are
		// not escaped.
		return toString(element.getChildNodes(), "", false);
	}
}
