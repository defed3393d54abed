/*
 * Builds a TH header cell with alignment, span and width setters. It is normally created through
 * HtmlTableRowNode.createHeader. Its horizontal alignment default differs from the data cell's.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.7 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlTableHeaderNode extends HtmlNode {
   private static final long serialVersionUID = -6049173105916782914L;
   public static final int VALIGN_TOP = 0;
   public static final int VALIGN_MIDDLE = 1;
   public static final int VALIGN_BOTTOM = 2;
   public static final int HALIGN_LEFT = 0;
   public static final int HALIGN_CENTER = 1;
   public static final int HALIGN_RIGHT = 2;

   public HtmlTableHeaderNode() {
      super("TH");
   }

   /**
    * Codes 0 to 2 map to left, center and right. Unknown codes fall back to center, while
    * HtmlTableDataNode falls back to left.
    */
   public final void setHAlign(int hAlign) {
      switch(hAlign) {
      case 0:
         this.setAttribute("align", "left");
         break;
      case 1:
         this.setAttribute("align", "center");
         break;
      case 2:
         this.setAttribute("align", "right");
         break;
      default:
         this.setAttribute("align", "center");
      }

   }

   /**
    * Unknown codes fall back to middle.
    */
   public final void setVAlign(int vAlign) {
      switch(vAlign) {
      case 0:
         this.setAttribute("valign", "top");
         break;
      case 1:
         this.setAttribute("valign", "middle");
         break;
      case 2:
         this.setAttribute("valign", "bottom");
         break;
      default:
         this.setAttribute("valign", "middle");
      }

   }

   public final void setColSpan(int colSpan) {
      this.setAttribute("colspan", colSpan);
   }

   public final void setRowSpan(int rowSpan) {
      this.setAttribute("rowspan", rowSpan);
   }

   public final void setWidth(int width) {
      this.setAttribute("width", width);
   }

   /**
    * The number is joined with a percent sign, so 25 becomes "25%".
    */
   public final void setWidthInPercent(int width) {
      String widthPercent = width + "%";
      this.setAttribute("width", widthPercent);
   }
}
