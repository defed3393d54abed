package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * $Id: AndExpression.java 61735 $
 */
@SuppressWarnings("serial")
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public class AndExpression extends ConditionalExpression {

    public Type getType() {
        return Type.AND;
    }

    @Override
    public boolean evaluate(ConstraintsEvaluationContext context) {
        boolean result =true;
        Expression expression;
        // The loop stops at the first false child unless the context collects data, in which case
        // every child is evaluated; the result is the conjunction of the evaluated
        // children. An empty AND yields true.
        for (int i = 0; (context.isCollectData() || result) && i < size(); i++) {
             expression = get(i);
            result = expression.evaluate(context) && result;
        }
        return result;
    }

    @Override
    public String getOperation() {
        return "AND";
    }

    public void visit(ExpressionVisitor visitor) {
        if (visitor.visitAndExpression(this)) {
            visitChildren(visitor);
        }
    }

    @Override
    public AndExpression replicate() {
        // Children are replicated too, so the copy shares no expression objects with this one.
        AndExpression result = new AndExpression();
        replicateMembers(result);
        return result;
    }
}
