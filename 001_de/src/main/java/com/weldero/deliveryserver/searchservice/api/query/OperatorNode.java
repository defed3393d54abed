/*
 * Serves as the common base of the operator nodes: it fixes the node type to OPERATOR and keeps
 * which operator applies, while the subclasses hold the operands.
 */
package com.weldero.deliveryserver.searchservice.api.query;

/**
 * An operator of a search query.
 */
public abstract class OperatorNode extends QueryTreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * The operators.
     */
    public enum Op {
        AND,
        OR,
        NOT,
        STEM,
        SOUNDEX
    }

    private final Op op;

    protected OperatorNode(Op op) {
        super(Type.OPERATOR);
        this.op = op;
    }

    public Op getOp() {
        return op;
    }
}
