/*
 * Holds an operator node with a single operand, which is set after construction and may stay null.
 */
package com.weldero.deliveryserver.searchservice.api.query;

/**
 * An operator with one operand (NOT, STEM, SOUNDEX).
 */
public class UnaryOperatorNode extends OperatorNode {

    private static final long serialVersionUID = 1L;

    private QueryTreeNode child;

    public UnaryOperatorNode(Op op) {
        super(op);
    }

    public QueryTreeNode getChild() {
        return child;
    }

    public void setChild(QueryTreeNode child) {
        this.child = child;
    }

    @Override
    public String toString() {
        // Prints in prefix form, e.g. "NOT(a)"; an unset child shows as "NOT(null)".
        return getOp() + "(" + child + ")";
    }
}
