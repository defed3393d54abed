package com.weldero.deliveryserver.dshelper.api;

import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * A helper handed out by {@link DSHelperProvider}. The helper interface is looked up by callers,
 * the implementation is the interface name with "Impl" appended.
 */
public interface DSHelper {

    /**
     * Called once by the DSHelperProvider service when the services are configured.
     *
     * @param context the service config context
     */
    default void config(ServiceConfigContext context) {
    }

    /**
     * Called when the configuration is read again.
     *
     * @param context the service configuration
     */
    default void reconfig(ServiceConfiguration context) {
    }
}
