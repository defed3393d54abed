package de.elvotec.mlsupport.dom.support;

import org.w3c.dom.Node;

/**
 * Reads the text value of DOM nodes as string, number or flag, and finds child nodes by name.
 */
public final class XmlHelper {

    private XmlHelper() {
    }

    /**
     * @return the text content of the node, trimmed; null for a null node
     */
    public static String getValueAsString(Node node) {
        if (node == null) {
            return null;
        }
        String value = node.getTextContent();
        // For an element this joins the text of all descendants, not only its direct text.
        return value == null ? null : value.trim();
    }

    /**
     * @return the text content of the node as int; 0 if it is missing or no number
     */
    public static int getValueAsInt(Node node) {
        try {
            // parseInt throws NumberFormatException for null, blank, non-numeric or out-of-range
            // text, and all of these give 0. So 0 cannot be told apart from a missing value.
            return Integer.parseInt(getValueAsString(node));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the text content of the node as long; 0 if it is missing or no number
     */
    public static long getValueAsLong(Node node) {
        try {
            // Same rules as getValueAsInt, within long range.
            return Long.parseLong(getValueAsString(node));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * @return true if the text content of the node is "true", "yes", "on" or "1"
     */
    public static boolean getValueAsBoolean(Node node) {
        // Case does not matter except for "1". Anything else, including "0", "no" or a null node,
        // gives false.
        String value = getValueAsString(node);
        return value != null
                && ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)
                        || "1".equals(value));
    }

    /**
     * @return the first direct child of the node with the given node name (e.g. "rde-xmaps:python"),
     *         or null if there is none
     */
    public static Node getNodeByName(Node parent, String name) {
        if (parent != null) {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Node names include the prefix, so "python" does not match "rde-xmaps:python".
                // Only direct children are searched, and a null name throws NullPointerException.
                if (name.equals(child.getNodeName())) {
                    return child;
                }
            }
        }
        return null;
    }
}
