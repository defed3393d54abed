package de.elvotec.common.util.i18n.webcomponent;

/**
 * The texts of the dialogs of a web component (descriptions of the component, its modules,
 * parameters and actions).
 */
public class WCDialogResourceBundle extends AbstractWCResourceBundle {
}
