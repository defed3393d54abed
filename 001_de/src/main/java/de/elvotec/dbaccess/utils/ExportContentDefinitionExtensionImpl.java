/*
 * Builds a rde-xmaps:filter DOM element that describes an export definition's selection criteria.
 * The status is always written. Optional parts appear only when they are set: the update-from and
 * update-to bounds, and the list of group paths. The node is created in the given document but not
 * attached. Attaching it is left to the caller.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinitionExtension;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.DateHelper;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExportContentDefinitionExtensionImpl implements ExportContentDefinitionExtension {

    public Node filterXmlNode(ExportContentDefinition dao, Document document) {
        Element node = document.createElementNS("http://www.elvotec.de/rde/ns/xmaps",
                "rde-xmaps:filter");
        node.appendChild(DOMHelper.createElementWithTextNode(document,
                "rde-xmaps:status", BAO.ExportContentDefinition().getStatusStr(dao)));
        // A value of 0 or less means there is no lower bound, so the element is left out rather
        // than written as a date.
        if (dao.getUpdateFrom() > 0) {
            node.appendChild(DOMHelper.createElementWithTextNode(document,
                    "rde-xmaps:updateFrom", DateHelper.getDateTime(dao.getUpdateFrom())));
        }
        if (dao.getUpdateTo() > 0) {
            node.appendChild(DOMHelper.createElementWithTextNode(document,
                    "rde-xmaps:updateTo", DateHelper.getDateTime(dao.getUpdateTo())));
        }
        // The groups container is written only when there is at least one group, so an empty list
        // produces no element at all.
        if (!dao.groupsIsEmpty()) {
            Element groups = document.createElementNS("http://www.elvotec.de/rde/ns/xmaps",
                    "rde-xmaps:groups");
            for (Iterator iter = dao.groupsIterator(); iter.hasNext(); ) {
                String groupPath = (String) iter.next();
                // An empty group path is written as the literal "No_group", so it is never emitted
                // as an empty CDATA section.
                if (groupPath.isEmpty()) {
                    groupPath = "No_group";
                }
                // Paths go into a CDATA section, so characters in them that are special in XML
                // need no escaping.
                groups.appendChild(DOMHelper.createElementWithChild(document,
                        "rde-xmaps:path", document.createCDATASection(groupPath)));
            }
            node.appendChild(groups);
        }
        return node;
    }
}
