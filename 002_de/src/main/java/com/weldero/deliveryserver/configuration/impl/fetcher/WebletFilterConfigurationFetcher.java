/*
 * Supplies the weblet filter configuration entry: each fetch asks the hot-deploy factory for all
 * current WEBLETFILTER instances and wraps them in a new WebletFilterConfiguration, so the result
 * reflects what is deployed at call time.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;

import de.elvotec.api.web.weblet.WebletFilterConfiguration;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Fetcher for the weblet filter configuration entry
 *
 */
@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletFilterConfigurationFetcher implements DBStoreEntryFetcher {
    private final XLetFactory xletFactory;

    public WebletFilterConfigurationFetcher(XLetFactory xletFactory) {
        this.xletFactory = xletFactory;
    }

    @Override
    public DBStoreEntry fetch() {
        return new WebletFilterConfiguration(this.xletFactory.getInstances(HotDeployConstants.ObjectType.WEBLETFILTER));
    }
}
