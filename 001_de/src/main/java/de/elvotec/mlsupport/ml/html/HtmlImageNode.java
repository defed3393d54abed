/*
 * Builds an IMG element with a source and optional size and description. Negative dimensions and a
 * null description leave the matching attributes out.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.7 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlImageNode extends HtmlNode {
   private static final long serialVersionUID = -7496339706996460602L;

   public HtmlImageNode(String source, String description, int aWidth, int aHeight) {
      super("IMG");
      this.setNoClosing();
      this.setAttribute("src", source);
      // Any negative value skips the attribute. The two-argument constructor passes -1 to get
      // exactly that.
      if(aWidth > -1) {
         this.setAttribute("width", aWidth);
      }

      if(aHeight > -1) {
         this.setAttribute("height", aHeight);
      }

      // A null description omits both alt and title.
      if(description != null) {
         this.setAttribute("alt", description);
         this.setAttribute("title", description);
      }

   }

   public HtmlImageNode(String source, String description) {
      this(source, description, -1, -1);
   }
}
