/*
 * A value operand with type code 11 that holds an array of strings instead of a single value;
 * RelationalExpression reads it through getValues.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Arrays;

/**
 * specialized ValueExpression that also contains the list of values for the
 * <code> IN </code> relational condition.
 *  
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ValuesExpression extends ValueExpression {
   private String[] values;

   public ValuesExpression(final String[] values) {
      // The single value passed to the superclass is null, so only the array carries data.
      super(11, null);
      this.values = values;
   }
   
   public String[] getValues() {
      return values;
   }

   public void setValues(String[] values) {
      this.values = values;
   }

   public ValueExpression replicate() {
      // The copy shares the same array reference, so changes to its elements show in both.
      return new ValuesExpression(values);
   }
   
   public String toString() {
      return "ValuesExpression{" +
         "values=" + Arrays.asList(this.values) +
         '}';
   }
}
