package de.elvotec.liveserver.xpath;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions on DOM nodes. An invalid expression throws an
 * {@link IllegalArgumentException}.
 */
public class LSXPath {
    private final XPath xpath;

    /**
     * Package-private, so an LSXPath is created only within this package.
     */
    LSXPath(XPath xpath) {
        this.xpath = xpath;
    }

    private Object evaluate(String expression, Object context, QName returnType) {
        try {
            return xpath.evaluate(expression, context, returnType);
        } catch (XPathExpressionException e) {
            // The checked exception becomes unchecked, so callers of the typed methods need no
            // try.
            throw new IllegalArgumentException("invalid xpath '" + expression + "'", e);
        }
    }

    /**
     * @return the nodes the expression selects
     */
    public NodeList evaluate(String expression, Object context) {
        return evaluateNodeSet(expression, context);
    }

    /**
     * @return the nodes the expression selects
     */
    public NodeList evaluateNodeSet(String expression, Object context) {
        return (NodeList) evaluate(expression, context, XPathConstants.NODESET);
    }

    /**
     * @return the first node the expression selects, or null
     */
    public Node evaluateNode(String expression, Object context) {
        // Null when the expression selects no node.
        return (Node) evaluate(expression, context, XPathConstants.NODE);
    }

    /**
     * @return the string value of the expression ("" if it selects nothing)
     */
    public String evaluateString(String expression, Object context) {
        return (String) evaluate(expression, context, XPathConstants.STRING);
    }

    /**
     * @return the boolean value of the expression
     */
    public boolean evaluateBoolean(String expression, Object context) {
        // The BOOLEAN result is never null, so unboxing it cannot fail.
        return (Boolean) evaluate(expression, context, XPathConstants.BOOLEAN);
    }
}
