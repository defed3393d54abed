package com.weldero.deliveryserver.integration.common.api;

import com.weldero.deliveryserver.integration.common.ui.UiConfigurationController;

/**
 * A factory that an extension JAR names in its manifest; it starts the services of one extension
 * point.
 *
 * @param <S> the service type
 * @param <C> the configuration type
 */
public interface ExtensionPointFactory<S, C> {

    /**
     * @return the identifier of the factory within its extension point
     */
    String getID();

    /**
     * Called once after the factory was created.
     *
     * @param serviceDiscovery access to the services of the server
     */
    void init(ServiceDiscovery serviceDiscovery);

    /**
     * Called when the server stops.
     */
    void destroy();

    /**
     * @return the licence modules the factory needs, or null for none
     */
    String[] getRequiredLicenseModules();

    /**
     * @return the class of the configuration bean
     */
    Class<C> getUiConfigurationClass();

    /**
     * @return the controller that describes the dialog of the configuration, or null
     */
    UiConfigurationController getUiConfigurationController();
}
