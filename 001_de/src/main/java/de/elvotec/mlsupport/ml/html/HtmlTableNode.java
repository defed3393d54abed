/*
 * Builds a TABLE element. Rows are added through createRow, and cells are then added through the
 * returned HtmlTableRowNode. Layout attributes come from constructor arguments or setters. A table
 * is typically built by chaining createRow().createData(text) for each cell, in document order.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.9 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlTableNode extends HtmlNode {
   private static final long serialVersionUID = -160914951404685865L;

   /**
    * Negative padding, spacing or border values, such as the -1 used by the no-argument
    * constructor, leave that attribute unset. A null css leaves class unset.
    */
   public HtmlTableNode(int cellPadding, int cellSpacing, int border, String css) {
      super("TABLE");
      if(cellPadding > -1) {
         this.setCellPadding(cellPadding);
      }

      if(cellSpacing > -1) {
         this.setCellSpacing(cellSpacing);
      }

      if(border > -1) {
         this.setBorder(border);
      }

      if(css != null) {
         this.setClass(css);
      }

   }

   public HtmlTableNode() {
      this(-1, -1, -1, null);
   }

   public final void setBackgroundColor(String color) {
      this.setAttribute("bgcolor", color);
   }

   public final void setCellSpacing(int cellSpacing) {
      this.setAttribute("cellspacing", cellSpacing);
   }

   public final void setCellPadding(int cellPadding) {
      this.setAttribute("cellpadding", cellPadding);
   }

   public final void setWidth(int width) {
      this.setAttribute("width", width);
   }

   /**
    * For example, 100 becomes "100%". The setWidth variant writes a plain number instead.
    */
   public final void setWidthInPercent(int width) {
      String widthPercent = width + "%";
      this.setAttribute("width", widthPercent);
   }

   public final void setHeight(int height) {
      this.setAttribute("height", height);
   }

   public final void setHeightInPercent(int height) {
      String heightPercent = height + "%";
      this.setAttribute("height", heightPercent);
   }

   public final void setBorder(int border) {
      this.setAttribute("border", border);
   }

   /**
    * Codes 0 to 2 give left, center and right. Any other code falls back to left.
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
    * The row is appended before it is returned, so rows appear in call order. The caller fills the
    * returned row afterwards.
    */
   public final HtmlTableRowNode createRow() {
      HtmlTableRowNode row = new HtmlTableRowNode();
      this.appendChild(row);
      return row;
   }
}
