package de.elvotec.liveserver.xpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node list that keeps its nodes (a DOM node list may change with its document) and can be passed
 * where a serializable value is expected. The nodes themselves are serialized as far as their DOM
 * implementation allows.
 */
public class LSNodeList implements NodeList, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Node> nodes;

    public LSNodeList(Collection<? extends Node> nodes) {
        // A copy, so later changes to the collection don't reach the list.
        this.nodes = new ArrayList<Node>(nodes);
    }

    public LSNodeList(NodeList nodeList) {
        this.nodes = new ArrayList<Node>();
        // A null node list gives an empty list.
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                nodes.add(nodeList.item(i));
            }
        }
    }

    /**
     * @return the list itself if it is an LSNodeList, else a copy of it
     */
    public static LSNodeList decorate(NodeList nodeList) {
        // Nothing changes an LSNodeList, so handing back the same instance is harmless.
        return nodeList instanceof LSNodeList ? (LSNodeList) nodeList : new LSNodeList(nodeList);
    }

    public Node item(int index) {
        // Like a DOM node list, an index out of range gives null, not an exception.
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public int getLength() {
        return nodes.size();
    }
}
