/*
 * Builds a TD table cell. Integer codes map to align and valign values, and width, height and span
 * are given as numbers, percentages or strings. Most calls come through
 * HtmlTableRowNode.createData, which returns the cell so these setters can be chained on it.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.9 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlTableDataNode extends HtmlNode {
   private static final long serialVersionUID = -7939312363576422226L;
   public static final int VALIGN_TOP = 0;
   public static final int VALIGN_MIDDLE = 1;
   public static final int VALIGN_BOTTOM = 2;
   public static final int HALIGN_LEFT = 0;
   public static final int HALIGN_CENTER = 1;
   public static final int HALIGN_RIGHT = 2;

   public HtmlTableDataNode() {
      super("TD");
   }

   /**
    * The node is added as the cell's only initial child.
    */
   public HtmlTableDataNode(HtmlNode aNode) {
      super("TD");
      this.appendChild(aNode);
   }

   /**
    * Codes 0, 1 and 2 give left, center and right. Any other code falls back to left.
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
         this.setAttribute("align", "left");
      }

   }

   /**
    * Any unknown code falls back to middle, not top.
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

   public final void setMaxWidth() {
      this.setAttribute("width", "100%");
   }

   /**
    * For example, 40 becomes "40%".
    */
   public final void setWidthInPercent(int percent) {
      this.setAttribute("width", Integer.toString(percent, 10) + "%");
   }

   public final void setWidth(int aWidth) {
      this.setAttribute("width", aWidth);
   }

   /**
    * The string is written verbatim, so units such as "50%" or "120px" are up to the caller.
    */
   public final void setWidth(String aWidth) {
      this.setAttribute("width", aWidth);
   }

   public final void setHeight(int height) {
      this.setAttribute("height", height);
   }

   public final void setHeightInPercent(int percent) {
      this.setAttribute("height", Integer.toString(percent) + "%");
   }

   /**
    * Unlike plain appendChild, this also resets the cell width on every call. A width of 30 writes
    * 30, while any negative width writes "1". The last call decides the width.
    */
   public void appendChild(HtmlNode aChildNode, int width) {
      super.appendChild(aChildNode);
      if(width >= 0) {
         this.setWidth(width);
      } else {
         this.setWidth("1");
      }

   }

   public final void setBackgroundImage(String imgPath) {
      this.setAttribute("background", imgPath);
   }
}
