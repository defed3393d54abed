/*
 * Merges a freshly derived set of web-module action dialog entries with the entries saved earlier,
 * and fills computed child attributes from each entry's content XML element. For each entry in
 * content order, children listed as dialog-only take their values from the old entry of the same
 * name. Next, active is derived from the controller constraint, and cachingtime, dialogRelevant
 * and content-qualifier are read from the attributes of the first rde-dm:include child of the
 * content element.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.XPathHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebModuleActionDialogBuilderExt implements DialogBuilderExtension {


    public WebModuleActionDialogBuilderExt() {
    }


    /**
     * Result keeps the order of dialogEntriesFromContent; entries that appear only in
     * oldDialogEntries are left out. contentElements is looked up under the same entry names.
     */
    public List buildDialogEntryList(ListOrderedMap oldDialogEntries, ListOrderedMap dialogEntriesFromContent,
            AbstractDialogBuilder.DialogEntryInformation dialogInfo, ListOrderedMap contentElements) {
        List result = new LinkedList();
        OrderedMapIterator iter = dialogEntriesFromContent.orderedMapIterator();
        while (iter.hasNext()) {
            iter.next();
            String entryName = (String) iter.getKey();
            Element contentElem = (Element) contentElements.get(entryName);
            Attribute newEntry = (Attribute) iter.getValue();
            Attribute oldEntry = (Attribute) oldDialogEntries.get(entryName);
            // An entry with no saved counterpart keeps all of its newly built values.
            if (oldEntry != null) {
                copyAttrValuesFromOldToNew(dialogInfo, oldEntry, newEntry);
            }
            Attribute controllerConstraintAttr = BAO.Attribute().forceAttributePath(newEntry,
                    "controllerConstraint");
            // active is false only when BasicStringTool.isNegative judges the constraint value
            // negative; forceAttributePath makes the child if it is absent.
            boolean active = !BasicStringTool.isNegative(controllerConstraintAttr
                .getValue());
            Attribute activeAttr = BAO.Attribute().forceAttributePath(newEntry,
                    "active");
            activeAttr.setValue(Boolean.toString(active));
            // active has already been written from the new constraint; for an inactive entry the
            // saved constraint is then copied back over the new one, so the user's earlier setting
            // survives while active still reflects the new value.
            if (!active && oldEntry != null) {
                Attribute oldControllerConstraintAttr = BAO.Attribute().forceAttributePath(oldEntry,
                        "controllerConstraint");
                
                controllerConstraintAttr.setValue(oldControllerConstraintAttr.getValue());
            }
            Attribute cachingtimeAttr = BAO.Attribute().forceAttributePath(newEntry,
                    "cachingtime");
            // XPath string() of a missing attribute or missing include yields the empty string, so
            // both cases store "".
            String xpath = "string(rde-dm:include[1]/@cachingtime)";
            String cachingtimeValue = XPathHelper.evalString(contentElem, xpath);
            if (cachingtimeValue != null && cachingtimeValue.length() != 0) {
               cachingtimeAttr.setValue(cachingtimeValue);
            } else {
                cachingtimeAttr.setValue("");
            }
            Attribute dialogRelevantAttr = BAO.Attribute().forceAttributePath(newEntry,
                    "dialogRelevant");
            xpath = "string(rde-dm:include[1]/@stylesheet)";
            String stylesheet = XPathHelper.evalString(contentElem, xpath);
            // dialogRelevant becomes "true" exactly when the first include names a non-empty
            // stylesheet.
            if (stylesheet != null && stylesheet.length() != 0) {
                dialogRelevantAttr.setValue("true");
            } else {
                dialogRelevantAttr.setValue("false");
            }
            Attribute contentQualifierAttr = BAO.Attribute().forceAttributePath(newEntry,
                    "content-qualifier");
            xpath = "string(rde-dm:include[1]/@content-qualifier)";
            String contentQualifier = XPathHelper.evalString(contentElem, xpath);
            if (contentQualifier != null && contentQualifier.length() != 0) {
                contentQualifierAttr.setValue(contentQualifier);
            } else {
                contentQualifierAttr.setValue("");
            }
            // The same Attribute objects from dialogEntriesFromContent are returned, now changed
            // in place.
            result.add(newEntry);
        }

        return result;
    }


    private void copyAttrValuesFromOldToNew(AbstractDialogBuilder.DialogEntryInformation dialogEntryInfo,
            Attribute oldEntry, Attribute newEntry) {
        // Only children whose names are in this set are overwritten from the old entry; all other
        // children of the new entry keep their fresh values.
        Set attributesWithDialogValuesOnly = dialogEntryInfo.getAttributesWithDialogValuesOnly();
        Iterator iter = BAO.Attribute().getChildIterator(newEntry);
        while (iter.hasNext()) {
            Attribute newChild = (Attribute) iter.next();
            if (attributesWithDialogValuesOnly.contains(newChild.getName())) {
                Attribute oldChild = BAO.Attribute().getChildByNameNoEx(oldEntry, newChild.getName());
                newChild.setValue(oldChild.getValue());
            }
        }


    }

}
