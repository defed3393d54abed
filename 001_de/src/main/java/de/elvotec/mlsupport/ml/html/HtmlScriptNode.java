/*
 * Builds a SCRIPT element for a given language. Script code is added as comment-wrapped text
 * children, and encode is overridden to pass text through unchanged.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.6 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlScriptNode extends HtmlNode {
   private static final long serialVersionUID = 7155378367366546489L;

   public HtmlScriptNode(String aLanguage) {
      super("SCRIPT");
      this.setAttribute("language", aLanguage);
   }

   /**
    * Each call appends three more text children, so calling it twice yields two separately wrapped
    * blocks.
    */
   public final void addScriptCode(String aScript) {
      this.appendChild(new HtmlText("<!--\n"));
      this.appendChild(new HtmlText(aScript));
      this.appendChild(new HtmlText("\n//-->"));
   }

   /**
    * Text is not converted to entities here, so characters like '<' stay intact.
    */
   public final String encode(String unicodeString) {
      return unicodeString;
   }
}
