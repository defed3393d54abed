/*
 * Builds a LINK element whose href, type, rel and title attributes are filled in by separate
 * setters. Each setter ignores null, so a null argument keeps any value set earlier.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.5 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlLinkNode extends HtmlNode {
   private static final long serialVersionUID = 8870509899505574021L;

   public HtmlLinkNode() {
      super("LINK");
      this.setNoClosing();
   }

   /**
    * The target is stored as the href attribute.
    */
   public final void setTarget(String aTarget) {
      if(aTarget != null) {
         this.setAttribute("href", aTarget);
      }

   }

   public final void setType(String aType) {
      if(aType != null) {
         this.setAttribute("type", aType);
      }

   }

   public final void setRelationship(String aRel) {
      if(aRel != null) {
         this.setAttribute("rel", aRel);
      }

   }

   public final void setTitle(String aTitle) {
      if(aTitle != null) {
         this.setAttribute("title", aTitle);
      }

   }
}
