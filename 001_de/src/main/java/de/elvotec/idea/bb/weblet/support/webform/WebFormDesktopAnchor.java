/*
 * Renders a named HTML anchor for the given name. When the name is null it returns null instead of
 * a node, so a caller that appends the result must handle the missing node.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

@RevisionInfo(revision = "$Revision: 1.5 $",
        name = "$Name: 11.0.0.329_201201102318 $")
public final class WebFormDesktopAnchor
        extends WebFormElement {

    private static final long serialVersionUID = -2213575385025380012L;

    private String name;

    public WebFormDesktopAnchor(final String aName) {
        name = aName;
    }

    // WebFormElement methods.
    public final HtmlNode getHtmlNode() {
        if (name != null) {
            return new HtmlAnchorNode(name);
        } else {
            return null;
        }
    }

}
