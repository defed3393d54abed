/*
 * Wraps all hot-deployed objects that the XLetFactory reports for the cluster listener object type
 * into one ClusterListenerConfiguration store entry.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;

import de.elvotec.api.common.util.ClusterListenerConfiguration;
import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
    revision = "$Revision: 65570 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ClusterListenerConfigurationFetcher implements DBStoreEntryFetcher {
	/**
	 * Queried only inside fetch and not in the constructor, so building the fetcher does not touch
	 * deployed instances.
	 */
	private final XLetFactory xletFactory;

	public ClusterListenerConfigurationFetcher(final XLetFactory xletFactory) {
		this.xletFactory = xletFactory;
	}

	@Override
	public DBStoreEntry fetch() {
		return new ClusterListenerConfiguration(
				xletFactory.getInstances(HotDeployConstants.ObjectType.COACLUSTERLISTENER));
	}

}
