package com.weldero.deliveryserver.util.rdeid.api;

import com.weldero.deliveryserver.util.rdeid.model.RdeIdData;

import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.SimpleParameterHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Read-only parameter handler on the nodes of an rde-id result. A name is a path of element
 * names separated by '.' whose first part names the stored node itself ("*" for any), for
 * example "placeholder.publish.group"; a last part "@name" selects an attribute. The values are
 * the texts of the nodes found.
 */
public class RdeIdParameterHandler extends SimpleParameterHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient: after deserialization data is null, and the handler then answers as if it were
	 * empty.
	 */
	private final transient RdeIdData data;

	public RdeIdParameterHandler(RdeIdData data) {
		this.data = data;
	}

	public RdeIdParameterHandler(List<Node> nodes) {
		this(new RdeIdData(null, nodes));
	}

	public RdeIdData getData() {
		return data;
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		return ParameterHandlerConstants.ParameterHandlerType.SIMPLE;
	}

	/**
	 * @return the nodes at the path (the stored nodes for "" or null)
	 */
	public List<Node> getNodeList(String path) {
		// The start list is a copy, so walking the path never alters the stored nodes.
		List<Node> current = new ArrayList<>(data == null ? new ArrayList<>() : data.getNodes());
		if (BasicStringTool.isEmptyString(path)) {
			return current;
		}
		List<String> parts = BasicStringTool.tokenize(path, ".");
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			List<Node> next = new ArrayList<>();
			for (Node node : current) {
				// A document node stands for its root element, so the first part is matched
				// against the root element's name.
				Node element = node.getNodeType() == Node.DOCUMENT_NODE ? ((org.w3c.dom.Document) node).getDocumentElement() : node;
				if (element == null) {
					continue;
				}
				// The first part tests the stored node itself; later parts descend into children.
				if (i == 0) {
					if (matches(element, part)) {
						next.add(element);
					}
				} else if (part.startsWith("@")) {
					if (element instanceof Element && ((Element) element).hasAttribute(part.substring(1))) {
						next.add(((Element) element).getAttributeNode(part.substring(1)));
					}
				} else {
					for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
						// Only element children count. A name matches either the qualified name or
						// the local name, so "x:a" is also found as "a".
						if (child.getNodeType() == Node.ELEMENT_NODE && matches(child, part)) {
							next.add(child);
						}
					}
				}
			}
			current = next;
		}
		return current;
	}

	private static boolean matches(Node node, String name) {
		return "*".equals(name) || name.equals(node.getNodeName()) || name.equals(node.getLocalName());
	}

	@Override
	public String[] getParameterValues(String key) {
		List<Node> nodes = getNodeList(key);
		if (nodes.isEmpty()) {
			// Nothing found gives null, not an empty array, so callers treat the path as missing.
			return null;
		}
		String[] result = new String[nodes.size()];
		for (int i = 0; i < result.length; i++) {
			String text = nodes.get(i).getTextContent();
			// Texts are trimmed, and a node with no text yields "".
			result[i] = text == null ? "" : text.trim();
		}
		return result;
	}

	/**
	 * @return the names of the stored nodes
	 */
	@Override
	public Iterator<String> iterator() {
		// These are only the first path parts, one per stored node, and may repeat.
		List<String> names = new ArrayList<>();
		if (data != null) {
			for (Node node : data.getNodes()) {
				names.add(node.getNodeName());
			}
		}
		return names.iterator();
	}
}
