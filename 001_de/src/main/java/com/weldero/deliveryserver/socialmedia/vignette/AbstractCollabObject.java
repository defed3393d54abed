/*
 * Base for objects read from an XML element. The constructor finds the "properties" child and
 * reads oid, name, creator and three dates from its children, parsing the dates to long. The
 * element itself is kept, so subclasses and callers can read further data from it. Apart from oid,
 * which setOid can replace, the values are only read through getters after construction.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;

import org.w3c.dom.Element;

/**
 * Abstract class contains basic collab object.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractCollabObject {

    private String oid;
    private String name;
    private String creator;
    /**
     * Each date holds whatever BasicStringTool.toLong returns for the text of the matching child
     * element.
     */
    private long createdDate;
    private long modifiedDate;
    private long modificationRelatedObjectsDate;
    /**
     * Kept so subclass factories and callers can read more data later; toString prints it as well.
     */
    private Element element;

    /**
     * Constructor.
     * 
     * @param objElement
     */
    public AbstractCollabObject(Element objElement) {
        element = objElement;
        // All fields below are looked up under this one "properties" child, so its children define
        // the object's values.
        Element propsEl = DOMHelper.getChildElementByName(objElement, "properties");
        oid = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "oid"), false);
        name = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "name"), false);
        creator = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "creator"), false);
        String aVal = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "createdDate"), false);
        createdDate = BasicStringTool.toLong(aVal);
        aVal = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "modifiedDate"), false);
        modifiedDate = BasicStringTool.toLong(aVal);
        aVal = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "modificationRelatedObjectsDate"), false);
        modificationRelatedObjectsDate = BasicStringTool.toLong(aVal);
    }
    
    @Override
    public String toString() {
        return new StringBuilder().append("AbstractCollabObject(")
                .append("oid=").append(getOid())
                .append(", name=").append(getName())
                .append(", creator=").append(getCreator())
                .append(", createdDate=").append(getCreatedDate())
                .append(", modifiedDate=").append(getModifiedDate())
                .append(", modificationRelatedObjectsDate=").append(getModificationRelatedObjectsDate())
                .append(", element=").append(getElement())
                .append(")").toString();
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getCreator() {
        return creator;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public long getModificationRelatedObjectsDate() {
        return modificationRelatedObjectsDate;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Lets subclass factories replace the oid read from properties, for example with an attribute
     * of the element.
     */
    public void setOid(String oid) {
        this.oid = oid;
    }
}
