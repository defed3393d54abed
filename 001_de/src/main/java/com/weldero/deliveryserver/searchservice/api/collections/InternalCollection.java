/*
 * An immutable, serializable collection of one project in one language. Without a given name, it
 * takes the name that CollectionNamingHelper derives from project and locale.
 */
package com.weldero.deliveryserver.searchservice.api.collections;

import com.weldero.deliveryserver.searchservice.api.util.CollectionNamingHelper;

import java.util.Locale;

/**
 * The collection of a project in one language.
 */
public class InternalCollection implements Collection {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String projectId;

    private final Locale locale;

    /**
     * @param name the name, or null for the standard name of project and language
     */
    public InternalCollection(String name, String projectId, Locale locale) {
        // A given name is kept as it is, even an empty one; only null selects the derived name.
        this.name = name != null ? name : CollectionNamingHelper.getCollectionName(projectId, locale);
        this.projectId = projectId;
        this.locale = locale;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isInternalCollection() {
        return true;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        // Only the name is printed; project and locale are left out.
        return "InternalCollection{name=" + name + '}';
    }
}
