package com.weldero.deliveryserver.searchservice.api;

import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.searchservice.api.exception.SearchServerException;

import java.util.Iterator;

/**
 * The factory of a search engine (extension point SEARCHSERVICE): starts one search server per
 * configuration alias.
 *
 * @param <C> the configuration type
 */
public interface SearchServiceFactory<C extends SearchServerConfiguration> extends ExtensionPointFactory<SearchServer, C> {

    /**
     * @return the server started for the alias, or null
     */
    SearchServer getService(String configurationAlias);

    /**
     * @return the aliases of the started servers
     */
    Iterator<String> getServiceAliases();

    /**
     * Starts (or restarts) the server of the alias.
     *
     * @throws SearchServerException if the server can not be started
     */
    void startService(String configurationAlias, C configuration) throws SearchServerException;

    /**
     * Stops and removes the server of the alias.
     *
     * @throws SearchServerException if the server can not be stopped
     */
    void deleteService(String configurationAlias) throws SearchServerException;
}
