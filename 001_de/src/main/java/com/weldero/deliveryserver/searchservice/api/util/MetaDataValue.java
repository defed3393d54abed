package com.weldero.deliveryserver.searchservice.api.util;

import java.io.Serializable;

/**
 * A metadata value of a document together with its field type.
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

    private final Type type;

    private final Object value;

    public MetaDataValue(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
