/*
 * Comment object built by newInstance from an XML element. The base constructor reads the shared
 * properties. Then the oid is replaced by the element's "oid" attribute, and the comment text, the
 * targetLink text and the targetLink "name" attribute are stored. page, contentId, project and
 * language stay null until one of the two addRemoteObjectInfo methods fills them. One reads the
 * remote object's element; the other copies the values from another comment already filled.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;

import org.w3c.dom.Element;

/**
 * Contains collab commentar object.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollabCommentarObject extends AbstractCollabObject {
    private String commentContent;
    /**
     * Text of the targetLink property; used by callers to locate the remote object whose data
     * addRemoteObjectInfo adds.
     */
    private String remoteOid;
    private String articleName;
    // filled from the remote object
    private String page;
    private String contentId;
    private String project;
    private String language;

    /**
     * Returns new CollabCommentarObject instance.
     * 
     * @param objElement
     * @return CollabCommentarObject
     */
    public static CollabCommentarObject newInstance(Element objElement) {
        CollabCommentarObject result = new CollabCommentarObject(objElement);
        // The attribute replaces the oid the base constructor read from the properties child.
        String oid = objElement.getAttribute("oid");
        result.setOid(oid);
        Element propsEl = DOMHelper.getChildElementByName(objElement, "properties");
        String commentContent = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "abstract"), false);
        result.setCommentContent(commentContent);
        String remoteOid = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "targetLink"), false);
        result.setRemoteOid(remoteOid);
        // targetLink is looked up a second time to read its name attribute; the null test keeps
        // getAttribute from running on a missing element.
        Element targetEl = DOMHelper.getChildElementByName(propsEl, "targetLink");
        if (targetEl != null) {
            String name = targetEl.getAttribute("name");
            result.setArticleName(name);
        }

        return result;
    }

    private CollabCommentarObject(Element objElement) {
        super(objElement);
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public String getRemoteOid() {
        return remoteOid;
    }

    public void setRemoteOid(String remoteOid) {
        this.remoteOid = remoteOid;
    }

    public String getArticleName() {
        return articleName;
    }

    public void setArticleName(String articleName) {
        this.articleName = articleName;
    }

    public String getPage() {
        return page;
    }

    public String getContentId() {
        return contentId;
    }

    public String getProject() {
        return project;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Add additional information.
     * 
     * @param remoteObject Element
     */
    public void addRemoteObjectInfo(Element remoteObject) {
        // Maps remote property names to fields: contentId to contentId, projectGuid to project,
        // name to page and languageVariant to language.
        Element propsEl = DOMHelper.getChildElementByName(remoteObject, "properties");
        contentId = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "contentId"), false);
        project = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "projectGuid"), false);
        page = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "name"), false);
        language = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propsEl, "languageVariant"), false);
    }

    /**
     * Copies all four remote fields from cobj, so cobj must already have had its own remote info
     * added or these stay null.
     */
    public void addRemoteObjectInfo(CollabCommentarObject cobj) {
        contentId = cobj.getContentId();
        project = cobj.getProject();
        page = cobj.getPage();
        language = cobj.getLanguage();
    }
}
