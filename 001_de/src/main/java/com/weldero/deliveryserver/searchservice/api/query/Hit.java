package com.weldero.deliveryserver.searchservice.api.query;

import java.util.Locale;
import java.util.Map;

/**
 * A document found in or read from an index.
 */
public interface Hit {

    /**
     * @return the id of the document in the index
     */
    String getId();

    String getProject();

    String getContentName();

    /**
     * @return the stored fields of the document, by name
     */
    Map<String, Object> getFields();

    /**
     * @return the relevance of the hit for the query; higher is more relevant
     */
    double getScore();

    /**
     * @return the locale of the found content
     */
    Locale getLocale();
}
