/*
 * Builds an image-type INPUT element that acts as a clickable image button. The constructor writes
 * every attribute at once, and setOnClick can add a click handler later.
 */
package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
    revision = "$Revision: 1.7 $",
    name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlImageButtonNode extends HtmlNode {
    private static final long serialVersionUID = 463970962473336035L;

    public HtmlImageButtonNode(String aAlternate, String aName, String aSource, int aBorder) {
        super("INPUT");
        this.setNoClosing();
        this.setAttribute("type", "image");
        // The same text goes into both alt and title.
        this.setAttribute("alt", aAlternate);
        this.setAttribute("title", aAlternate);
        this.setAttribute("src", aSource);
        // The border width is written as its decimal string, so 0 becomes "0".
        this.setAttribute("border", Integer.toString(aBorder));
        this.setName(aName);
    }

    /**
     * A null name falls back to the fixed name "btDefault", so the name attribute is always
     * present.
     */
    private final void setName(String aName) {
        if (aName == null) {
            this.setAttribute("name", "btDefault");
        } else {
            this.setAttribute("name", aName);
        }

    }

    public final void setOnClick(String anOnClickCommand) {
        this.setAttribute("onClick", anOnClickCommand);
    }
}
