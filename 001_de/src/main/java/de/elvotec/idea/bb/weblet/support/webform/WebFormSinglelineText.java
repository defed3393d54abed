package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlFontNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlText;

import java.util.Iterator;

/**
 * Echter einzelner Text. Er kann in einem eigenen Tag und mit eigenen Attributen versehen
 * werden. Unterstï¿½tzt ebenfalls das Anhï¿½ngen von anderen {@link WebFormElement}n.
 *
 * @revision $Revision: 1.11 $
 * @revision $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class WebFormSinglelineText extends WebFormElement {

    private static final long serialVersionUID = -6614111309949044316L;
    private String tagName = null;
    private String text = null;
    private String title = null;
    private String cssClass = null;
    private String color = null;

    /**
     * Der Konstruktor, der einen eigenen Tag und das Attribut <CODE>title</CODE> setzen kann.
     *
     * @param aText Text
     * @param aTagName Tag
     * @param aTitle Tag Attribute <CODE>title</CODE>
     */
    public WebFormSinglelineText(String aText, String aTagName, String aTitle) {
        super();
        text = aText;
        tagName = aTagName;
        title = aTitle;
        cssClass = null;
        color = null;
    }

    /**
     * Der Konstruktor, der einen neuen Text erzeugt.
     *
     * @param aText Text
     */
    public WebFormSinglelineText(String aText) {
        this(aText, null, null);
    }

    /**
     * Der Konstruktor, der einen eigenen Tag setzen kann.
     *
     * @param aText Text
     * @param aTagName Tag
     */
    public WebFormSinglelineText(String aText, String aTagName) {
        this(aText, aTagName, null);
    }

    /**
     * Setzt die CSS-Klasse.
     *
     * @param aCssClass CSS-Klasse
     */
    public void setCssClass(String aCssClass) {
        cssClass = aCssClass;
    }

    /**
     * Setzt das <CODE>color</CODE>-Attribut.
     *
     * @param aColor color attribute settable
     */
    public void setColor(String aColor) {
        color = aColor;
    }

    /**
     * Liefert den HTML-Knoten des Elements.
     *
     * @return HTML-Knoten
     */
    @Override
    public HtmlNode getHtmlNode() {
        HtmlNode node;

        if (text == null) {
            // Assigns the field itself, so a null text becomes "" permanently after the first
            // render.
            text = "";
        }

        if (tagName != null) {
            node = new HtmlNode(tagName);
        } else {
            node = new HtmlNode("SPAN");
        }

        // The text comes first, and any attached child elements follow it inside the same tag.
        node.appendChild(new HtmlText(text));

        if (title != null) {
            node.setAttribute("title", title);
        }
        if (cssClass != null) {
            // When no tag name is given, the element is rendered as SPAN.
            node.setClass(cssClass);
        }
        if (color != null) {
            node.setAttribute("color", color);
        }

        Iterator children = childIterator();
        while (children.hasNext()) {
            node.appendChild(((WebFormElement)children.next()).getHtmlNode());
        }

        // When a color is set, it is written both as a color attribute on the tag and as a
        // surrounding font element.
        if (color != null) {
            return (HtmlNode)new HtmlFontNode("color", color).appendChild(node);
        } else {
            return node;
        }
    }
}
