/*
 * Builds a STYLE element of type text/css. Style code is added as comment-wrapped text children,
 * and encode passes text through unchanged.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.6 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlStyleNode extends HtmlNode {
   private static final long serialVersionUID = 6374182268321463973L;

   public HtmlStyleNode() {
      super("STYLE");
      this.setAttribute("type", "text/css");
   }

   /**
    * Each call adds three text children: an opening marker, the code, and a closing marker.
    */
   public void addStyleCode(String aStyle) {
      this.appendChild(new HtmlText("<!--\n"));
      this.appendChild(new HtmlText(aStyle));
      this.appendChild(new HtmlText("\n//-->"));
   }

   /**
    * This leaves CSS text unconverted, so characters such as '>' stay intact.
    */
   public String encode(String unicodeString) {
      return unicodeString;
   }
}
