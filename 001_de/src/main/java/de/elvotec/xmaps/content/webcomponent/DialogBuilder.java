/*
 * Turns one named dynamic dialog from the dialog configuration XML into either a table of template
 * rows, one per dialog entry, or an Attribute tree that holds the dialog's current data. Both
 * paths select the dialog-entry elements under the dyn-dialog-elem whose name matches, and skip
 * entries with an empty attrName or type. For the data tree, buildDialogData builds one entry
 * attribute per named dialog element of the content document and carries over rdeloc children from
 * the previous data. The extension then merges old and new entries into a final list, which is
 * renamed item-N in list order and given seq-order children.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The implementation of <code>AbstractDialogBuilder</code> that builds dialog data
 * from the dialog configuration.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DialogBuilder extends AbstractDialogBuilder {

    private static final Logger web_componentsLogger = LoggerFactory.getLogger(LoggerConstants.WEB_COMPONENTS);

    /**
     * Element type names in the same order as the rows of DIALOG_DEF_ROWS, so indexOf(type) gives
     * the matching template row. The static initializer fills it.
     */
    private static final List DIALOG_ELEMENT_NAMES;
    /**
     * Column indices into a DIALOG_DEF_ROWS row that handleDialogElementType fills per entry:
     * attribute name, attribute path, default value and label.
     */
    private static final int DIALOG_DEF_ROW_INDEX_ATTR_NAME = 0;
    private static final int DIALOG_DEF_ROW_INDEX_ATTR_PATH = 1;
    private static final int DIALOG_DEF_ROW_INDEX_DEF_VALUE = 4;
    private static final int DIALOG_DEF_ROW_INDEX_LABEL = 5;
    /**
     * Template rows, one per element type, with seven columns: attribute name, attribute path,
     * widget type, display mode, default value, label and a last column that no shown code writes.
     * Rows are cloned before being filled, so these shared arrays keep their null slots.
     */
    private static final String[][] DIALOG_DEF_ROWS =
            {{null, null, "cis-text", "display-ever", null, null, null},
                    {null, null, "cis-textbox", "display-ever", null, null, null},
                    {null, null, "cis-checkbox", "display-ever", null, null, null},
                    {null, null, "cis-param-button", "display-ever", null, null, null}};

    public static final String DIALOG_ELEM_TEXT = "text";
    public static final String DIALOG_ELEM_TEXT_AREA = "textarea";
    public static final String DIALOG_ELEM_CHECKBOX = "checkbox";
    public static final String DIALOG_ELEM_BUTTON = "button";
    /**
     * Row index of the button type; only this type takes attrPath, defValue and label from the
     * configuration entry.
     */
    public static final int TYPE_ELEM_BUTTON = 3;

    /**
     * Supplied by the caller; it decides which old and new entries end up in the final dialog
     * data, and in what order.
     */
    private DialogBuilderExtension dialogBuilderExtension;

    static {
        // Sized from DIALOG_DEF_ROWS so the name list and the row table have the same length;
        // Arrays.asList gives a fixed-size list backed by this array.
        String[] tempArray = new String[DIALOG_DEF_ROWS.length];
        tempArray[0] = DIALOG_ELEM_TEXT;
        tempArray[1] = DIALOG_ELEM_TEXT_AREA;
        tempArray[2] = DIALOG_ELEM_CHECKBOX;
        tempArray[3] = DIALOG_ELEM_BUTTON;
        DIALOG_ELEMENT_NAMES = Arrays.asList(tempArray);
    }

    /**
     * Creates a DialogBuilder. The dialogConfigXml must contain the
     * configuration of all dialog elements that should handled by the dialog
     * builder
     *
     * @param dialogConfigXml        the dialog configuration
     * @param dialogBuilderExtension the specific extension for this dialog builder
     */
    DialogBuilder(Document dialogConfigXml,
                  DialogBuilderExtension dialogBuilderExtension) {
        super(dialogConfigXml);
        this.dialogBuilderExtension = dialogBuilderExtension;
    }

    /**
     * Returns null when the configuration has no dialog-entry for this name or none of its entries
     * has a known type.
     */
    protected String[][] getDialogDefArray(String dialogName) {
        String[][] result = null;
        result = buildDialogArrayFromXml(dialogName);
        return result;
    }

    private String[][] buildDialogArrayFromXml(String elemName) {
        String[][] result = null;
        // The name is inserted between single quotes, e.g. 'search' gives
        // /dialog-config/dyn-dialog-elem[@name='search']/dialog-definition/dialog-entry.
        String xpath = "/dialog-config/dyn-dialog-elem[@name='" + elemName
                + "']/dialog-definition/dialog-entry";
        NodeList nodeList = XPathHelper.selectNodeList(getDialogConfigXml()
                .getDocumentElement(), xpath);
        // A null or empty node list leaves result null.
        if (nodeList != null && nodeList.getLength() != 0) {
            List resultList = new ArrayList();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element currentElem = (Element) nodeList.item(i);
                String attrName = currentElem.getAttribute("attrName");
                String type = currentElem.getAttribute("type");
                // DOM getAttribute returns an empty string for a missing attribute, so the length
                // checks are what reject entries without attrName or type.
                if (attrName != null && attrName.length() != 0 && type != null
                        && type.length() != 0) {
                    handleDialogElementType(resultList, attrName, type,
                            currentElem);
                } else {
                    web_componentsLogger.trace("Missing dialog-entry attribute dialogPath={}, type={}", new Object[]{attrName, type});
                }
            }
            // If every entry had an unknown type, the list is empty and the method returns null
            // rather than an empty array.
            if (resultList.size() != 0) {
                result = new String[resultList.size()][];
                for (int i = 0; i < resultList.size(); i++) {
                    result[i] = (String[]) resultList.get(i);
                }
            }
        }
        return result;
    }

    private void handleDialogElementType(List resultList, String attrName,
                                         String type, Element currentElem) {
        // Unknown types give -1 and are dropped without logging; type "checkbox" gives index 2 and
        // so the third template row.
        int index = DIALOG_ELEMENT_NAMES.indexOf(type);
        if (index != -1) {
            // Cloning leaves the shared template row untouched; a shallow copy is enough because
            // its elements are immutable Strings.
            String[] row = DIALOG_DEF_ROWS[index].clone();
            row[DIALOG_DEF_ROW_INDEX_ATTR_NAME] = attrName;
            // A button entry with attrName "go" and label "Start" gives the row {go, attrPath,
            // cis-param-button, display-ever, defValue, Start, null}. Other types keep null in
            // these columns.
            if (index == TYPE_ELEM_BUTTON) {
                row[DIALOG_DEF_ROW_INDEX_ATTR_PATH] = currentElem
                        .getAttribute("attrPath");
                row[DIALOG_DEF_ROW_INDEX_DEF_VALUE] = currentElem
                        .getAttribute("defValue");
                row[DIALOG_DEF_ROW_INDEX_LABEL] = currentElem
                        .getAttribute("label");
            }
            resultList.add(row);
        }
    }

    /**
     * Returns null when any step throws, because the exception is caught and logged below.
     * oldDialogDataRoot may be null; in that case no old entry is found and no rdeloc child is
     * carried over.
     */
    protected Attribute buildDialogData(String dialogName,
                                        Attribute oldDialogDataRoot, Document content) {
        Attribute result = null;
        try {
            NodeList dialogElementsFromConfigXml = getDialogElementsDataFromConfigXml(dialogName);
            Element contentRoot = content.getDocumentElement();
            ListOrderedMap contentElements = getNamedDialogElementsFromContent(
                    contentRoot, dialogName);
            // first build new dialogEntries from dialog content elements
            ListOrderedMap dialogEntriesFromContent = new ListOrderedMap();
            // contentElements is ordered, so dialogEntriesFromContent keeps the same order as the
            // content elements.
            OrderedMapIterator iter = contentElements.orderedMapIterator();
            while (iter.hasNext()) {
                iter.next();
                String dialogEntryName = (String) iter.getKey();
                // Same value as dialogEntryName; it is used as the lookup key and as the name of
                // the new entry attribute.
                String key = (String) iter.getKey();
                // The previous entry is matched through its "name" child, ignoring case, and is
                // null when there is no old data or no match.
                Attribute oldDialogEntryRootAttr = findChildByNameAttribute(
                        oldDialogDataRoot, key);
                Attribute dialogEntryRootAttr = BAO.Attribute().newAttribute(
                        key);
                // Fills one child per configured dialog-entry from this content element and copies
                // the rdeloc child of the matching old entry.
                createDialogEntryAttrFromContentElement(dialogEntryRootAttr,
                        oldDialogEntryRootAttr, dialogElementsFromConfigXml,
                        (Element) iter.getValue());
                dialogEntriesFromContent.put(dialogEntryName,
                        dialogEntryRootAttr);
            }
            DialogEntryInformation dialogInfo = getDialogEntryInformation(dialogElementsFromConfigXml);
            // Old entries are keyed by the id attribute that the configuration names, so the
            // extension can pair them with the new entries.
            ListOrderedMap oldDialogEntryAttributes = getOrderedDialogEntryAttributes(
                    dialogInfo.getIdAttribute(), oldDialogDataRoot);

            // The extension receives old entries, new entries, configuration info and the raw
            // content elements, and returns the final list in display order.
            List finalDialogEntryAttributes = dialogBuilderExtension
                    .buildDialogEntryList(oldDialogEntryAttributes,
                            dialogEntriesFromContent, dialogInfo, contentElements);
            result = buildFinalDialogAttributeTree(dialogName,
                    finalDialogEntryAttributes);
        } catch (Exception e) {
            // A warning without the exception is logged first; the info call then records the
            // stack trace.
            web_componentsLogger.warn("Cannot getting dialog data from XML content dialogName={}", new Object[]{dialogName});
            web_componentsLogger
                    .info("Problem while getting dialog data from XML content, dialogName={}", e, new Object[]{dialogName});
        }
        return result;
    }

    /**
     * Scans only direct children and returns the first whose "name" child value equals the given
     * name, ignoring case. It returns null for a null root, a null name or no match.
     */
    private Attribute findChildByNameAttribute(Attribute oldDialogDataRoot,
                                               String name) {
        if (oldDialogDataRoot == null || name == null) {
            return null;
        }
        Iterator i = BAO.Attribute().getChildIterator(oldDialogDataRoot);
        while (i.hasNext()) {
            Attribute item = (Attribute) i.next();
            Attribute nameAttribute = BAO.Attribute().getChildByNameNoEx(item,
                    "name");
            if (nameAttribute != null) {
                String value = nameAttribute.getValue();
                if (value != null && value.equalsIgnoreCase(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Variant for when no previous entry exists; it passes null, so no rdeloc child is taken over.
     */
    private void createDialogEntryAttrFromContentElement(
            Attribute dialogEntryRootAttr, NodeList dialogEntryElements,
            Element contentElement) {
        createDialogEntryAttrFromContentElement(dialogEntryRootAttr, null,
                dialogEntryElements, contentElement);
    }

    /**
     * For each configured dialog-entry, appends to dialogEntryRootAttr one child named attrName,
     * whose value comes from that entry's xpath-expr evaluated against contentElement.
     */
    private void createDialogEntryAttrFromContentElement(
            Attribute dialogEntryRootAttr, Attribute oldDialogEntryRootAttr,
            NodeList dialogEntryElements, Element contentElement) {
        for (int i = 0; i < dialogEntryElements.getLength(); i++) {
            Element dialogEntryElem = (Element) dialogEntryElements.item(i);
            String attrName = dialogEntryElem.getAttribute("attrName");
            String type = dialogEntryElem.getAttribute("type");
            if (attrName != null && attrName.length() != 0 && type != null
                    && type.length() != 0) {
                Attribute currentChildAttr = BAO.Attribute().newAttribute(
                        attrName);
                String attrValue = null;
                // string() yields the text of the entry's first xpath-expr child, or an empty
                // string when that child is absent.
                String xpath = "string(xpath-expr)";
                String xpathExpr = XPathHelper.evalString(dialogEntryElem,
                        xpath);
                if (xpathExpr != null && xpathExpr.length() != 0) {
                    // The marker "#elemName#" takes the entry attribute's own name, which is the
                    // content element's key, instead of evaluating an XPath.
                    if ("#elemName#".equals(xpathExpr)) {
                        attrValue = dialogEntryRootAttr.getName();
                    } else {
                        attrValue = XPathHelper.evalString(contentElement,
                                xpathExpr);
                    }
                }
                // An absent expression or a null result still gives every configured child a
                // value: the empty string.
                if (attrValue == null) {
                    attrValue = "";
                }
                currentChildAttr.setValue(attrValue);
                if (oldDialogEntryRootAttr != null) {
                    // Take over the rdeloc child of the previous dialog entry
                    Attribute oldChildAttr = BAO.Attribute()
                            .getChildByNameNoEx(oldDialogEntryRootAttr,
                                    attrName);
                    if (oldChildAttr != null) {
                        // The rdeloc attribute sits under the old child and is named attrName plus
                        // ".rdeloc", e.g. "title.rdeloc" under "title".
                        Attribute rdeloc = BAO.Attribute().getChildByNameNoEx(
                                oldChildAttr,
                                attrName + '.'
                                        + "rdeloc");
                        if (rdeloc != null) {
                            currentChildAttr.childsAdd(rdeloc);
                        }
                    }
                }
                BAO.Attribute().appendChild(dialogEntryRootAttr,
                        currentChildAttr);
            } else {
                web_componentsLogger
                        .trace("Missing attributes of dialog-entry element attrName={}, type={}", new Object[]{attrName, type});
            }
        }
    }

    /**
     * Generates an XML tree from a list of sorted dialog entry attributes. It
     * generates the seq-order attributes for each dialog entry beneath the
     * root. The signature of the generated tree:
     *
     * <pre>
     *
     *    &lt;dialogName&gt; cis-dyndialogue
     *       &lt;item-0&gt;
     *          &lt;seq-order&gt;0&lt;/seq-order&gt;
     *          &lt;name&gt;
     *          &lt;...&gt;
     *       &lt;item-1&gt;
     *          &lt;seq-order&gt;1&lt;/seq-order&gt;
     *          &lt;name&gt;
     *          &lt;...&gt;
     * </pre>
     *
     * For the position <i>0</i> of the XML tree contains the data of the first
     * list entry. Position <i>1</i> contains the data of the second list
     * entry, so on.
     *
     * @param dialogName     The name of the root element
     * @param dialogEntries  The sorted dialog entry attributes
     * @return The root element of the result tree. An instance of <code>
     *         Attribute</code>.
     */
    private Attribute buildFinalDialogAttributeTree(String dialogName,
                                                    List dialogEntries) {
        // The root takes the dialog name and the type "cis-dyndialogue".
        Attribute result = BAO.Attribute().newAttribute(dialogName,
                "cis-dyndialogue");
        int i = 0;
        for (Iterator iter = dialogEntries.iterator(); iter.hasNext(); i++) {
            Attribute currentEntry = (Attribute) iter.next();
            // Entries are renamed in place, so names follow list order: the third entry becomes
            // item-2 and gets seq-order "2".
            currentEntry.setName("item-" + i);
            Attribute seqOrderAttr = BAO.Attribute().newAttribute("seq-order",
                    Integer.toString(i));
            // seq-order is appended after the entry's existing children, then the entry is
            // attached under the root.
            BAO.Attribute().appendChild(currentEntry, seqOrderAttr);
            BAO.Attribute().appendChild(result, currentEntry);
        }
        return result;
    }
}
