package com.weldero.deliveryserver.rest.impl;

import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * Holds the server configuration the REST controllers check their requirements against; set
 * when the services are configured.
 */
public final class RequirementChecker {

    /**
     * Volatile, so a configuration set on one thread is seen by readers on others.
     */
    private static volatile ServiceConfiguration configuration;

    private RequirementChecker() {
    }

    public static void config(ServiceConfigContext context) {
        configuration = context;
    }

    /**
     * @param key a configuration key
     * @param defaultValue returned when the key is not set or the services are not configured
     * @return the configured value
     */
    public static String getProperty(String key, String defaultValue) {
        // Read once into a local, so the null check and the lookup use the same reference.
        ServiceConfiguration current = configuration;
        return current == null ? defaultValue : current.getProperty(key, defaultValue);
    }
}
