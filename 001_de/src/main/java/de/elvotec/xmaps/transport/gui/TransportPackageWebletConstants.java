package de.elvotec.xmaps.transport.gui;

/**
 * Constants of the transport package dialogs.
 */
public interface TransportPackageWebletConstants {

    /** The filter fields of a filtered content transport item, in dialog order. */
    String[] CONTENT_FILTER_LIST = { "contentFilterName", "contentFilterType", "contentFilterStatus",
            "contentFilterDescription", "contentFilterGroup", "contentFilterValidateFrom", "contentFilterValidateTo",
            "contentFilterCreateFrom", "contentFilterCreateTo" };

    /** Session key under which the dialog data of the transport package dialog is kept while a sub dialog runs. */
    String SESSION_PARAM_BACKUP = "rde.trpackage.sessionParamBackup";
}
