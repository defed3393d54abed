/*
 * Builds a TEXTAREA element with name, size, wrap mode and read-only attributes.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.17 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlTextareaNode extends HtmlNode {
   private static final long serialVersionUID = -5784861992795865141L;
   public static final int WRAP_OFF = 0;
   public static final int WRAP_VIRTUAL = 1;
   public static final int WRAP_PHYSICAL = 2;

   public HtmlTextareaNode(String aName, int aWrapMode, int cols, int rows, boolean isReadOnly) {
      super("TEXTAREA");
      this.setAttribute("name", aName);
      // Only positive column and row counts are written. 0 or a negative value leaves the
      // attribute unset.
      if(cols > 0) {
         this.setAttribute("cols", cols);
      }

      if(rows > 0) {
         this.setAttribute("rows", rows);
      }

      // Codes 0 to 2 give off, virtual and physical. Any other code is written as off.
      switch(aWrapMode) {
      case 0:
         this.setAttribute("wrap", "off");
         break;
      case 1:
         this.setAttribute("wrap", "virtual");
         break;
      case 2:
         this.setAttribute("wrap", "physical");
         break;
      default:
         this.setAttribute("wrap", "off");
      }

      if(isReadOnly) {
         this.setAttribute("readonly");
      }

   }
}
