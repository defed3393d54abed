package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class ProjectContentDivider {
    /**
     * The negative code is the error this class sets. The positive warning code is never set here.
     */
    public final static int ERROR_PROJECT_NOT_FOUND = -320;
    public final static int WARN_PROJECT_IN_CONTENT_NOT_FOUND = 320;

    private String contentId;
    private String projectId;
    private boolean isUrl = false;
    private boolean projectFromName = false;
    private int errorCode;

    /**
     * Creates a new project content divider
     *
     * @param aProjectId project id (optional, empty string if not existing)
     * @param aContentId content id (could combined with the projectId or could
     *                   be a url)
     * @param checkContentId if <code>true, the </code>contentId is possibly splitted into
     * projectId and contentId. If <code>false, the contentId is used as it is.
     */
    public ProjectContentDivider(String aProjectId, String aContentId, boolean checkContentId ) {
        // preset
        this.projectId = aProjectId;
        this.contentId = aContentId;
        this.errorCode = 0;

        // Null content throws a NullPointerException here. URL content is never split and its
        // project is never validated, so the error code stays 0.
        if (contentId.startsWith("file:") ||
            contentId.startsWith("http://") ||
            contentId.startsWith("https://")) {
            isUrl = true;
            // check if no projectId is passed, use default
            if (StringUtils.isEmptyString(projectId)) {
                projectId = ProjectPropertyUtils.getDefaultProject();
            }
        } else {
            if( checkContentId ) {
                // The first colon separates the two parts: "p1:a:b" gives project "p1" and content
                // "a:b". A leading colon gives an empty project, which the default then replaces.
                int index = contentId.indexOf(':');
                if (index > -1) {
                    projectFromName = true;
                    projectId = contentId.substring(0, index);

                    // no validation here, just change the id
                    contentId = contentId.substring(index + 1, contentId.length());
                }
            }
            // check if no projectId is passed, use default
            if (StringUtils.isEmptyString(projectId)) {
                projectId = ProjectPropertyUtils.getDefaultProject();
            }

            // validate project value
            if (!ProjectPropertyUtils.projectExists(projectId)) {
                errorCode = ERROR_PROJECT_NOT_FOUND;
            }
        }
    }

    /**
     * Is url?
     *
     * @return if the given content id is a external url
     */
    public boolean getIsUrl() {
        return isUrl;
    }

    /**
     * Sets the contentId
     *
     * @param aContentId The contentId to set
     */
    public void setContentId(String aContentId) {
        this.contentId = aContentId;
    }

    /**
     * Sets the projectId
     *
     * @param aProjectId The projectId to set
     */
    public void setProjectId(String aProjectId) {
        this.projectId = aProjectId;
    }

    /**
     * Gets the contentId
     *
     * @return Returns a String
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * Gets the projectId
     *
     * @return Returns a String
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * Checks if the project is included in the contentID (format: "project:contentId").
     * This flag is useful to check if the caller wants to use the detected project, or the default one.
     *
     * @return if project is part of the contentID
     */
    public boolean isProjectFromName() {
        return projectFromName;
    }

    /**
     * For deeper output
     *
     * @return informations of this class
     */
    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder(this.getClass().getName());
        msg.append(":project=").append(projectId).
                append(",content=").append(contentId).
                append(",errorCode=").append(errorCode);
        return msg.toString();
    }

    /**
     * Gets the (potential) error code
     *
     * @return 0 or error
     */
    public int getErrorCode() {
        return errorCode;
    }
}
