/*
 * Visitor whose every method returns true, so by default AND and NOT nodes descend into all of
 * their children. Subclasses override only the node types they need.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;

/**
 * $Id: ExpressionVisitorAdapter.java 61735 $
 */
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public class ExpressionVisitorAdapter implements ExpressionVisitor {

    /**
     * An override returning false here stops a visit from descending into that AND node's
     * children.
     */
    public boolean visitAndExpression(Expression expression) {
        return true;
    }

    public boolean visitFalseExpression(Expression expression) {
        return true;
    }

    public boolean visitNotExpression(Expression expression) {
        return true;
    }

    public boolean visitOrExpression(Expression expression) {
        return true;
    }

    public boolean visitTrueExpression(Expression expression) {
        return true;
    }

    public boolean visitRelationalExpression(Expression expression) {
        return true;
    }

}
