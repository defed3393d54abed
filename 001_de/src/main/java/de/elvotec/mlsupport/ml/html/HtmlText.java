/*
 * Wraps MlText for HTML use by forwarding each constructor to the matching MlText constructor. For
 * example, a char argument widens to the int overload.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.MlText;

@RevisionInfo(
   revision = "$Revision: 1.5 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlText extends MlText {
   private static final long serialVersionUID = 1494206735372801548L;

   public HtmlText(String aText) {
      super(aText);
   }

   public HtmlText(int anInt) {
      super(anInt);
   }

   public HtmlText(long aLong) {
      super(aLong);
   }

   public HtmlText(boolean aBool) {
      super(aBool);
   }

   public HtmlText(Object anObject) {
      super(anObject);
   }
}
