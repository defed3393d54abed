package de.elvotec.idea.reflect;

/**
 * Property handler for int and Integer properties.
 */
public class IntegerPropertySetter extends PropertyHandler {
    /**
     * Null until setValue succeeds. A failed parse keeps the previous value.
     */
    private Integer value = null;

    public Object getValue() {
        return value;  // Integer
    }

    public void setValue(String value) {
        // Throws NumberFormatException for null, empty, non-numeric text or values beyond the
        // 32-bit signed range.
        this.value = Integer.valueOf(value);
    }
}
