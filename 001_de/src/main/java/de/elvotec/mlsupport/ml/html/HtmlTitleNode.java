/*
 * Builds an empty TITLE element. The caller adds the page title text to it.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.6 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlTitleNode extends HtmlNode {
   private static final long serialVersionUID = 3047632063639921389L;

   public HtmlTitleNode() {
      super("TITLE");
   }
}
