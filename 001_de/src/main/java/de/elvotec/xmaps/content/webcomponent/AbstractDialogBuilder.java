package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.XPathHelper;

import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class to provide accessible methods to do common things with
 * DialogBuilder and CacheRelatedDialogBuilder
 * 
 * @version $Revision: 61735 $ $Name: 16.0.0.687_201612052302 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractDialogBuilder {

    // Statics
    // the key for the name of the dialog field
    protected static final String ATTR_NAME = "attrName";

    // the key for the type of the dialog field
    protected static final String TYPE = "type";

    // the key for the xpath expression of the dialog field
    protected static final String XPATH_EXPR = "xpath-expr";

    // the key for the path to the attribute of the dialog field
    protected static final String ATTR_PATH = "attrPath";

    // the key for the default value of the dialog field
    protected static final String DEF_VALUE = "defValue";

    // the key for the label of the dialog field
    protected static final String LABEL = "label";

    // Replacement placeholder for the tag name of the element that should be
    // found.
    protected static final String ELEM_NAME_PLACEHOLDER = "#elemName#";

    // Replacement placeholder for the name of the root element used in
    // configurations.
    protected static final String ROOT_ELEM_NAME_PLACEHOLDER = "#rootElem#";

    // Members
    private Document dialogConfigXml;

    // Constructors
    /**
     * Constructor to initialize this dialog builder with a certain configuration XML document
     * 
     * @param dialogConfigXml
     *            the Document to use for the configuration
     */
    AbstractDialogBuilder(Document dialogConfigXml) {
        this.dialogConfigXml = dialogConfigXml;
    }

    // Protected methods
    /**
     * Method to retrieve the Document object containing the configuration data for building the
     * dialog.
     * 
     * @return the Document object containing the configuration data for building the dialog
     */
    protected Document getDialogConfigXml() {
        return this.dialogConfigXml;
    }

    /**
     * Method to retrieve all data for the dynamic dialog elements of one particular configuration
     * 
     * @param dialogName
     *            the dialog to process
     * @return all data for the dynamic dialog elements
     */
    protected NodeList getDialogElementsDataFromConfigXml(String dialogName) {
        // The dialog name is spliced into the XPath literal unescaped, so a name containing an
        // apostrophe ends the predicate early and changes the query. An unknown name selects no
        // entries.
        String xpath = "/dialog-config/dyn-dialog-elem[@name='" + dialogName
                + "']/dialog-definition/dialog-entry";
        NodeList result = XPathHelper.selectNodeList(
                this.getDialogConfigXml().getDocumentElement(), xpath);
        return result;
    }

    /**
     * Method to retrieve information of a certains dialog
     * 
     * @param dialogElementsFromConfigXml
     *            the dialog entries from the configuration data for the dynamic dialog parts
     * @return information of a certain dialog
     */
    protected DialogEntryInformation getDialogEntryInformation(NodeList dialogElementsFromConfigXml) {
        DialogEntryInformation result = new DialogEntryInformation();

        // Every attrName lands in exactly one of these two sets. A name repeated in several
        // entries is stored once per set, so it can end up in both sets if its entries differ in
        // having an xpath-expr.
        Set attributesWithValuesFromContent = new HashSet();
        Set attributesWithDialogValuesOnly = new HashSet();

        for (int i = 0; i < dialogElementsFromConfigXml.getLength(); i++) {
            Element currentElem = (Element) dialogElementsFromConfigXml.item(i);
            String attrName = currentElem.getAttribute(AbstractDialogBuilder.ATTR_NAME);
            // Wrapping the child in string() yields an empty string rather than no result when an
            // entry has no xpath-expr child, so both cases fall into the dialog-only branch below.
            String xpathExpr = XPathHelper.evalString(currentElem, "string("
                    + AbstractDialogBuilder.XPATH_EXPR + ")");

            if ((xpathExpr == null) || (xpathExpr.length() == 0)) {
                attributesWithDialogValuesOnly.add(attrName);
            } else {
                attributesWithValuesFromContent.add(attrName);

                // Check if the current attribute is the one that holds the name
                // of the dialog element in the content.
                if (AbstractDialogBuilder.ELEM_NAME_PLACEHOLDER.equals(xpathExpr)) {
                    result.setIdAttribute(attrName);
                }
            }
        }

        result.setAttributesWithValuesFromContent(attributesWithValuesFromContent);
        result.setAttributesWithDialogValuesOnly(attributesWithDialogValuesOnly);

        return result;
    }

    /**
     * Method to provide an ordered list of child attributes taking into account
     * the attribute named as value of the idAttrName parameter.
     * 
     * @param idAttrName
     *            the name of the child attribute whose value is used as key
     * @param root
     *            the attribute whose children are processed
     * @return the ordered child attributes
     */
    protected ListOrderedMap getOrderedDialogEntryAttributes(String idAttrName, Attribute root) {
        ListOrderedMap result = new ListOrderedMap();

        Attribute[] entriesArray = WebComponentHelper.getInstance().getOrderedChildren(root);
        Attribute idAttribute = null;
        String entryName = null;

        // Keys come from each child's id attribute value, so two children with the same value keep
        // one key. The later child replaces the value, while the key keeps the position of its
        // first insertion.
        for (int i = 0; i < entriesArray.length; i++) {
            // Get the name of the attribute containing the information about
            // which dialog element the current relation is for.
            idAttribute = BAO.Attribute().getChildByNameNoEx(entriesArray[i], idAttrName);
            // The child is looked up with the NoEx variant and dereferenced directly, so every
            // child of root is expected to carry an attribute named idAttrName.
            entryName = idAttribute.getValue();
            result.put(entryName, entriesArray[i]);
        }

        return result;
    }

    /**
     * Iterates over all elements in a content and the parts of the DOM tree below in order to find
     * elements that match the conditions defined in the dialog configuration xml file. If such an
     * element is found it is added to a ListOrderedMap structure with the element's identifier as
     * key. The identifier (name) extracted from a defined comment node that goes with the element
     * node.
     * 
     * @param docRoot
     *            the root of the DOM in case
     * @param elemName
     *            the name of the element to process
     * @return the dialog elements
     * @throws TransformerException
     *             thrown in case of errors regarding the XSL transformation
     */
    protected ListOrderedMap getNamedDialogElementsFromContent(Element docRoot, String elemName)
            throws TransformerException {
        ListOrderedMap result = new ListOrderedMap();

        NodeList nodeList = getAllDialogElementsFromContent(docRoot, elemName);

        Element currentElem = null;
        String nameFromComment = null;

        for (int i = 0; i < nodeList.getLength(); i++) {
            currentElem = (Element) nodeList.item(i);
            // Names are read only from comments of the form "* Action: <name> *" that sit just
            // above a "*****" banner comment preceding the element.
            nameFromComment = this.getNameFromComment("* Action:",
                    currentElem);

            // Elements without such a comment pair are left out of the map. Elements that share a
            // name collapse to the last one, which keeps the first one's position.
            if (nameFromComment != null) {
            	result.put(nameFromComment, currentElem);
            }
        }

        return result;
    }

    /**
     * Method to retrieve all dynamic elements of one particular configuration of the cache related
     * dialog based on the configuration data
     * 
     * @param docRoot
     *            the document root to process
     * @param dialogName
     *            the name of the dialog to process
     * @return all dynamic elements
     */
    protected NodeList getAllDialogElementsFromContent(Element docRoot, String dialogName) {
        // Here the dialog name selects the dyn-dialog-elem, and its own xpath-expr child is the
        // query run against the content. This differs from the per-entry xpath-expr read in
        // getDialogEntryInformation.
        String xpath = "string(/dialog-config/dyn-dialog-elem[@name='" + dialogName + "']/"
                + AbstractDialogBuilder.XPATH_EXPR + ")";
        String xpathOfDialogElements = XPathHelper.evalString(this.getDialogConfigXml()
                .getDocumentElement(), xpath);

        // Check if the unspecific name of the root node has to be replaced.
        if (xpathOfDialogElements.indexOf(AbstractDialogBuilder.ROOT_ELEM_NAME_PLACEHOLDER) != -1) {
            xpathOfDialogElements = BasicStringTool.replace(xpathOfDialogElements,
                    AbstractDialogBuilder.ROOT_ELEM_NAME_PLACEHOLDER, docRoot.getTagName());
        }

        NodeList result = XPathHelper.selectNodeList(docRoot, xpathOfDialogElements);

        return result;
    }

    // Private methods
    /**
     * Method to retrieve the name of an element from a predefined comment node in the content. The
     * name is used as unique identifier for an element with which it can locate for dynamic
     * repetition.
     * 
     * @param commentPrefix
     *            the prefix of the comment (will be stripped from the name)
     * @param elem
     *            the element to process
     * @return the name of the supplied element node, or null if the element does not have a
     *         preceding comment node.
     */
    private String getNameFromComment(String commentPrefix, Element elem) {
        String result = null;
        Comment comment = null;

        // Iterate over the preceding sibling nodes to find a condition that
        // matches the one of the unique identifiers.
        comment = this.getPreviousCommentNode(elem);

        if (comment != null) {
            // The banner comment must be the nearest preceding comment. The name comment is
            // searched only above that banner, so a single comment without the banner yields no
            // name.
            if (comment.getNodeValue().trim().startsWith("*****")) {
                comment = this.getPreviousCommentNode(comment);

                if (comment != null) {
                    if (comment.getNodeValue().trim().startsWith(commentPrefix)) {
                        String commentValue = comment.getNodeValue()// 
                                .trim();
                        // A comment that is exactly the prefix has no name after it and yields
                        // null.
                        if (commentValue.length() > commentPrefix.length()) {
                            // The text after the prefix is trimmed, so the separating space is
                            // dropped. With "* Action: Teaser *", this leaves "Teaser *".
                            result = commentValue.substring(commentPrefix.length()).trim();
                            int index = result.lastIndexOf('*');
                            if (index != -1) {
                                // Cutting at index drops the trailing '*', and the trim removes
                                // any space before it, so "Teaser *" becomes "Teaser".
                                result = result.substring(0, index).trim();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Method to retrieve the nearest preceding comment sibling of the supplied node.
     * 
     * @param node
     *            the node for which to find the previous comment nodes in the content.
     * @return the first found comment node
     */
    private Comment getPreviousCommentNode(Node node) {
        Node currentNode = node.getPreviousSibling();

        while (currentNode != null) {
        	// Elements, text and other node types between the node and the comment are skipped.
        	// The walk stops at the first comment or at the start of the sibling list.
        	if(currentNode.getNodeType() != Comment.COMMENT_NODE){
        		currentNode = currentNode.getPreviousSibling();	
        	}
        	else{
        		break;
        	}
        }

        return (Comment) currentNode;
    }

    // Inner classes
    /**
     * Small structure that can be used to hold the information regarding which attributes does have
     * values in the actual content and which attributes have values which have to be entered
     * manually within the dialog
     * 
     * @version $Revision: 61735 $ $Name: 16.0.0.687_201612052302 $
     */
    @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
    protected static class DialogEntryInformation {
        private String idAttribute;

        private Set attributesWithValuesFromContent;

        private Set attributesWithDialogValuesOnly;

        private DialogEntryInformation() {
            // make the constructor privat to let users
            // only instantiate this object from within there own enclosing class
        }

        public Set getAttributesWithDialogValuesOnly() {
            return attributesWithDialogValuesOnly;
        }

        private void setAttributesWithDialogValuesOnly(Set attributesWithDialogValuesOnly) {
            this.attributesWithDialogValuesOnly = attributesWithDialogValuesOnly;
        }

        public Set getAttributesWithValuesFromContent() {
            return attributesWithValuesFromContent;
        }

        private void setAttributesWithValuesFromContent(Set attributesWithValuesFromContent) {
            this.attributesWithValuesFromContent = attributesWithValuesFromContent;
        }

        public String getIdAttribute() {
            return idAttribute;
        }

        private void setIdAttribute(String idAttribute) {
            this.idAttribute = idAttribute;
        }
    }
}
