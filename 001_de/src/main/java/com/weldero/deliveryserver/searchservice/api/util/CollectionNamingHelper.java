package com.weldero.deliveryserver.searchservice.api.util;

import java.util.Locale;

/**
 * Names the collections of the projects.
 */
public final class CollectionNamingHelper {

    private CollectionNamingHelper() {
    }

    /**
     * @return "&lt;project&gt;_&lt;locale&gt;" in lower case, e.g. "shop_de_de"
     */
    public static String getCollectionName(String projectId, Locale locale) {
        // A null project leaves only the locale part, e.g. "_de_de".
        StringBuilder sb = new StringBuilder(projectId == null ? "" : projectId);
        if (locale != null) {
            sb.append('_').append(locale.toString());
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
