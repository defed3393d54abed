/*
 * An expression leaf whose evaluation is fixed at true, ignoring the context. Its type, text and
 * HTML report all give TRUE, and visiting it calls only the visitor's visitTrueExpression, with no
 * children to walk.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * Implements the constraints <expression> expression that
 * always evaluates to true.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TrueExpression extends UnconditionalExpression {

   /**
    * @see Expression#getType()
    */
   public Expression.Type getType() {
      return Expression.Type.TRUE;
   }
   
   /**
    * @see Expression#evaluate(ConstraintsEvaluationContext)
    */
   public boolean evaluate(ConstraintsEvaluationContext context) {
      return true;
   }

   public String toString() {
      return "TRUE";
   }
   
   /**
    * @see UnconditionalExpression#appendReportAsHtml(StringBuilder)
    */
   public void appendReportAsHtml(StringBuilder buffer) {
      // The report pads the word with one space on each side, giving " TRUE ".
      buffer.append(' ');
      buffer.append(toString());
      buffer.append(' ');
   }

   /**
    * @see Expression#visit(ExpressionVisitor)
    */
   public void visit(ExpressionVisitor visitor) {
      visitor.visitTrueExpression(this);
   }

   public TrueExpression replicate() {
      // Only the parenthesis counters carry over, since the class has no state of its own.
      TrueExpression result = new TrueExpression();
      replicateMembers(result);
      return result;
   }
}
