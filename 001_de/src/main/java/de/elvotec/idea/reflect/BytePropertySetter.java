/*
 * Wraps one Byte parsed from a string for the reflective property writer.
 */
package de.elvotec.idea.reflect;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")

public class BytePropertySetter extends PropertyHandler {
    private Object value = null;

    public Object getValue() {
        return value; // Byte
    }

    public void setValue(String value) {
        // This is a decimal parse: null, non-numeric text, or a value outside -128..127 such as
        // "200" throws NumberFormatException.
        this.value = Byte.valueOf(value);
    }
}
