package com.weldero.deliveryserver.searchservice.api;

import com.weldero.deliveryserver.integration.common.api.Configuration;

/**
 * The configuration bean of a search server.
 */
public interface SearchServerConfiguration extends Configuration {

    /**
     * @return true if the server is to run
     */
    boolean getActiveStatus();

    /**
     * @return true if this node may write to the index
     */
    boolean getIndexingAllowed();

    /**
     * Switches the indexing permission of this node. getIndexingAllowed reads it back.
     */
    void setIndexingAllowed(boolean indexingAllowed);
}
