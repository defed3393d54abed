/*
 * Stand-in for the configuration bean of the Apache Solr search server connector (an outside
 * extension of the delivery server): the settings SearchServerServiceImpl reads from the
 * connector's registry entry (reddot.idea.generic.search_engine.<connector>).
 */
package com.weldero.deliveryserver.searchservice.standin;

import com.weldero.deliveryserver.searchservice.api.SearchServerConfiguration;

/**
 * The settings of a search server of the stand-in.
 */
public class StandInSearchServerConfiguration implements SearchServerConfiguration {

    private static final long serialVersionUID = 1L;

    private boolean activeStatus;

    private boolean indexingAllowed;

    @Override
    public boolean getActiveStatus() {
        return activeStatus;
    }

    public void setActiveStatus(boolean activeStatus) {
        this.activeStatus = activeStatus;
    }

    @Override
    public boolean getIndexingAllowed() {
        return indexingAllowed;
    }

    @Override
    public void setIndexingAllowed(boolean indexingAllowed) {
        this.indexingAllowed = indexingAllowed;
    }
}
