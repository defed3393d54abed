/*
 * Wraps one Double parsed from a string for the reflective property writer.
 */
package de.elvotec.idea.reflect;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")

public class DoublePropertySetter extends PropertyHandler {
    private Double value = null;

    public Object getValue() {
        return value; // Double
    }

    public void setValue(String value) {
        // Parses like Double.parseDouble and trims surrounding whitespace; null throws
        // NullPointerException and non-numeric text throws NumberFormatException.
        this.value = new Double(value);
    }
}
