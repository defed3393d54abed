/*
 * Represents a leaf of the query tree that holds a bare search value with no field; its text form
 * is the value itself.
 */
package com.weldero.deliveryserver.searchservice.api.query;

/**
 * A value searched in all fields.
 */
public class ValueNode extends QueryTreeNode {

    private static final long serialVersionUID = 1L;

    private final String value;

    public ValueNode(String value) {
        super(Type.VALUE);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
