/*
 * Represents a leaf of the query tree that tests one field for a value, carrying the field's
 * metadata type alongside the name and value as plain strings.
 */
package com.weldero.deliveryserver.searchservice.api.query;

import com.weldero.deliveryserver.searchservice.api.util.MetaDataValue;

/**
 * A condition on a field: the field has the value.
 */
public class FieldNode extends QueryTreeNode {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final String fieldValue;

    private final MetaDataValue.Type fieldType;

    public FieldNode(String fieldName, String fieldValue, MetaDataValue.Type fieldType) {
        super(Type.FIELD);
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public MetaDataValue.Type getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        // Prints as "name=value", e.g. "title=news"; the field type is left out of the text.
        return fieldName + "=" + fieldValue;
    }
}
