/*
 * Applies update actions to a DOM tree. Each action element names a mode, an xpath-expr that
 * selects target nodes relative to a context node, and optionally an attribute and a value. The
 * action's own child nodes supply content to add. The public methods evaluate the expression and
 * hand each match to a private dispatcher for set, add, insert or remove; any other mode leaves
 * the matches unchanged.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;

import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Applies update actions described by elements to the nodes selected by their xpath expressions.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DOMProcessor
{

    public void process(Node contextNode, List actions)
    {
        for (int i = 0; i < actions.size(); i++) {
            // Every list entry must be an Element; the per-action results are ignored.
            Element action = (Element) actions.get(i);
            process(contextNode, action);
        }
    }


    /**
     * 
     * @param contextNode
     * @param action
     * @return <code>true</code> if the xpath expression returned a node set
     */
    public boolean process(Node contextNode, Element action)
    {
        boolean result = false;
        LSXPath xpath = LSXPathFactory.newXPath();
        String mode = action.getAttribute("mode");
        String xpathExpression = action.getAttribute("xpath-expr");
        NodeList nodeList = xpath.evaluateNodeSet(xpathExpression, contextNode);
        
        // A null node set returns false; an empty one still returns true while changing nothing.
        if (nodeList != null) {
            result = true;
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                process(mode, node, action);
            }
        }
        return result;
    }

    private void process(String mode, Node contextNode, Element action)
    {

        //set, add, insert, remove

        if ("set".equals(mode)) {

            // On an attribute node, set writes the value attribute; on other nodes it replaces all
            // children with the action's children.
            if ((Node.ATTRIBUTE_NODE == contextNode.getNodeType())) {

                String value = action.getAttribute("value");
                Attr attr = (Attr) contextNode;
                attr.setValue(value);

            } else {

                DOMHelper.removeAllChildren(contextNode);
                DOMHelper.appendChildren(contextNode, DOMHelper.decorate(action.getChildNodes()), true);
            }
        }
        else if ("add".equals(mode)) {

            String attribute = action.getAttribute("attribute");
            // Without an attribute name, the action's children are appended; DOM getAttribute
            // returns an empty string for a missing attribute.
            if (BasicStringTool.isEmptyString(attribute)) {

                DOMHelper.appendChildren(contextNode, DOMHelper.decorate(action.getChildNodes()), true);

            } else {

                String value = action.getAttribute("value");

                NamedNodeMap attrMap = contextNode.getAttributes();
                Attr newAttr = (Attr) attrMap.getNamedItem(attribute);
                // A missing attribute is created through the owner document before the value is
                // set, so add also overwrites an existing value.
                if (newAttr == null) {
                    // attribut anlegen
                    newAttr = DOMHelper.createAttrtNS(
                                  NullHandlerDocumentWrapper.decorateNullHandler(contextNode.getOwnerDocument()), attribute);

                    attrMap.setNamedItem(newAttr);
                }

                newAttr.setValue(value);

            }
        }
        else if ("insert".equals(mode)) {

            DOMHelper.insertBefore(contextNode, action.getChildNodes(), true);
        }
        else if ("remove".equals(mode)) {

            String attribute = action.getAttribute("attribute");
            // Without an attribute name, the matched node itself is detached; a node with no
            // parent stays.
            if (BasicStringTool.isEmptyString(attribute)) {

                Node parentNode = contextNode.getParentNode();
                if (parentNode != null) {
                    parentNode.removeChild(contextNode);
                }

            } else {

                NamedNodeMap attrMap = contextNode.getAttributes();
                // The check comes first because removeNamedItem throws a DOMException when the
                // attribute does not exist.
                if (attrMap.getNamedItem(attribute) != null) {
                    attrMap.removeNamedItem(attribute);
                }
            }
        }
    }
}
