package com.weldero.deliveryserver.integration.common.api;

/**
 * Gives extension point factories access to the services of the server.
 */
public interface ServiceDiscovery {

    /**
     * @param type the service class or interface
     * @return the running service of that type, or null
     */
    <T> T getService(Class<T> type);
}
