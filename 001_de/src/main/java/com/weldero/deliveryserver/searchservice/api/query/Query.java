package com.weldero.deliveryserver.searchservice.api.query;

import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.exception.QueryException;

import java.util.List;

/**
 * A search on collections of a search server, made by {@link com.weldero.deliveryserver.searchservice.api.SearchServer#createQuery()}.
 */
public interface Query {

    /**
     * Searches the collection too.
     */
    void addCollection(Collection collection);

    /**
     * @param queryTree the condition the documents must meet
     */
    void setQueryTree(QueryTreeNode queryTree);

    /**
     * @param maxHits the greatest number of hits to answer
     */
    void setMaxHits(int maxHits);

    /**
     * @return the documents found, the most relevant first
     */
    List<Hit> execute() throws QueryException;
}
