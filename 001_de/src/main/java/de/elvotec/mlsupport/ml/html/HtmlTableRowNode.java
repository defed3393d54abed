/*
 * Builds a TR row. Its factory methods create header or data cells, append them at once, and
 * return them so the caller can style each cell. Cells therefore appear in the order these methods
 * are called.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.7 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlTableRowNode extends HtmlNode {
   private static final long serialVersionUID = -7256677369908383873L;

   public HtmlTableRowNode() {
      super("TR");
   }

   /**
    * The given node becomes the header's content before the header is added to the row.
    */
   public final HtmlTableHeaderNode createHeader(HtmlNode aNode) {
      HtmlTableHeaderNode header = new HtmlTableHeaderNode();
      header.appendChild(aNode);
      this.appendChild(header);
      return header;
   }

   /**
    * Text goes in through append rather than appendChild.
    */
   public final HtmlTableHeaderNode createHeader(String aText) {
      HtmlTableHeaderNode header = new HtmlTableHeaderNode();
      header.append(aText);
      this.appendChild(header);
      return header;
   }

   public final HtmlTableHeaderNode createHeader() {
      HtmlTableHeaderNode header = new HtmlTableHeaderNode();
      this.appendChild(header);
      return header;
   }

   public final HtmlTableDataNode createData(HtmlNode aNode) {
      HtmlTableDataNode data = new HtmlTableDataNode(aNode);
      this.appendChild(data);
      return data;
   }

   /**
    * The data cell is created empty, then the text is appended. The node overload passes its node
    * to the cell constructor instead.
    */
   public final HtmlTableDataNode createData(String aText) {
      HtmlTableDataNode data = new HtmlTableDataNode();
      data.append(aText);
      this.appendChild(data);
      return data;
   }

   /**
    * The cell is returned empty, so the caller can add content later.
    */
   public final HtmlTableDataNode createData() {
      HtmlTableDataNode data = new HtmlTableDataNode();
      this.appendChild(data);
      return data;
   }

   public final void setHeight(int height) {
      this.setAttribute("height", height);
   }
}
