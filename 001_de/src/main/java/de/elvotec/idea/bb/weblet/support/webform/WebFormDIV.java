/*
 * Builds a DIV with an id, an optional class and arbitrary attributes. Its content is the rendered
 * WebFormElement children first, then the raw HtmlNodes added through appendChildsNode.
 * getHeaderWebFormDIV splits off a "_header" DIV that takes the class and the attribute map, and
 * this DIV then renders without those attributes. The attribute map and the node list are created
 * only when first needed.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.5 $",
        name = "$Name: 11.0.0.329_201201102318 $")

public final class WebFormDIV
        extends WebFormElement {

    private static final long serialVersionUID = -6298407801496521608L;

    private String id;
    private String cssClass;
    private Map<String, String> attributes;
    private List<HtmlNode> childNodes;
    private boolean hasHeader;

    public WebFormDIV(final String aId, final WebFormElement element) {
        id = aId;
        cssClass = null;
        attributes = null;
        childNodes = null;
        // Defaults to true; this class only stores the flag and reports it through hasHeader.
        this.hasHeader = true;

        if (element != null) {
            this.appendChild(element);
        }
    }

    public WebFormDIV(final String aId) {
        this(aId, null);
    }


    public void setHeader(final boolean header) {
        hasHeader = header;
    }


    public boolean hasHeader() {
        return hasHeader;
    }


    public final void setCssClass(final String aCssClass) {
        cssClass = aCssClass;
    }

    public final void setAttribute(final String name, final String value) {
        // Null names or values are dropped silently, and a repeated name replaces the earlier
        // value.
        if (name != null && value != null) {
            if (attributes == null) {
                attributes = new HashMap<String, String>();
            }
            attributes.put(name, value);
        }

    }

    public void appendChildsNode(final HtmlNode node) {
        if (childNodes == null) {
            childNodes = new ArrayList<HtmlNode>();
        }
        childNodes.add(node);
    }

    /**
     * Replaces the whole attribute map.
     */
    private void setAttribute(final Map<String, String> aAttributes) {
        attributes = aAttributes;
    }

    public final WebFormDIV getHeaderWebFormDIV() {

        // For example, id "main" gives a header with id "main_header".
        WebFormDIV header = new WebFormDIV(id + "_header");

        header.setCssClass(cssClass);

        // The map itself is handed over and then cleared here, so the attributes move to the
        // header while the class is shared. A second call yields a header without attributes.
        header.setAttribute(attributes);

        attributes = null;

        return header;
    }


    // WebFormElement methods.
    public final HtmlNode getHtmlNode() {
        HtmlNode node = new HtmlNode("DIV");
        node.setAttribute("id", id);
        if (cssClass != null) {
            node.setClass(cssClass);
        }

        if (attributes != null) {
            // HashMap order is not fixed, so the attribute order in the output may vary.
            Set<String> set = attributes.keySet();
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                node.setAttribute(key, attributes.get(key));
            }

        }

        // Element children come before raw nodes, whatever order they were added in.
        Iterator it = childIterator();
        while (it.hasNext()) {
            node.appendChild(((WebFormElement) it.next()).getHtmlNode());
        }

        if (childNodes != null) {
            Iterator<HtmlNode> iter = childNodes.iterator();
            while (iter.hasNext()) {
                node.appendChild(iter.next());
            }
        }

        return node;
    }


}
