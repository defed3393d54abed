/*
 * Passes a string property value through unchanged for the reflective property writer.
 */
package de.elvotec.idea.reflect;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")

public class StringPropertySetter extends PropertyHandler {
    private String value = null;

    public Object getValue() {
        return value; // String
    }

    public void setValue(String value) {
        // No conversion is done: the text, including null, is stored as given.
        this.value = value;
    }
}
