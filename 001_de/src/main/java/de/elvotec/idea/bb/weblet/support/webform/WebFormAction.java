/*
 * Renders a form action as a button table with an optional icon, whose click runs the client-side
 * localSubmit call. The constructors turn parameter arrays or maps into a query string held in
 * parameter. getHtmlNode then resolves the icon and label through getImgSource for the type and
 * session, and builds the onClick handler and the element ids from the submit name plus that query
 * string. setNoLocked, setOrigSize and setDisabled change the output only if called before
 * getHtmlNode. An action without a submit name renders with an inactive icon and gets no id,
 * tooltip or handler.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.mlsupport.ml.html.HtmlNode;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.39 $",
        name = "$Name: 11.0.0.329_201201102318 $")

public final class WebFormAction
        extends WebFormElement
        implements WebFormConstants {

    private static final long serialVersionUID = 2294481653823345441L;

    private String type;
    private String value;
    private String tooltip;
    /**
     * Query string without a leading "?", or null when no parameters were given; it is appended to
     * the button and image ids and passed to localSubmit.
     */
    private String parameter;
    /**
     * When true, the onClick handler gets a third argument "true".
     */
    private boolean noLocked;
    private WebletSession session;
    private boolean imagePositionRight;
    private boolean origSize;
    private boolean disabled;
    /**
     * Only the tab-index constructor sets this; getHtmlNode copies it onto the button table when
     * the action has a submit name.
     */
    private String tabIndex;


    public WebFormAction(final WebletSession aSession, final String aType, final String aName, final String aTooltip, final String[][] aParameter, final String aValue) {
        this(aSession, aType, aName, aTooltip, aParameter, aValue, false);
    }

    public WebFormAction(final WebletSession aSession, final String aType, final String aName, final String aTooltip, final String[][] aParameter, final String aValue, final boolean imagePositionRight) {
        session = aSession;
        type = aType;
        tooltip = aTooltip;
        value = aValue;
        noLocked = false;
        origSize = false;
        disabled = false;
        if (aParameter != null) {
            // Assigned only when parameters exist, so without them parameter stays null and the
            // ids carry no "_" suffix.
            parameter = URIHelper.stringArrayToQueryString(aParameter);
        }

        this.imagePositionRight = imagePositionRight;

        setSubmitName(aName);
    }


    public WebFormAction(final WebletSession aSession, final String aType, final String aName, final String aTooltip, final String[][] aParameter) {
        this(null, aType, aName, aTooltip, aParameter, "");
    }

    /**
     * Unlike the array constructors, this one leaves value, origSize, disabled and
     * imagePositionRight at their field defaults.
     */
    public WebFormAction(final WebletSession aSession, final String aType, final String aName, final String aTooltip, final Map parameters) {
        session = aSession;
        type = aType;
        tooltip = aTooltip;
        noLocked = false;
        if (parameters != null) {
            parameter = URIHelper.mapToQueryString(parameters);
        }
        setSubmitName(aName);
    }

    public WebFormAction(final String aType, final String aName, final String aTooltip) {
        this(null, aType, aName, aTooltip, (String[][]) null, "");
    }

    public WebFormAction(final WebletSession aSession, final String aType, final String aName, final String aTooltip) {
        this(aSession, aType, aName, aTooltip, (String[][]) null, "");
    }

    /**
     * Like the constructor without parameters; the action can also be reached with the tabulator
     * key at the given tab index.
     */
    public WebFormAction(final WebletSession aSession, final String aType, final String aName, final String aTooltip, final String aTabIndex) {
        this(aSession, aType, aName, aTooltip, (String[][]) null, "");
        // Assigned after delegation, because the delegated constructor leaves tabIndex null.
        tabIndex = aTabIndex;
    }

    public void setNoLocked() {
        noLocked = true;
    }

    public void setOrigSize() {
        origSize = true;
    }
    public void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Returns null for an empty image name, so the button table gets no icon. The key takes
     * "_inactive" unless the action is active and not disabled; for example img "save" gives
     * "image.action.save" when enabled and "image.action.save_inactive" when disabled. The id is
     * the submit name, then "_" and parameter if set, then "_img".
     */
    private HtmlNode getImageNode(final String img, final boolean isActive) {
        HtmlNode node = null;
        if (!BasicStringTool.isEmptyString(img)) {
            node = new HtmlNode("IMG");
            node.setAttribute("src", buildSource("image.action." + img + ((isActive && !disabled) ? "" : "_inactive")));
            node.setAttribute("border", 0);

            // If not original size in imagelist, set size.
            if (!origSize) {
                node.setAttribute("width", 16);
                node.setAttribute("height", 16);
            }

            String imgID = getSubmitName();
            if (parameter != null) {
                imgID = imgID + "_" + parameter;
            }
            node.setAttribute("id", imgID + "_img");
        }
        return node;
    }

    // WebFormElement methods.
    public HtmlNode getHtmlNode() {
        String buttonId;
        HtmlNode node;


        // source[0] is the image name for the type; a non-null source[1] is a default label that
        // replaces value.
        String[] source = getImgSource(type, session);
        String val = value;
        if (source[1] != null) {
            // If the default annotation is present override the annotation which is passed as value.
            val = source[1];
        }

        if (getSubmitName() != null) {
            buttonId = getSubmitName();
            // With no parameters localSubmit receives an empty quoted string; with parameter "x=1"
            // it receives "'?x=1'", and the button id becomes the submit name plus "_x=1".
            String param = "''";

            if (parameter != null) {
                param = "'?" + parameter + "'";
                buttonId = buttonId + "_" + parameter;
            }

            // A handler set earlier through setEventHandler is kept; this default is installed
            // only when none exists.
            if (!hasEvent()) {
                if (noLocked) {
                    setEventHandler("onClick", "localSubmit", new String[]{"'" + getSubmitName() + "'", param, "true"});
                } else {
                    setEventHandler("onClick", "localSubmit", new String[]{"'" + getSubmitName() + "'", param});
                }
            }

            node = getImageNode(source[0], true);

            HtmlNode tableNode = getButtonsTable(buttonId, tooltip, val, node, imagePositionRight);
            if (disabled) {
                tableNode.setAttribute("disabledJS", "true");
            }
            if (tabIndex != null) {
                tableNode.setAttribute("tabindex", tabIndex);
            }
            return tableNode;
        } else {
            // Without a submit name the icon always uses the inactive image, and the table gets a
            // null id and tooltip.
            node = getImageNode(source[0], false);

            HtmlNode tableNode = getButtonsTable(null, null, val, node, imagePositionRight);
            if (disabled) {
                tableNode.setAttribute("disabledJS", "true");
            }
            return tableNode;
        }

    }

    /**
     * The maximum size of this element
     */
    public int getSize() {
        return -1;
    }

}
