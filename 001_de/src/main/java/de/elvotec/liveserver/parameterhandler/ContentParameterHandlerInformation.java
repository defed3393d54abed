/*
 * Holds the project name, content name and locale that describe a cached content parameter
 * handler. Project and content are fixed at construction, while the locale can be replaced later.
 * All three fields are serialized with the object.
 */
package de.elvotec.liveserver.parameterhandler;

import java.io.Serializable;
import java.util.Locale;

/**
 * What a cached content parameter handler was made for: project, content and locale.
 */
public class ContentParameterHandlerInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String projectName;
    private final String contentName;
    private Locale locale;

    public ContentParameterHandlerInformation(String projectName, String contentName, Locale locale) {
        this.projectName = projectName;
        this.contentName = contentName;
        this.locale = locale;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getContentName() {
        return contentName;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        // Null parts print as the text "null", e.g. "p/c/null" when no locale is set.
        return projectName + "/" + contentName + "/" + locale;
    }
}
