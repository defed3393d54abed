package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;

/**
 * $Id: ExpressionVisitor.java 61735 $
 */
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public interface ExpressionVisitor {

    /**
     *
     * @param expression
     * @return true if children should be visited too
     */
    public boolean visitAndExpression(Expression expression);

    /**
    *
    * @param expression
    * @return true if children should be visited too
    */
    public boolean visitNotExpression(Expression expression);

    /**
    *
    * @param expression
    * @return true if children should be visited too
    */
    public boolean visitOrExpression(Expression expression);

    /**
    *
    * @param expression
    * @return true if children should be visited too
    */
    public boolean visitTrueExpression(Expression expression);

    /**
    *
    * @param expression
    * @return true if children should be visited too
    */
    public boolean visitFalseExpression(Expression expression);


    /**
     *
     * @param expression
     * @return true if children should be visited too
     */

    public boolean visitRelationalExpression(Expression expression);
}
