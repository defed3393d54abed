/*
 * Builds a META element whose name, content, lang and http-equiv attributes are set by
 * null-ignoring setters. The two-argument constructor chains to the no-argument one, so the
 * element flag is always set before any attribute.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.5 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlMetaNode extends HtmlNode {
   private static final long serialVersionUID = -8355865374052553513L;

   public HtmlMetaNode() {
      super("META");
      this.setNoClosing();
   }

   public HtmlMetaNode(String aName, String aContent) {
      this();
      this.setName(aName);
      this.setContent(aContent);
   }

   /**
    * A null argument is ignored and keeps any earlier name.
    */
   public final void setName(String aName) {
      if(aName != null) {
         this.setAttribute("name", aName);
      }

   }

   public final void setContent(String aCont) {
      if(aCont != null) {
         this.setAttribute("content", aCont);
      }

   }

   public final void setLanguage(String aLang) {
      if(aLang != null) {
         this.setAttribute("lang", aLang);
      }

   }

   public final void setHttpEquiv(String aEquiv) {
      if(aEquiv != null) {
         this.setAttribute("http-equiv", aEquiv);
      }

   }
}
