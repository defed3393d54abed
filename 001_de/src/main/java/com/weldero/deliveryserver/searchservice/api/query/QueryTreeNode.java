package com.weldero.deliveryserver.searchservice.api.query;

import java.io.Serializable;

/**
 * A node of the tree of a search query: an operator, a field condition, a plain value, or the
 * root that adds facet constraints.
 */
public abstract class QueryTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of node.
     */
    public enum Type {
        /**
         * Each subclass passes one fixed type, so callers can switch on getType. OPERATOR alone
         * does not give the operand count; check getOp for that.
         */
        OPERATOR,
        FIELD,
        VALUE,
        FACET
    }

    private final Type type;

    protected QueryTreeNode(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
