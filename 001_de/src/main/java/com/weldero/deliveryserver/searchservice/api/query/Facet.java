package com.weldero.deliveryserver.searchservice.api.query;

import java.io.Serializable;

/**
 * A facet of a category with its value (e.g. the number of hits).
 */
public class Facet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String value;

    /**
     * Both parts are stored as given and null is not rejected; a hit count is held as text, e.g.
     * "42".
     */
    public Facet(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
