package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.util.Requestor;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebFormSelectOptionGroup extends WebFormElement {

    /**
     * These options are kept only in this list, not as child elements, so they are rendered only
     * inside this group's OPTGROUP.
     */
    private List<WebFormSelectOption> options;
    private String label;

    /**
     * @param label is the text inserted into the option-group as description
     */
    public WebFormSelectOptionGroup(String label) {
        super();
        this.label = label ;
        options = new ArrayList<WebFormSelectOption>();
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSelectOptionGroup(Requestor aSession, String label) {
        this(label);
        setRequestor(aSession);
    }

    @Override
    public HtmlNode getHtmlNode() {
        HtmlNode optionGroup = new HtmlNode("OPTGROUP");
        // The label is always written, even when it is null.
        optionGroup.setAttribute("label", label);

        for (WebFormSelectOption option : options) {
            HtmlNode optionNode = option.getHtmlNode();
            optionGroup.appendChild(optionNode);
        }
        return optionGroup;
    }

    /**
     * @return the options of the group
     */
    public List<WebFormSelectOption> getOptions() {
        return options;
    }

    /**
     * @param key is the value of the option
     * @param display the text that is displayed in the option field
     * @param tooltip the tooltip of the option
     * @param selected whether the option is selected
     */
    public void addOption(String key, String display, String tooltip, boolean selected) {
        // The new option is not returned, so a style cannot be set on it later.
        options.add(new WebFormSelectOption(key, display, tooltip, selected));
    }

}
