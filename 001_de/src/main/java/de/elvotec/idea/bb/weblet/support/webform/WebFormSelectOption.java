package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.util.Requestor;

/**
 * Einstellung innerhalb einer {@link WebFormSelect} Liste.
 *
 * @revision $Revision: 1.9 $
 * @revision $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebFormSelectOption extends WebFormElement {

    private static final long serialVersionUID = 2816876806707003369L;
    private boolean selected;
    private String value;
    private String display;
    private String tooltip = null;
    private String style;

    /**
     * Der Konstruktor.
     *
     * @param aValue Wert der {@link WebFormSelectOption}
     * @param aDisplay Anzeige der {@link WebFormSelectOption}
     * @param aTooltip Der Tooltip f√ºr diesen Eintrag
     * @param isSelected mit <CODE>true</CODE> wird die {@link WebFormSelectOption} als ausgewï¿½hlt gesetzt.
     */
    public WebFormSelectOption(String aValue, String aDisplay, String aTooltip, boolean isSelected) {
        super();
        selected = isSelected;
        value = aValue;
        display = aDisplay;
        this.tooltip = aTooltip;
        this.style = null;
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSelectOption(Requestor aSession, String aValue, String aDisplay, String aTooltip, boolean isSelected) {
        this(aValue, aDisplay, aTooltip, isSelected);
        setRequestor(aSession);
    }

    /**
     * This method adds a style attribute to an entry. This option exists for example to set a specific font size or
     * font weight for this option.
     *
     * @param aStyle A string which has the value how it would appear in the style attribute.
     */
    public void setStyle(String aStyle) {
        this.style = aStyle;
    }

    /**
     * Liefert die Anzeige der {@link WebFormSelectOption}.
     *
     * @return Anzeige
     */
    public final String getDisplay() {
        return display;
    }

    /**
     * Liefert den Wert der {@link WebFormSelectOption}.
     *
     * @return Wert
     */
    @Override
    public final String getValue() {
        return value;
    }

    /**
     * Liefert den HtmlNode fï¿½r die {@link WebFormSelectOption}.
     *
     * @return HtmlNode
     */
    @Override
    public final HtmlNode getHtmlNode() {
        HtmlNode option = new HtmlNode("OPTION");
        // The display text is appended as given. A null display or value is passed straight to
        // HtmlNode, so what happens then depends on that class.
        option.append(display);
        option.setAttribute("value", value);
        if (tooltip != null) {
            option.setAttribute("title", tooltip);
        }
        if (selected) {
            // Only the bare selected attribute is set; a false flag leaves the attribute out
            // entirely.
            option.setAttribute("selected");
        }

        if (style != null) {
            option.setAttribute("style", style);
        }
        return option;
    }

    /**
     * Gets the tooltip.
     *
     * @return tooltip
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Setter method for tooltip.
     *
     * @param tooltip to set
     */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Gets the selected.
     *
     * @return selected
     */
    public boolean isSelected() {
        return selected;
    }

}
