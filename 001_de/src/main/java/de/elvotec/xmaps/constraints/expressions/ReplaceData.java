/*
 * Describes one replacement of a static inline expression: an inclusive start and end position
 * plus the values that replace that span. contains tests whether one span covers another, and
 * getReplaceData renders the values as inline text.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctions;

/**
 * Helper class for replacing static inline expression
 *  
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReplaceData {
   
   private int startPosition;
   private int endPosition;

   private String[] values;
   private DefaultInlineFunctions defaultInlineFunctions;
   
   public ReplaceData(final int aStartPosition, final int aEndPosition, final String [] aValues) {
      this.startPosition = aStartPosition;
      this.endPosition = aEndPosition;
      this.values = aValues;
      // Each instance creates its own helper, used only to format the values in getReplaceData.
      this.defaultInlineFunctions = new DefaultInlineFunctions();
   }
   
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ReplaceData ");
      sb.append("startPosition=").append(getStartPosition()).append(',');
      sb.append("endPosition=").append(getEndPosition()).append(',');
      // The replacement text is printed, not the raw array, and the output ends with a trailing
      // comma.
      sb.append("value=").append(getReplaceData()).append(',');
      return sb.toString();
   }
   
   public String[] getValues() {
      return values;
   }
   
   public int getStartPosition() {
      return startPosition;
   }
   
   public int getEndPosition() {
      return endPosition;
   }
   
   public boolean contains(ReplaceData data) {
      boolean result = false;
      // Both bounds are compared inclusively, so equal spans contain each other; for example,
      // 2..10 contains 3..10 but not 3..11.
      if ( (startPosition <= data.getStartPosition()) && (endPosition >= data.getEndPosition())){
         result = true;
      }
      return result;
   }
   
   public String getReplaceData() {
      // The values formatted by DefaultInlineFunctions are wrapped between "[##" and
      // "#].toArray()".
      String result = "[##"+defaultInlineFunctions.toString(values)+"#].toArray()";
      return result;
   }
}
