package de.elvotec.liveserver.parameterhandler;

import java.io.Serializable;
import java.util.Locale;

/**
 * What a cached content parameter handler was made for: project, content and locale.
 */
public class ContentParameterHandlerInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String projectId;
    private final String contentId;
    private final Locale locale;

    public ContentParameterHandlerInformation(String projectId, String contentId, Locale locale) {
        this.projectId = projectId;
        this.contentId = contentId;
        this.locale = locale;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getContentId() {
        return contentId;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return projectId + "/" + contentId + "/" + locale;
    }
}
