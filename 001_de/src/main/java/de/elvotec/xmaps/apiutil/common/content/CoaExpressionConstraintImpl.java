package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.ConstraintExpressionParser;

/**
 * CoaExpressionConstraint implementation.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaExpressionConstraintImpl extends CoaContentConstraintImpl implements CoaExpressionConstraint
{

   /**
    * @param coaContent the content
    * @param constraint the dbaccess constraint
    */
   public CoaExpressionConstraintImpl(CoaContent coaContent, ExpressionConstraint constraint)
   {
      super(coaContent, constraint);
   }

   @Override
   public int getType()
   {
      // Type code 3 marks an expression constraint; each constraint subclass returns its own fixed
      // code.
      return 3;
   }

   // casting utility method
   private ExpressionConstraint cast()
   {
      // Relies on the constructor having been given an ExpressionConstraint.
      return (ExpressionConstraint) getConstraint();
   }

   /**
    * Implementation of CoaExpressionConstraint.
    * 
    * @see de.elvotec.api.common.content.CoaExpressionConstraint#getExpression()
    */
   @Override
   public String getExpression()
   {
      return cast().getExpression();
   }

   /**
    * Implementation of CoaExpressionConstraint. The new constraint is checked to be a valid one.
    * 
    * @see de.elvotec.api.common.content.CoaExpressionConstraint#setExpression(java.lang.String)
    */
   @Override
   public void setExpression(String expression) throws IllegalArgumentException
   {
      // Validation happens before the write, so a rejected expression leaves the stored expression
      // unchanged.
      if (!isValidExpression(expression))
      {
         throw new IllegalArgumentException("invalid constraint '" + expression + "'");
      }

      cast().setExpression(expression);
   }

   /**
    * Tests if the new expression constraint is a valid one. In order to get a valid one it must not be null (or empty) and not contain any errors according
    * to the {@link de.elvotec.xmaps.constraints.expressions.ConstraintExpressionParser}.
    * 
    * @param tempConstraint
    *           the new constraint to check
    * @return true if it is a valid constraint
    */
   private boolean isValidExpression(String tempConstraint)
   {
      // Null and empty strings are rejected without running the parser.
      boolean ok = tempConstraint != null && tempConstraint.length() > 0;
      if (ok)
      {
         // A fresh context is used per check, so errors from an earlier parse cannot affect this
         // result.
         ConstraintsEvaluationContextImpl myContext = new ConstraintsEvaluationContextImpl();
         // The inline function parser is given its data before parsing.
         myContext.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas());

         ConstraintExpressionParser parser = new ConstraintExpressionParser();
         parser.parse(myContext, tempConstraint);

         // Validity is decided only by whether the context recorded an error message.
         ok = myContext.getErrorMessage() == null;
      }

      return ok;
   }
}
