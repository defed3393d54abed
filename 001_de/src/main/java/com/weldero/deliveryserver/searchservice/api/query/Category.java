/*
 * Collects the facets of one named category in the order they are added and hands them out only as
 * a read-only view, so facets can be added only through addFacet.
 */
package com.weldero.deliveryserver.searchservice.api.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A facet category of a search result.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final List<Facet> facets = new ArrayList<Facet>();

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addFacet(Facet facet) {
        facets.add(facet);
    }

    public Iterable<Facet> facets() {
        // The view reflects facets added later instead of copying them.
        return Collections.unmodifiableList(facets);
    }
}
