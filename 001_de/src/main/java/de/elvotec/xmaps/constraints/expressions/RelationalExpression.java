/*
 * Evaluates a comparison between two value operands and an operator token by turning each operand
 * into strings and passing them, with a mapped operator index, to a ParameterProcessor; a result
 * of 0 from the processor means the comparison holds. Operands of type 10 or 12 supply their
 * single value, type 11 its array, and type 13 the strings returned by the context's inline
 * function parser. Outside data collection, a comparison with no type-13 operand stores its
 * outcome by switching the type to TRUE or FALSE, so later evaluate, getType and toString calls
 * return that fixed result.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.ParameterProcessor;
import de.elvotec.liveserver.inlinefunction.NotationValue;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements <value> <operator> <value> expressions.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RelationalExpression extends UnconditionalExpression {
   private ValueExpression value1;
   private int operation;
   private ValueExpression value2;
   
   /**
    * One processor per expression, created in the constructor and reused on every evaluation.
    */
   private final ParameterProcessor parameterProcessor;
   private boolean analysed;
   /**
    * Starts as RELATIONAL and is replaced by TRUE or FALSE once evaluate has fixed the outcome; a
    * replicate starts again as RELATIONAL.
    */
   private Expression.Type type;
   
   public RelationalExpression(ValueExpression value1, int operation, ValueExpression value2) {
      this.value1 = value1;
      this.operation = operation;
      this.value2 = value2;
      type = Expression.Type.RELATIONAL;
      analysed = true;
      parameterProcessor = new ParameterProcessor();
   }
      
   /**
    * @see Expression#getType()
    */
   public Expression.Type getType() {
      return type;
   }
   
   /**
    * While the type is RELATIONAL this gives " a <op> b " with the operator token spelled by the
    * parser; once the outcome is fixed it is just "TRUE" or "FALSE".
    */
   public String toString() {
      String result = type.name();
      if (type == Expression.Type.RELATIONAL) {
         result =
            " " +
            getValue1().toString() +
            " " +
            ConstraintExpressionParser.tokenToString(getOperation()) +
            " " +
            getValue2().toString() +
            " ";
      }
      return result;
   }

   public ValueExpression getValue1() {
      return value1;
   }
   
   public void setValue1(final ValueExpression aValue1) {
      value1 = aValue1;
   }

   public int getOperation() {
      return operation;
   }
   
   public void setOperation(final int aOperation) {
      operation = aOperation;
   }
   
   public ValueExpression getValue2() {
      return value2;
   }
   
   public void setValue2(final ValueExpression aValue2) {
      value2 = aValue2;
   }
   
   /**
    * Maps the parser token of the operation to the operator index
    * used by the parameter processor.
    */
   private int getParameterOperatorIndexFromToken() {
      // Tokens with no case keep -1. No token maps to index 2, and tokens 33 and 35 map to 15 and
      // 14 in that crossed order; for example, token 27 gives 0 and token 28 gives 9.
      int result = -1;
      switch (operation) {
         case 27 :
            result = 0;
            break;
         case 20 :
            result = 1;
            break;
         case 22 :
            result = 3;
            break;
         case 23 :
            result = 4;
            break;
         case 24 :
            result = 5;
            break;
         case 25 :
            result = 6;
            break;
         case 26 :
            result = 7;
            break;
         case 30 :
            result = 8;
            break;
         case 28 :
            result = 9;
            break;
         case 34 :
            result = 10;
            break;
         case 32 :
            result = 11;
            break;
         case 31 :
            result = 12;
            break;
         case 29 :
            result = 13;
            break;
         case 33 :
            result = 15;
            break;
         case 35 :
            result = 14;
            break;
         default:
            break;
      }
      return result;
   }
   
   /**
    * checks the string expression to validate against any static inline 
    * expressions. It returns the array of values if the the string expression 
    * is static otherwise null is returned.
    * 
    * @param context - the evaluation context.
    * @param value - the string value to check.
    * @return string[] - array of values if the value is static.
    */
   private String[] isStatic(final ConstraintsEvaluationContextImpl context, final String value) {
      // A fresh list is handed to the parser before the call; if any entry it holds afterwards has
      // a non-empty attribute name, the value is treated as not static and null is returned.
      String[] result = null;
      List<NotationValue> notationValues = new ArrayList<NotationValue>();
      context.getInlineFunctionParser().setNotationValues(notationValues);
      result = context.getInlineFunctionParser().handleInlineExpression(value);
      for (NotationValue notationValue : notationValues) {
         if (!StringUtils.isEmptyString(notationValue.getNameBean().getAttributeName())) {
            result = null;
            break;
         }
      }
      // Detaches the list so later parser calls made through this context do not write into it.
      context.getInlineFunctionParser().setNotationValues(null);
      return result;      
   }
   /**
    * analyse the values to check if the attribute is a static string.
    * If it is then it substitutes the expression to its values expression
    * to avoid its evaluation at the runtime. This process is done only
    * once avoiding its overhead at the runtime.
    * 
    * @param context - the evaluation context from constraints.
    */
   private void analyse(final ConstraintsEvaluationContextImpl context) {
      // Only while analysed is false, each type-13 operand whose inline expression is static is
      // replaced by a ValuesExpression (type 11), so evaluate reads its stored array instead of
      // running the parser; the flag is then set so this happens at most once.
      if (!analysed) {
         if (value1.getType() == 13) {
            String[] values = isStatic(context, value1.getValue());
            if (values != null) {
               value1 = new ValuesExpression(values);
            }
         }
         if (value2.getType() == 13) {
            String[] values = isStatic(context, value2.getValue());
            if (values != null) {
               value2 = new ValuesExpression(values);
            }
         }
      }   
      analysed = true;
   }
   
   /**
    * @see Expression#evaluate(ConstraintsEvaluationContext)
    */
   public boolean evaluate(final ConstraintsEvaluationContext evaluationContext) {
      boolean result = false;
      
      // The cast fails with a ClassCastException for any other context implementation.
      ConstraintsEvaluationContextImpl context = (ConstraintsEvaluationContextImpl) evaluationContext;
      
      // TRUE and FALSE are the cached outcomes written at the end of the RELATIONAL branch.
      switch (type) {
         case TRUE :
            result = true;
            break;
         case FALSE :
            result = false;
            break;
         case RELATIONAL :
            // The right operand may be one String or a String array, so it is held as Object; the
            // left operand is always an array.
            String[] values1 = null;
            Object values2 = null;
            analyse(context);
            // An operand type not listed here leaves its value null when it reaches the processor.
            switch (value1.getType()) {
               case 10 :
               case 12 :
                  values1 = new String[] {value1.getValue()};
                  break;
               case 11 :
                  values1 = value1.getValues();
                  break;
               case 13 :
                  values1 = context.getInlineFunctionParser().handleInlineExpression(value1.getValue());
                  break;
            }
            switch (value2.getType()) {
               case 10 :
               case 12 :
                  values2 = value2.getValue();
                  break;
               case 11 :
                  values2 = value2.getValues();
                  break;
               case 13 :
                  values2 = context.getInlineFunctionParser().handleInlineExpression(value2.getValue());
                  break;
            }
            // In data-collection mode the operands are still resolved, but the result stays false
            // and nothing is cached.
            if (!context.isCollectData()) {
               result = this.parameterProcessor.getResult(
                  values1,
                  this.getParameterOperatorIndexFromToken(),
                  values2
                ) ==
                0;
               // without inline expressions the result cannot change, so it is cached in the type
               if (
                  value1.getType() != 13 &&
                  value2.getType() != 13
               ) {
                  if (result) {
                     type = Expression.Type.TRUE;
                  }
                  else {
                     type = Expression.Type.FALSE;
                  }
               }
            }
            break;
      }
      
      return result;
   }
   

   public RelationalExpression replicate() {
      // The copy gets replicated operands but goes through the constructor, so its type is
      // RELATIONAL again even when this instance has a cached outcome.
      RelationalExpression result = new RelationalExpression(value1.replicate(), operation, value2.replicate());
      replicateMembers(result);
      return result;
   }
   
   /**
    * @see UnconditionalExpression#appendReportAsHtml(StringBuilder)
    */
   public void appendReportAsHtml(StringBuilder buffer) {
   }

   /**
    * @see Expression#visit(ExpressionVisitor)
    */
   public void visit(ExpressionVisitor visitor) {
      visitor.visitRelationalExpression(this);
   }
}
