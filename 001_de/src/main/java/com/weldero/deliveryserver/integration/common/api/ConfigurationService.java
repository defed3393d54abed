package com.weldero.deliveryserver.integration.common.api;

/**
 * Loads and stores configuration beans by id.
 *
 * @param <T> the configuration type
 */
public interface ConfigurationService<T extends Configuration> {

    /**
     * @return the stored configuration, or a new one if none is stored
     */
    T loadConfiguration(Class<T> configurationClass, String configurationId);

    /**
     * The configuration is stored under the id, and a later loadConfiguration with that id returns
     * it.
     */
    void storeConfiguration(T configuration, String configurationId);

    void deleteConfiguration(String configurationId);
}
