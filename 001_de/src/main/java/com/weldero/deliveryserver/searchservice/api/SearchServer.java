package com.weldero.deliveryserver.searchservice.api;

import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;
import com.weldero.deliveryserver.searchservice.api.query.Query;

import java.util.Map;

/**
 * A running search server, started by a {@link SearchServiceFactory} for one configuration.
 */
public interface SearchServer {

    /**
     * @return the configuration alias the server was started with
     */
    String getName();

    /**
     * @return the product name of the search engine
     */
    String getProductname();

    /**
     * @return the state, e.g. "RUNNING"
     */
    String getStatus();

    /**
     * The configuration bean this server was started with. It carries the active and indexing
     * flags that callers check before using the server.
     */
    SearchServerConfiguration getConfiguration();

    /**
     * @return the collections of the server, by name
     */
    Map<String, Collection> getCollections();

    /**
     * @param commandClass a command interface
     * @return true if the server provides the command
     */
    boolean supportsCommand(Class<?> commandClass);

    /**
     * @param commandClass a command interface
     * @return a new command of that interface
     * @throws CommandException if the server does not provide the command
     */
    <T> T getCommand(Class<T> commandClass) throws CommandException;

    /**
     * @return a new query on the collections of the server
     */
    Query createQuery();
}
