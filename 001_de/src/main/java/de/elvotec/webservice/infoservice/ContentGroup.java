package de.elvotec.webservice.infoservice;

import java.io.Serializable;

/**
 * A content group as the InfoService lists it.
 */
public class ContentGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * The no-argument constructor leaves the name null until setName is called, so toString may
     * return null.
     */
    public ContentGroup() {
    }

    public ContentGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name, as the reply log lists it. */
    @Override
    public String toString() {
        return name;
    }
}
