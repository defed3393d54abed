package de.elvotec.webservice.infoservice;

import java.io.Serializable;

/**
 * A user group as the InfoService lists it.
 */
public class UserGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Leaves the name null until setName is called; toString then returns null.
     */
    public UserGroup() {
    }

    public UserGroup(String name) {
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
