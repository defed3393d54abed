/*
 * Wraps one Float parsed from a string for the reflective property writer.
 */
package de.elvotec.idea.reflect;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")

public class FloatPropertySetter extends PropertyHandler {
    private Float value;

    public Object getValue() {
        return value; // Float
    }

    public void setValue(String value) {
        // Parses like Float.parseFloat and trims surrounding whitespace; null throws
        // NullPointerException and non-numeric text throws NumberFormatException.
        this.value = new Float(value);
    }
}
