package com.weldero.deliveryserver.searchservice.api.collections;

import java.io.Serializable;
import java.util.Locale;

/**
 * A collection (index) of a search server.
 */
public interface Collection extends Serializable {

    /**
     * The key of the collection in SearchServer.getCollections, which maps collections by name.
     */
    String getName();

    /**
     * @return true for a collection of a project of this server, false for an external one
     */
    boolean isInternalCollection();

    /**
     * @return the project of an internal collection, else null
     */
    String getProjectId();

    /**
     * @return the language of an internal collection, else null
     */
    Locale getLocale();
}
