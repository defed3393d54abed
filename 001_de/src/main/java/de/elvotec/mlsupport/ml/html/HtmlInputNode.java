/*
 * Builds a form INPUT element from an integer type code. The type code decides which sizing and
 * editing attributes are written. A second constructor makes a bare hidden field with just name
 * and value.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.6 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlInputNode extends HtmlNode {
   private static final long serialVersionUID = 4825833859171784516L;
   public static final int INPUT_TEXT = 0;
   public static final int INPUT_PASSWORD = 1;
   public static final int INPUT_HIDDEN = 2;
   public static final int INPUT_FILE = 3;

   public HtmlInputNode(String aName, int aType, int aSize, int aMaxLen, boolean isReadOnly, String aValue) {
      super("INPUT");
      this.setNoClosing();
      this.setAttribute("name", aName);
      if(aValue != null) {
         this.setAttribute("value", aValue);
      }

      // Codes 0 to 3 map to text, password, hidden and file. Any other code is written as "text".
      switch(aType) {
      case 0:
         this.setAttribute("type", "text");
         break;
      case 1:
         this.setAttribute("type", "password");
         break;
      case 2:
         this.setAttribute("type", "hidden");
         break;
      case 3:
         this.setAttribute("type", "file");
         break;
      default:
         this.setAttribute("type", "text");
      }

      // A size of exactly 0 requests full width through style. If style already holds "color:red",
      // the result is "color:red;width:100%".
      if(aSize == 0) {
         String style = this.getAttribute("style");
         if(style == null) {
            style = "";
         } else if(style.length() > 0) {
            style = style + ";";
         }

         style = style + "width:100%";
         this.setAttribute("style", style);
      }

      // Text, password and unknown codes take this block. Hidden fields never get size, maxlength
      // or readonly.
      if(aType != 2 && aType != 3) {
         if(aSize > 0) {
            this.setAttribute("size", aSize);
         }

         // Only a zero aMaxLen leaves maxlength out.
         if(aMaxLen != 0) {
            this.setAttribute("maxlength", aMaxLen);
         }

         if(isReadOnly) {
            this.setAttribute("readonly");
         }
      }

      // File inputs repeat the same size, maxlength and readonly rules here.
      if(aType == 3) {
         if(aSize > 0) {
            this.setAttribute("size", aSize);
         }

         if(aMaxLen != 0) {
            this.setAttribute("maxlength", aMaxLen);
         }

         if(isReadOnly) {
            this.setAttribute("readonly");
         }
      }

   }

   public HtmlInputNode(String aName, String aValue) {
      super("INPUT");
      this.setNoClosing();
      this.setAttribute("name", aName);
      this.setAttribute("type", "hidden");
      if(aValue != null) {
         this.setAttribute("value", aValue);
      }

   }
}
