package de.elvotec.xmaps.dynament.support;

import de.elvotec.xmaps.dynament.XmlDynaMent;

import org.w3c.dom.Node;

/**
 * Knows the dynament implementations and finds the one that processes a node of a document.
 */
public interface XmlDynamentFactory {

    /**
     * Registers a dynament implementation under its dynament type.
     */
    void addDynament(XmlDynaMent dynamentObject);

    /**
     * @return the dynament that processes the node, or null if the node is no dynament
     */
    XmlDynaMent getDynament(Node node);
}
