package com.weldero.deliveryserver.integration.common.ui;

/**
 * Describes how the properties of a configuration bean are shown in the dialog.
 */
public interface UiConfigurationController {

    /**
     * @param name the property path, e.g. "server.port"
     * @return the description of the property, or null for the generic one
     */
    UiProperty getUiProperty(String name);
}
