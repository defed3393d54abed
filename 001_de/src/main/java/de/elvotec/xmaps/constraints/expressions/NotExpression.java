/*
 * Negates its child: evaluate runs every child in order and negates the result of the last one,
 * and a successful parse gives each NOT one child. With no children the result is !true, which is
 * false.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * $Id: NotExpression.java 61735 $
 */
@SuppressWarnings("serial")
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public class NotExpression extends ConditionalExpression {


    public Type getType() {
        return Type.NOT;
    }

    /**
     * Every child is evaluated, even though only the last result counts.
     */
    @Override
    public boolean evaluate(ConstraintsEvaluationContext context) {
        boolean result = true;
        for (int i = 0; i < size(); i++) {
            result = get(i).evaluate(context);
        }
        return !result;
    }

    @Override
    public String getOperation() {
        return "NOT";
    }

    /**
     * The word is printed as a prefix, so a NOT over x renders as "not(x)".
     */
    @Override
    public String getUnaryOperator() {
        return "not";
    }

    @Override
    public NotExpression replicate() {
        NotExpression result = new NotExpression();
        replicateMembers(result);
        return result;
    }

    @Override
    public void visit(ExpressionVisitor visitor) {
        if (visitor.visitNotExpression(this)) {
            visitChildren(visitor);
        }
    }
}
