package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;

/**
 * $Id: Expression.java 61735 $
 */
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public interface Expression extends ConstraintExpressionParserConstants, CommonExpression {

    /**
     * Lets callers branch on kind without instanceof; each concrete expression returns one fixed
     * value.
     */
    public enum Type {
        AND, OR, NOT, TRUE, FALSE, RELATIONAL
    };

    /**
     * to identify the type of the object
     */
    Type getType();

    /**
     * creates an html representation of the constraint expression
     */
    void appendReportAsHtml(StringBuilder buffer);

    /**
     * Composite expressions visit their children only when the matching visitor method returns
     * true.
     */
    void visit(ExpressionVisitor visitor);

    Expression replicate();
}
