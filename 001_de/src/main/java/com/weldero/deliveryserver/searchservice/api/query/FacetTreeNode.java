/*
 * Wraps a query tree as the root of a FACET node, together with the facet constraints the results
 * must meet; the constraints are copied when the node is built.
 */
package com.weldero.deliveryserver.searchservice.api.query;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The root of a query restricted to facets: the query and the facet constraints
 * ("category:facet").
 */
public class FacetTreeNode extends QueryTreeNode {

    private static final long serialVersionUID = 1L;

    private final QueryTreeNode queryTree;

    private final Set<String> facetConstraints;

    public FacetTreeNode(QueryTreeNode queryTree, Collection<String> facetConstraints) {
        super(Type.FACET);
        this.queryTree = queryTree;
        // Copies into an insertion-ordered set, so a null collection becomes an empty set and
        // duplicate constraints collapse while the given order is kept.
        this.facetConstraints = facetConstraints == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(facetConstraints);
    }

    public QueryTreeNode getQueryTree() {
        return queryTree;
    }

    public Set<String> getFacetConstraints() {
        return facetConstraints;
    }

    @Override
    public String toString() {
        return queryTree + " facets=" + facetConstraints;
    }
}
