package de.elvotec.xmaps.content.webcomponent;

import java.io.Serializable;

/**
 * A named instance of a web module included in a page; kept in the session while the page uses
 * it.
 */
public class WebModuleInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public WebModuleInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal by name only. The name must not be null, or equals and hashCode throw a
        // NullPointerException.
        return obj instanceof WebModuleInstance && name.equals(((WebModuleInstance) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "WebModuleInstance{" + name + '}';
    }
}
