/*
 * Wraps one Long parsed from a string for the reflective property writer.
 */
package de.elvotec.idea.reflect;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")

public class LongPropertySetter extends PropertyHandler {
    private Long value = null;

    public Object getValue() {
        return value;  // Long
    }

    public void setValue(String value) {
        // This is a decimal parse within the 64-bit range; null, blank or out-of-range text throws
        // NumberFormatException.
        this.value = Long.valueOf(value);
    }
}
