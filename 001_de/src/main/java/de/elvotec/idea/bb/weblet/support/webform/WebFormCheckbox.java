/*
 * Renders a checkbox input whose click can disable or enable other elements through
 * disEnableElement, optionally wrapped in NOBR or in a styled span. The checked state comes from
 * the flag or, when a request parameter map is given, from whether the field's submitted values
 * include this checkbox's value. Disable and enable targets build up as semicolon-separated lists.
 * getHtmlNode reads all state when it runs, so setters must come first.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlButtonNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.23 $",
        name = "$Name: 11.0.0.329_201201102318 $")

public class WebFormCheckbox
        extends WebFormElement {

    private static final long serialVersionUID = 1414839076849769305L;

    private String value;
    private String description;
    private String title;
    private String style;
    private boolean checked;
    private boolean disabled;
    private boolean noBreak;
    /**
     * Targets joined with ";": setDisableElement("a") and then setDisableElement("b") give "a;b".
     */
    private String disableElement;
    private String enableElement;
    private String disablePrefix;

    public WebFormCheckbox(final String aName, final String aValue, final String aDescription, final boolean aChecked, final Map<String, String[]> param) {
        // The field name and value are set before setChecked, because the map lookup reads both.
        setFieldName(aName);
        value = aValue;
        description = aDescription;
        title = null;
        setChecked(aChecked, param);
        disabled = false;
        noBreak = false;
        style = null;
        disableElement = null;
        enableElement = null;
        disablePrefix = null;
    }

    public WebFormCheckbox(final String aName, final String aValue, final String aDescription, final boolean aChecked) {
        this(aName, aValue, aDescription, aChecked, null);
    }

    public WebFormCheckbox(final String aName, final String aValue) {
        this(aName, aValue, "", false, null);
    }

    public WebFormCheckbox(final String aName, final String aValue, final Map<String, String[]> param) {
        this(aName, aValue, "", false, param);
    }

    public WebFormCheckbox(final String aName, final String aValue, final boolean aChecked) {
        this(aName, aValue, "", aChecked, null);
    }

    public WebFormCheckbox(final String aName, final String aValue, final boolean aChecked, final Map<String, String[]> param) {
        this(aName, aValue, "", aChecked, param);
    }

    public WebFormCheckbox(final String aName, final String aValue, final String aDescription) {
        this(aName, aValue, aDescription, false, null);
    }

    public WebFormCheckbox(final String aName, final String aValue, final String aDescription, final Map<String, String[]> param) {
        this(aName, aValue, aDescription, false, param);
    }

    public final String getValue() {
        return value;
    }

    public void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }

    public boolean getDisabled() {
        return disabled;
    }

    /**
     * Given a map, aChecked is ignored, and checked is true only when the field's entry holds a
     * string equal to value. For example, {"opt": ["x", "y"]} with value "y" gives true, and a map
     * with no "opt" entry gives false. checked is reset first, so a repeat call never keeps an
     * earlier true.
     */
    public final void setChecked(final boolean aChecked, Map<String, String[]> param) {

        checked = false;

        if (param == null) {
            checked = aChecked;
        } else {
            String[] checkeds = param.get(getFieldName());
            if (checkeds != null) {
                int len = checkeds.length;

                for (int i = 0; i < len; i++) {
                    if (checkeds[i].equals(value)) {
                        checked = true;
                        break;
                    }
                }
            }
        }
    }

    public final void setChecked() {
        this.checked = true;
    }


    public final void setNoBreak() {
        noBreak = true;
    }

    public final void setTitle(final String aTitle) {
        title = aTitle;
    }

    public final void setStyle(final String aStyle) {
        style = aStyle;
    }

    public final void setDisableElement(final String elem) {
        if (disableElement == null) {
            disableElement = elem;
        } else {
            disableElement = disableElement + ";" + elem;
        }
    }

    public final void setEnableElement(final String elem) {
        if (enableElement == null) {
            enableElement = elem;
        } else {
            enableElement = enableElement + ";" + elem;
        }
    }

    public final void setDisablePrefix(final String prefix) {
        disablePrefix = prefix;
    }

    // WebFormElement methods.
    public final HtmlNode getHtmlNode() {

        // The field name serves as both the input name and its id.
        HtmlButtonNode htmlNode = new HtmlButtonNode(3, getFieldName(), value, description);
        htmlNode.setId(getFieldName());
        setEventAsAttributes(htmlNode);
        if (checked)
            htmlNode.setChecked(true);

        if (disabled)
            htmlNode.setAttribute("disabled", true);

        if (title != null)
            htmlNode.setAttribute("title", title);

        if (disableElement != null || enableElement != null) {
            // Each list is quoted for the script call, and an absent list is passed as null.
            setEventHandler("onClick", "disEnableElement", new String[]{
                    "this",
                    disableElement != null ? "'" + disableElement + "'" : null,
                    enableElement != null ? "'" + enableElement + "'" : null,
                    disablePrefix != null ? "'" + disablePrefix + "'" : null}, true);
        }

        // Applies the disEnableElement handler registered above, which the earlier call ran too
        // soon to include.
        setEventAsAttributes(htmlNode);

        // The style goes on the wrapper: NOBR when noBreak is set, otherwise a span. The bare
        // input is returned only when neither is set.
        if (noBreak) {
            HtmlNode nbrNode = new HtmlNode("NOBR");
            if (style != null)
                nbrNode.setAttribute("style", style);
            nbrNode.appendChild(htmlNode);
            return nbrNode;
        } else {
            if (style != null) {
                HtmlNode spanNode = new HtmlNode("span");
                spanNode.appendChild(htmlNode);
                spanNode.setAttribute("style", style);
                return spanNode;
            } else
                return htmlNode;
        }
    }

    public final boolean isChecked() {
        return checked;
    }

}
