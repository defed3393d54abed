/*
 * Builds a list element, by default an LI item, and maps integer bullet codes to type attribute
 * values. The tag name can also be supplied by the caller.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.6 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlListNode extends HtmlNode {
   private static final long serialVersionUID = -342045390766925783L;
   public static final int TYPE_ULDEF = 0;
   public static final int TYPE_CIRCLE = 1;
   public static final int TYPE_SQUARE = 2;
   public static final int TYPE_DISC = 3;
   public static final int TYPE_A = 4;
   public static final int TYPE_a = 5;
   public static final int TYPE_I = 6;
   public static final int TYPE_i = 7;
   public static final int TYPE_OLDEF = 8;

   public HtmlListNode() {
      super("LI");
   }

   /**
    * aNode is the tag name, not a child node. The bullet code is applied right after construction.
    */
   public HtmlListNode(String aNode, int bullet) {
      super(aNode);
      this.setBullet(bullet);
   }

   public HtmlListNode(HtmlNode aHtmlNode) {
      super("LI");
      this.appendChild(aHtmlNode);
   }

   /**
    * Only codes 1 to 7 write a type. TYPE_ULDEF (0), TYPE_OLDEF (8) and any other value leave the
    * type attribute unset, so the element keeps the browser default.
    */
   public final void setBullet(int aType) {
      switch(aType) {
      case 1:
         this.setAttribute("type", "circle");
         break;
      case 2:
         this.setAttribute("type", "square");
         break;
      case 3:
         this.setAttribute("type", "disc");
         break;
      case 4:
         this.setAttribute("type", "A");
         break;
      case 5:
         this.setAttribute("type", "a");
         break;
      case 6:
         this.setAttribute("type", "I");
         break;
      case 7:
         this.setAttribute("type", "i");
      }

   }
}
