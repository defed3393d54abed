package com.weldero.deliveryserver.searchservice.api.util;

import java.io.Serializable;

/**
 * A metadata value of a document together with its field type (and the name of its field).
 */
public class MetaDataValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field types of the search engines.
     */
    public enum Type {
        STRING,
        STRING_INDEXED,
        STRING_INDEXED_CASE_SENSITIVE,
        STRING_FIXED_LENGTH,
        STRING_ARRAY,
        TEXT,
        INTEGER,
        INTEGER_INDEXED,
        LONG,
        FLOAT,
        FLOAT_INDEXED,
        DOUBLE,
        DATE,
        DATE_INDEXED
    }

    private final String name;

    private final Type type;

    private final Object value;

    public MetaDataValue(Type type, Object value) {
        // Without a name, toString prints "null=TYPE:value".
        this(null, type, value);
    }

    /**
     * @param name the name of the field
     * @param type the field type
     * @param value the value, a String[] for several values
     */
    public MetaDataValue(String name, Type type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A String[] value prints as its array identity, not its elements, because arrays do not
        // override toString.
        return name + "=" + type + ":" + value;
    }
}
