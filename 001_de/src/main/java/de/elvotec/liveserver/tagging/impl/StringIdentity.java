package de.elvotec.liveserver.tagging.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A key made of some strings (e.g. project, content and variant of a target), equal when all parts
 * are equal.
 */
public class StringIdentity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] parts;

    public StringIdentity(String... parts) {
        // The array is cloned so that changing the caller's array later cannot alter the equality
        // or hash of a key already held in a map.
        this.parts = parts.clone();
    }

    public String getPart(int index) {
        // An index outside the parts throws ArrayIndexOutOfBoundsException.
        return parts[index];
    }

    @Override
    public boolean equals(Object obj) {
        // Compared element by element. Null parts are allowed and equal only other nulls in the
        // same position.
        return obj instanceof StringIdentity && Arrays.equals(parts, ((StringIdentity) obj).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return String.join("/", Arrays.asList(parts).toString());
    }
}
