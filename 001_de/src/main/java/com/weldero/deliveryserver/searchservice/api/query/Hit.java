package com.weldero.deliveryserver.searchservice.api.query;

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
}
