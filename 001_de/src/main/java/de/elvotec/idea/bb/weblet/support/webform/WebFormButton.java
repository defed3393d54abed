/*
 * Renders a submit, reset or image button as an HtmlButtonNode whose click calls localSubmit with
 * the submit name. The type constants choose the branch in getHtmlNode, and the numeric codes
 * given to HtmlButtonNode are used as they stand. Reset buttons never register a submit name.
 * Image buttons resolve their picture and label through getImgSource and are wrapped in a button
 * table with the tooltip.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlButtonNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.util.Requestor;

@RevisionInfo(revision = "$Revision: 1.17 $",
        name = "$Name: 11.0.0.329_201201102318 $")

public class WebFormButton
        extends WebFormElement {

    private static final long serialVersionUID = -7217541673125640791L;

    public static final int TYPE_SUBMIT = 0;
    public static final int TYPE_RESET = 1;
    public static final int TYPE_IMAGE = 2;

    private int type;
    private String value;
    private String src;
    private String tooltip;


    public WebFormButton(final int aType, final String aName, final String aTooltip, final String aValue, final String aSrc) {
        type = aType;
        tooltip = aTooltip;
        value = aValue;
        src = aSrc;
        // Only submit and image types, or unknown codes, take the name; a reset button is left
        // without one.
        if (type != TYPE_RESET) {
            setSubmitName(aName);
        }
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormButton(final Requestor aSession, final int aType, final String aName, final String aTooltip, final String aValue, final String aSrc) {
        this(aType, aName, aTooltip, aValue, aSrc);
        // The requestor is set after delegation, so the simpler constructor needs no session.
        setRequestor(aSession);
    }

    public WebFormButton(final String aName, final String aValue) {
        this(TYPE_SUBMIT, aName, null, aValue, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormButton(final Requestor aSession, final String aName, final String aValue) {
        this(aName, aValue);
        setRequestor(aSession);
    }

    public WebFormButton(final int aType, final String aName, final String aValue) {
        this(aType, aName, null, aValue, null);
    }

    public WebFormButton(final String aName, final String aValue, final String aTooltip) {
        this(TYPE_SUBMIT, aName, aTooltip, aValue, null);
    }

    public final String getValue() {
        return value;
    }

    // WebFormElement methods.
    public final HtmlNode getHtmlNode() {

        HtmlButtonNode htmlNode;
        // A value without a src takes the first branch for every type except TYPE_RESET,
        // which always renders as a reset button.
        if (type != TYPE_RESET && value != null && src == null) {

            // Only this branch passes the tooltip, and it adds a border attribute.
            htmlNode = new HtmlButtonNode(0, getSubmitName(), tooltip, value, null);
            htmlNode.setOnClick("localSubmit( '" + getSubmitName() + "', null )");

            htmlNode.setAttribute("border", "0");

            return htmlNode;

        } else if (type == TYPE_SUBMIT) {
            // Reached for TYPE_SUBMIT only when value is null or src is set.
            htmlNode = new HtmlButtonNode(0, getSubmitName(), value);
            htmlNode.setOnClick("localSubmit( '" + getSubmitName() + "', null )");
            return htmlNode;

        } else if (type == TYPE_IMAGE) {
            // source[0] is the image name taken from src; a non-null source[1] replaces value as
            // the label.
            String[] source = getImgSource(src, null);
            HtmlButtonNode htmlNode1 = new HtmlButtonNode(6, getSubmitName(), null, null, buildSource("image.action." + source[0]));
            htmlNode1.setAttribute("border", "0");

            // The default handler is set only when none exists, so a handler set earlier survives.
            if (!hasEvent()) {
                setEventHandler("onClick", "localSubmit", new String[]{"'" + getSubmitName() + "'", "''"});
            }
            setEventAsAttributes(htmlNode1);

            String val = value;
            if (source[1] != null) {
                //while the default annotation is present overwrite the annotation, which is passed as value
                val = source[1];
            }
            return getButtonsTable(getSubmitName(), tooltip, val, htmlNode1);
        } else {
            // Reached by TYPE_RESET and by unknown codes that fail the first test; for example,
            // type 5 with src set ends up here as a reset-style node without a name.
            htmlNode = new HtmlButtonNode(1, null, value);
            return htmlNode;

        }

    }


}
