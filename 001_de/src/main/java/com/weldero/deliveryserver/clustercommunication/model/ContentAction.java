/*
 * Describes one changed content as an action of type CONTENT: project, id, type, swap type, full
 * path and the XSRF flag are set once in the constructor, while the final and attribute-changed
 * flags can be changed later. The final state is stored as one of three ints so that an unknown
 * state can be sent, but readers only get a boolean, in which unknown counts as final.
 */
package com.weldero.deliveryserver.clustercommunication.model;

/**
 * A content was changed; caches holding it drop it.
 */
public class ContentAction implements Action {

    private static final long serialVersionUID = 1L;

    private final String project;

    private final String contentId;

    private final short contentType;

    /** 1 final, 0 not final, -1 not known. */
    private int finalContent;

    private final int swapType;

    private final String fullPath;

    private final boolean xsrfRequired;

    private boolean attributeChanged;

    public ContentAction(String project, String contentId, short contentType, boolean finalContent, int swapType, String fullPath, boolean xsrfRequired) {
        // Maps the boolean to the stored int, true to 1 and false to 0, so this constructor never
        // produces the unknown value -1.
        this(project, contentId, contentType, finalContent ? 1 : 0, swapType, fullPath, xsrfRequired);
    }

    /**
     * @param finalContent 1 final, 0 not final, -1 not known
     */
    public ContentAction(String project, String contentId, short contentType, int finalContent, int swapType, String fullPath, boolean xsrfRequired) {
        this.project = project;
        this.contentId = contentId;
        this.contentType = contentType;
        this.finalContent = finalContent;
        this.swapType = swapType;
        this.fullPath = fullPath;
        this.xsrfRequired = xsrfRequired;
    }

    public String getProject() {
        return project;
    }

    public String getContentId() {
        return contentId;
    }

    public short getContentType() {
        return contentType;
    }

    /**
     * @return true unless the content is known not to be final
     */
    public boolean isFinalContent() {
        // Any value other than 0 counts as final: -1 gives true, 1 gives true and 0 gives false.
        return finalContent != 0;
    }

    public void setFinalContent(boolean finalContent) {
        // Setting the flag replaces an unknown -1, and no setter brings the value back to -1.
        this.finalContent = finalContent ? 1 : 0;
    }

    public int getSwapType() {
        return swapType;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isXsrfRequired() {
        return xsrfRequired;
    }

    public boolean isAttributeChanged() {
        return attributeChanged;
    }

    public void setAttributeChanged(boolean attributeChanged) {
        this.attributeChanged = attributeChanged;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.CONTENT;
    }

    @Override
    public String toString() {
        // Shows the raw int, so an unknown -1 is visible here even though isFinalContent reports
        // true for it.
        return "ContentAction{project=" + project + ",contentId=" + contentId + ",contentType=" + contentType
            + ",finalContent=" + finalContent + ",swapType=" + swapType + ",fullPath=" + fullPath
            + ",xsrfRequired=" + xsrfRequired + ",attributeChanged=" + attributeChanged + '}';
    }
}
