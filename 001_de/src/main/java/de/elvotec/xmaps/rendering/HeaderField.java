package de.elvotec.xmaps.rendering;

import java.io.Serializable;

/**
 * One HTTP header field (name and value) of a rendered site; the value may hold placeholders
 * that are replaced when the header is written.
 */
public class HeaderField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final, so a header field cannot change after construction. Placeholders are
     * replaced only when the header is written.
     */
    private final String name;
    private final String value;

    public HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Gives the form of a header line, for example "Cache-Control: no-cache".
        return name + ": " + value;
    }
}
