/*
 * Identifies an included content item by project id, content id and locale. The content id is
 * normalised at construction, and the name is derived as "projectId/cntId". Equality and hashing
 * cover all four fields, so instances can serve as set elements or map keys.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IncludeContentData {
    private final String projectId;
    private final String cntId;

    private final String name;
    private final Locale locale;

    public IncludeContentData(String projectId, String cntId, Locale locale) {
        // For a project other than the "#name#" placeholder, and only when getProjectUniquess is
        // true, the content id is reduced by ContentDirectoryPathSeparator.getName. Otherwise a
        // single leading slash is removed. For example, ("#name#", "/a/b") gives cntId "a/b" and
        // name "#name#/a/b". In that branch cntId must not be null.
        if (!"#name#".equals(projectId) && ProjectPropertyUtils.getProjectUniquess(projectId)) {
            cntId = ContentDirectoryPathSeparator.getName(cntId);
        } else {
            if (cntId.startsWith("/")) {
                cntId = cntId.substring(1);
            }
        }

        this.projectId = projectId;
        this.cntId = cntId;

        name = projectId + "/" + cntId;
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * True for instances built with the "#name#" project, and for any project id that begins with
     * it, since the name starts with the project id.
     */
    public boolean isNamedDependency() {
        return name.startsWith("#name#");
    }

    public String getProjectId() {
        return projectId;
    }

    public String getCntId() {
        return cntId;
    }

    @Override
    public int hashCode() {
        // Combines the four field hashes with multiplier 67, treating null as 0. This is
        // consistent with equals, which compares the same four fields.
        int hash = 5;
        hash = 67 * hash + (this.projectId != null ? this.projectId.hashCode() : 0);
        hash = 67 * hash + (this.cntId != null ? this.cntId.hashCode() : 0);
        hash = 67 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 67 * hash + (this.locale != null ? this.locale.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IncludeContentData other = (IncludeContentData)obj;
        if ((this.projectId == null) ? (other.projectId != null) : !this.projectId.equals(other.projectId)) {
            return false;
        }
        if ((this.cntId == null) ? (other.cntId != null) : !this.cntId.equals(other.cntId)) {
            return false;
        }
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        // The reference check first treats two null locales as equal, and then equals compares
        // non-null ones.
        if (this.locale != other.locale && (this.locale == null || !this.locale.equals(other.locale))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Appends ":" plus the formatted locale only when a locale is set, for example "p1/news"
        // when the locale is null.
        return name + ((locale == null) ? "" : (":" + LocaleUtils.toString(locale)));
    }
}
