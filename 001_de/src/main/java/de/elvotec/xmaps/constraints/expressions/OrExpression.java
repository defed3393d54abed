package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * Implements the expression <expr> or <expr> ...
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class OrExpression extends ConditionalExpression {
   
   /**
    * @see Expression#getType()
    */
   public Expression.Type getType() {
      return Expression.Type.OR;
   }

   /**
    * @see Expression#evaluate(ConstraintsEvaluationContext)
    */
   public boolean evaluate(ConstraintsEvaluationContext context) {
      boolean result = false;
      Expression expression;
      // Stops at the first true child unless the context collects data; then every child is
      // evaluated, and the value returned is the disjunction of the evaluated children. With no
      // children the result is false.
      for (int i = 0; (context.isCollectData() || !result) && i < size(); i++) {
         expression = get(i);
         result = expression.evaluate(context) || result;
      }
      return result;
   }

   /**
    * @see ConditionalExpression#getOperation()
    */
   public String getOperation() {
      return "OR";
   }

   /**
    * @see Expression#visit(ExpressionVisitor)
    */
   public void visit(ExpressionVisitor visitor) {
      if (visitor.visitOrExpression(this)) {
         visitChildren(visitor);
      }
   }

   public OrExpression replicate() {
      OrExpression result = new OrExpression();
      replicateMembers(result);
      return result;
   }
}
