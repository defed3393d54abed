/*
 * Builds a SELECT element. It remembers one preselected value so that options added without an
 * explicit flag are marked selected when their value matches.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision = "$Revision: 1.6 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlSelectNode extends HtmlNode {
   private static final long serialVersionUID = -5133310618436307410L;
   /**
    * This is read only by the two-argument addOption. It may be null, and then no option matches.
    */
   private String selectedOption;

   public HtmlSelectNode(String aName, int aSize, boolean isMultiple, String aSelection) {
      super("SELECT");
      this.setAttribute("name", aName);
      // Size is always written. Constructors without a size use 1.
      this.setAttribute("size", aSize);
      if(isMultiple) {
         this.setAttribute("multiple");
      }

      this.selectedOption = aSelection;
   }

   public HtmlSelectNode(String aName, int aSize, boolean isMultiple) {
      this(aName, aSize, isMultiple, null);
   }

   public HtmlSelectNode(String aName, int aSize, String aSelection) {
      this(aName, aSize, false, aSelection);
   }

   public HtmlSelectNode(String aName, int aSize) {
      this(aName, aSize, false, null);
   }

   public HtmlSelectNode(String aName, String aSelection) {
      this(aName, 1, false, aSelection);
   }

   public HtmlSelectNode(String aName) {
      this(aName, 1, false, null);
   }

   /**
    * The display text is appended as content before the value attribute is set. The option is
    * added as the newest child, so options appear in call order.
    */
   public final void addOption(String aValue, String aDisplay, boolean isSelected) {
      HtmlNode option = new HtmlNode("OPTION");
      option.append(aDisplay);
      option.setAttribute("value", aValue);
      if(isSelected) {
         option.setAttribute("selected");
      }

      this.appendChild(option);
   }

   public final void addOption(String aValue, String aDisplay) {
      // aValue must be non-null, since equals is called on it. Several options with the same value
      // would all be marked selected.
      this.addOption(aValue, aDisplay, aValue.equals(this.selectedOption));
   }
}
