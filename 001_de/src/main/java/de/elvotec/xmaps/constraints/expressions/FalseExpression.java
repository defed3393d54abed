/*
 * Constant leaf that evaluates to false whatever the context holds; the parser creates it for the
 * keyword false.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * $Id: FalseExpression.java 61735 $
 */
@SuppressWarnings(value={"nls"})
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public class FalseExpression extends UnconditionalExpression {

    public Type getType() {
        return Type.FALSE;
    }

    public String getOperation() {
        return "FALSE";
    }

    @Override
    public boolean evaluate(ConstraintsEvaluationContext context) {
        return false;
    }

    // Renders as " False " with surrounding spaces, using toString and not getOperation.
    public void appendReportAsHtml(final StringBuilder buffer) {
        buffer.append(' ').append(toString()).append(' ');
    }

    // This is a leaf with no children, so the visitor's return value is not needed.
    @Override
    public void visit(ExpressionVisitor visitor) {
        visitor.visitFalseExpression(this);
    }

    @Override
    public Expression replicate() {
        FalseExpression result = new FalseExpression();
        replicateMembers(result);
        return result;
    }

    @Override
    public String toString() {
        return "False";
    }
}
