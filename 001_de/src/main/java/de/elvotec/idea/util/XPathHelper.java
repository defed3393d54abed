/*
 * Evaluates XPath expressions against DOM nodes with the prefixes of DOMHelper.RDE_NAMESPACES
 * bound, so expressions can use those prefixes. Each call builds a fresh XPath with the shared
 * namespace context, which has no fields of its own, and turns a bad expression into an
 * IllegalArgumentException.
 */
package de.elvotec.idea.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions; the program's namespace prefixes (rde-rd, rde-dm, ...) are known.
 */
public final class XPathHelper {

	private static final NamespaceContext NAMESPACES = new NamespaceContext() {
		@Override
		public String getNamespaceURI(String prefix) {
			// Pairs are {prefix, URI}. The first pair whose prefix matches wins, and an unknown
			// prefix yields the empty no-namespace URI rather than null.
			for (String[] ns : DOMHelper.RDE_NAMESPACES) {
				if (ns[0].equals(prefix)) {
					return ns[1];
				}
			}
			return javax.xml.XMLConstants.NULL_NS_URI;
		}

		@Override
		public String getPrefix(String namespaceURI) {
			for (String[] ns : DOMHelper.RDE_NAMESPACES) {
				if (ns[1].equals(namespaceURI)) {
					return ns[0];
				}
			}
			return null;
		}

		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			String prefix = getPrefix(namespaceURI);
			return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
		}
	};

	private XPathHelper() {
	}

	/**
	 * A new XPath per call because javax.xml.xpath XPath objects are not thread-safe; the factory
	 * lookup also runs on every call.
	 */
	private static XPath newXPath() {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(NAMESPACES);
		return xpath;
	}

	/**
	 * @return the string value of the expression
	 * @throws IllegalArgumentException for a bad expression
	 */
	public static String evalString(Node context, String expression) {
		try {
			// XPath string conversion takes the first selected node's text, and an empty result
			// gives "", not null.
			return (String) newXPath().evaluate(expression, context, XPathConstants.STRING);
		} catch (XPathExpressionException ex) {
			throw new IllegalArgumentException("bad XPath '" + expression + "': " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return the nodes selected by the expression
	 * @throws IllegalArgumentException for a bad expression
	 */
	public static NodeList selectNodeList(Node context, String expression) {
		try {
			return (NodeList) newXPath().evaluate(expression, context, XPathConstants.NODESET);
		} catch (XPathExpressionException ex) {
			throw new IllegalArgumentException("bad XPath '" + expression + "': " + ex.getMessage(), ex);
		}
	}
}
