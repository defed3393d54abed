/*
 * Wraps one Boolean parsed from a string so the reflective property writer can pass it on.
 */
package de.elvotec.idea.reflect;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")

public class BooleanPropertySetter extends PropertyHandler {
    private Boolean value = null;

    public Object getValue() {
        return value; // Boolean
    }

    public void setValue(String value) {
        // Boolean.valueOf gives true only for "true" in any letter case; null or any other text
        // gives false and never throws.
        this.value = Boolean.valueOf(value);
    }
}
