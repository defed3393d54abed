package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;

/**
 * A web module as a node of the web component tree of the dialogs; the tree shows its name.
 */
public class WebModuleTreeObject extends WebModuleData {

    /**
     * @param itemAttr the configuration attribute of the module
     */
    public WebModuleTreeObject(Attribute itemAttr) {
        super(itemAttr);
    }

    @Override
    public String toString() {
        // The tree shows toString(), so this is the label of the node.
        return getName();
    }
}
