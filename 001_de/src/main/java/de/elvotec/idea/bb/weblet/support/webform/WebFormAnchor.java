/*
 * Renders a link in one of three forms. The first is a plain href anchor aimed at a frame; the
 * second is a "#" link whose onClick posts a query string through localSubmit; the third is a
 * named anchor, used when text exists but neither href nor parameters do. The constructor decides
 * the form: when parameters are given, the first argument becomes the submit name and href stays
 * null; otherwise it becomes href. The setters for class, no-break, locking, target and tab index
 * adjust what getHtmlNode emits.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlText;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.23 $",
        name = "$Name: 11.0.0.329_201201102318 $")

public final class WebFormAnchor
        extends WebFormElement {

    private static final long serialVersionUID = -4906265722639720972L;

    private String href;
    private String text;
    /**
     * Query string prefixed with "?"; a non-null value switches getHtmlNode to the localSubmit
     * form.
     */
    private String parameter;
    private String cssClass;
    private String title;
    private boolean noBreak;
    private boolean noLocked;
    /**
     * Null means the default frame "ioWebFormControl"; a blank string means no target attribute at
     * all.
     */
    private String targetControl;
    private String tabindex;

    public WebFormAnchor(final String aHRef, final String aText, final String[] aParameter) {
        // Wraps the single array as a one-row two-dimensional array.
        this(aHRef, aText, new String[][]{aParameter});
    }

    public WebFormAnchor(final String aHRef, final String aText, final Map parameters) {
        text = aText;
        href = null;

        cssClass = null;
        title = null;
        noBreak = false;
        noLocked = false;
        targetControl = null;
        tabindex = null;
        if (parameters != null) {
            // The "?" is added here, so getHtmlNode passes the value to localSubmit as it stands.
            parameter = "?" + URIHelper.mapToQueryString(parameters);
            setSubmitName(aHRef);
        } else {
            href = aHRef;
        }
    }


    public WebFormAnchor(final String aHRef, final String aText, final String[][] aParameter, final String aTitle) {
        text = aText;
        href = null;

        cssClass = null;
        title = aTitle;
        noBreak = false;
        targetControl = null;

        if (aParameter != null) {
            parameter = "?" + URIHelper.stringArrayToQueryString(aParameter);
            setSubmitName(aHRef);
        } else {
            href = aHRef;
        }
    }

    public WebFormAnchor(final String aHRef, final String aText, final String[][] aParameter) {
        this(aHRef, aText, aParameter, null);
    }

    public WebFormAnchor(final String aHRef, final String aText) {
        this(aHRef, aText, (String[][]) null);
    }

    public WebFormAnchor(final String aText) {
        this(null, aText, (String[][]) null);
    }


    public void setCssClass(final String aCssClass) {
        cssClass = aCssClass;
    }
    public void setNoBreak() {
        noBreak = true;
    }
    public void setNoLocked() {
        noLocked = true;
    }

    public void setTargetControl(final String aTargetControl) {
        targetControl = aTargetControl;
    }

    /**
     * Sets the frame the link opens in; {@link WebFormConstants.Frame#EMPTY} gives no target.
     */
    public void setTargetControl(final Frame aFrame) {
        // A null frame maps to a null target, which renders the default frame.
        setTargetControl(aFrame == null ? null : aFrame.getTarget());
    }

    public void setTabIndex(final String aTabindex) {
        tabindex = aTabindex;
    }

    public HtmlNode getHtmlNode() {
        HtmlNode node;

        // For example, new WebFormAnchor("t") has href and parameter null and text "t", so it
        // takes the else branch and becomes a named anchor. new WebFormAnchor("page", "t") has
        // href "page" and takes this branch.
        if (text == null || href != null || parameter != null) {
            if (parameter == null) {
                if (noBreak) {
                    node = new HtmlNode("A");
                    node.setAttribute("href", href);
                    node.appendChild(new HtmlNode("NOBR").append(text));
                } else {
                    node = HtmlAnchorNode.newInstance(href, text);
                }
                // Unless setNoLocked was called, a click runs checkLocked(), and its return value
                // decides whether the link is followed.
                if (!noLocked) {
                    node.setAttribute("onClick", "return checkLocked()");
                }
                if (targetControl == null) {
                    node.setAttribute("target", "ioWebFormControl");
                } else if (targetControl.trim().length() > 0) {
                    node.setAttribute("target", targetControl);
                }
            } else {
                node = new HtmlNode("A");
                node.setAttribute("href", "#");
                if (!hasEvent()) {
                    // The default handler is set only when none exists, and setEventAsAttributes
                    // then copies whichever handler is present onto the node.
                    setEventHandler("onClick", "localSubmit", new String[]{"'" + getSubmitName() + "'", "'" + parameter + "'"});
                }
                setEventAsAttributes(node);

                if (noBreak) {
                    node.appendChild(new HtmlNode("NOBR").append(text));
                } else {
                    node.appendChild(new HtmlText(text));
                }
            }

            if (title != null) {
                node.setAttribute("title", title);        //tooltip
            }

            if (cssClass != null) {
                node.setClass(cssClass);
            }

            // Runs after the explicit title, so any tooltip from the base element is applied last.
            setToolTip(node);

            return node;
        } else {
            if (tabindex != null) {

                HtmlAnchorNode anchorNode = new HtmlAnchorNode(text);
                // The tab index is first stored on the base element, then copied onto the anchor
                // node by the following call.
                setNodeAttribute("tabindex", tabindex);
                setNodeAttribute(anchorNode);
                return anchorNode;

            } else {
                return new HtmlAnchorNode(text);
            }
        }
    }

}
