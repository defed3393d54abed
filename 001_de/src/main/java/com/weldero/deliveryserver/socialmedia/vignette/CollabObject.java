/*
 * Generic object read from XML. On top of the shared base properties it takes a folder from
 * imagesFolder, or from resourcesFolder when that is empty. It also takes a delete permission from
 * operations/manage/delete, or from deleteTopic when no delete element exists. Only newInstance
 * parses these extra values; the public constructor reads just the base properties.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;

import org.w3c.dom.Element;

/**
 * Collab object.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollabObject extends AbstractCollabObject {
    private String folder;
    /**
     * Stays false unless newInstance finds a delete or deleteTopic element whose permitted
     * attribute BasicStringTool.isPositive accepts.
     */
    private boolean deletePermitted;

    /**
     * Returns new CollabObject instance.
     * 
     * @param objElement
     * @return CollabObject
     */
    public static CollabObject newInstance(Element objElement) {
        CollabObject result = new CollabObject(objElement);
        Element propsEl = DOMHelper.getChildElementByName(objElement, "properties");
        String folder = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "imagesFolder"), false);
        // Example: imagesFolder empty and resourcesFolder "/res" gives folder "/res"; if both are
        // empty, folder stays null.
        if (!BasicStringTool.isEmptyString(folder)) {
            result.setFolder(folder);
        } else {
            folder = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "resourcesFolder"), false);
            if (!BasicStringTool.isEmptyString(folder)) {
                result.setFolder(folder);
            }
        }
        Element operationsEl = DOMHelper.getChildElementByName(objElement, "operations");
        // Each level of operations/manage is checked for null, so a missing element at any level
        // leaves deletePermitted false.
        if (operationsEl != null) {
            Element manageEl = DOMHelper.getChildElementByName(operationsEl, "manage");
            if (manageEl != null) {
                Element deleteEl = DOMHelper.getChildElementByName(manageEl, "delete");
                if (deleteEl != null) {
                    result.setDeletePermitted(BasicStringTool.isPositive(deleteEl.getAttribute("permitted")));
                } else {
                    // deleteTopic is consulted only when there is no delete element; a delete
                    // element always takes priority.
                    deleteEl = DOMHelper.getChildElementByName(manageEl, "deleteTopic");
                    if (deleteEl != null) {
                        result.setDeletePermitted(BasicStringTool.isPositive(deleteEl.getAttribute("permitted")));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Constructor.
     * 
     * @param objElement
     */
    public CollabObject(Element objElement) {
        // Builds only the base fields; folder stays null and deletePermitted false unless set
        // through the setters.
        super(objElement);
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    public boolean isDeletePermitted() {
        return deletePermitted;
    }

    public void setDeletePermitted(boolean deletePermitted) {
        this.deletePermitted = deletePermitted;
    }
    
    // CHECKSTYLE:OFF
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Lists the base fields and the delete flag; folder and the element are not included.
        StringBuilder builder = new StringBuilder();
        builder.append("CollabObject [");
        builder.append("createdDate=");
        builder.append(getCreatedDate());
        builder.append(", creator=");
        builder.append(getCreator());
        builder.append(", modifiedDate=");
        builder.append(getModifiedDate());
        builder.append(", name=");
        builder.append(getName());
        builder.append(", oid=");
        builder.append(getOid());
        builder.append(", deletePermitted=");
        builder.append(deletePermitted);
        builder.append("]");
        return builder.toString();
    }
    // CHECKSTYLE:ON
}
