package de.elvotec.xmaps.transport.gui;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormToolbar;
import de.elvotec.idea.message.Message;

import java.io.Serializable;
import java.util.Map;

/**
 * Base class of the dialog helpers of the transport items: it gives the transport package wizard
 * the dialog definition of one kind of transport item and the hooks the wizard calls while that
 * dialog is shown. Each hook has a neutral default, so a subclass overrides only what its dialog
 * needs.
 */
public abstract class TransportItemDialogHelper implements Serializable {

    /**
     * Subclasses are serialized through this type, so their non-transient fields must be
     * serializable too.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the dialog definition of the transport item: one row per dialog element
     * {attribute name, action, element type, display mode, value, label key, text}.
     *
     * @return the dialog definition
     */
    public abstract String[][] getDialogDefinition();

    /**
     * Prepares the call of the dialog behind a parameter button of the transport item dialog.
     *
     * @return the dialog to call, or null if the button is not handled here
     */
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp,
            String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
        // The default handles no button, so no dialog is called.
        return null;
    }

    /**
     * Takes the result of the dialog called by a parameter button.
     *
     * @return the new value of the attribute, or null if the button is not handled here
     */
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp,
            String attrName, String oldAttrValue, Attribute transportItemAttr) {
        return null;
    }

    /**
     * Validates the dialog of the transport item before it is taken.
     *
     * @return a message for the user, or null if the dialog is valid
     */
    public Message validateDynamicDialog(WebletSession session, DSWebletRequest req, AttributeDialogHelper attrDiagHelper,
            String currentDialogName, InternalWeblet internalWebletHost) {
        return null;
    }

    /**
     * @return the separator between the entries of an options list
     */
    public String getOptionsListSeparator(WebletSession session, String attrName, AttributeDialogHelper dialogHelper) {
        // The default separator has a blank after the semicolon, e.g. "a; b".
        return "; ";
    }

    /**
     * @return the value to display for a field; by default the stored value
     */
    public String getLocalizedValue(WebletSession session, String value, String fullName, Attribute editEntry) {
        return value;
    }

    /**
     * @return the options {value, label} of a dynamic select box, or null if there are none
     */
    public String[][] getDynamicSelectBoxContent(WebletSession session, String attrName, AttributeDialogHelper dialogHelper) {
        // The default offers no dynamic options.
        return null;
    }

    /**
     * @return true if the given placeholder is used by an item of the given category
     */
    public boolean isPlaceHolderInUse(Attribute category, String placeholderName, String attrPath) {
        return false;
    }

    /**
     * @return the number of rows of a text area
     */
    public int getTextAreaRow(AttributeDialogHelper attrDiagHelper, WebletSession session, String fullName,
            String fieldAttr, String value) {
        // Three rows by default, whatever the length of the value.
        return 3;
    }

    /**
     * @return true if the dialog element is to be shown disabled
     */
    public boolean isElementDisabled(WebletSession session, Attribute currentItem, String fullName, String fieldAttr) {
        return false;
    }

    /**
     * @return the value of a radio group checked when nothing is stored, or null for none
     */
    public String getDefaultRadioCheckedValue(WebletSession session, AttributeDialogHelper dialogHelper, String fieldAttr) {
        return null;
    }

    /**
     * Builds the toolbar of the sub dialog of the transport item; by default with the given
     * button flags.
     */
    public void actionToolbar(AttributeDialogHelper subDiaHelper, WebletSession session, WebFormToolbar toolBar,
            boolean isInfo, int buttonFlags) {
        // The default passes the flags unchanged to the dialog helper. Override to add or drop
        // buttons.
        subDiaHelper.actionToolbar(session, toolBar, isInfo, buttonFlags);
    }

    /**
     * @return the value shown for the attribute in the overview; by default its plain value
     */
    public String getAttributeDisplayValue(Attribute attr, WebletSession session) {
        // A null attribute yields null instead of an exception.
        return attr == null ? null : attr.getValue();
    }
}
