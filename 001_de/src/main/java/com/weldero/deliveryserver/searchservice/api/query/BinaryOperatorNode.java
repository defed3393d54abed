/*
 * Holds a two-operand node of the query tree. The operator comes from the constructor, and both
 * operands are set afterwards, so a new node starts with null children.
 */
package com.weldero.deliveryserver.searchservice.api.query;

/**
 * An operator with two operands (AND, OR).
 */
public class BinaryOperatorNode extends OperatorNode {

    private static final long serialVersionUID = 1L;

    private QueryTreeNode leftChild;

    private QueryTreeNode rightChild;

    public BinaryOperatorNode(Op op) {
        super(op);
    }

    public QueryTreeNode getLeftChild() {
        return leftChild;
    }

    public void setLeftChild(QueryTreeNode leftChild) {
        this.leftChild = leftChild;
    }

    public QueryTreeNode getRightChild() {
        return rightChild;
    }

    public void setRightChild(QueryTreeNode rightChild) {
        this.rightChild = rightChild;
    }

    @Override
    public String toString() {
        // Prints in infix form with parentheses, e.g. "(a AND b)"; a child that was never set
        // shows as "null".
        return "(" + leftChild + " " + getOp() + " " + rightChild + ")";
    }
}
