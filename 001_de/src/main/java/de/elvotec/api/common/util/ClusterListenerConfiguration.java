package de.elvotec.api.common.util;

import com.weldero.deliveryserver.configuration.model.ListStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

/**
 * Touch point to register cluster listeners. 
 */
@RevisionInfo(revision="$Revision: 65570 $",name="$Name: 16.0.0.687_201612052302 $")
public class ClusterListenerConfiguration extends ListStoreEntry<CoaClusterListener> {

	/**
	 * Construct this config from a custom list of CoaClusterListener.
	 * @param data
	 */
	public ClusterListenerConfiguration(List<CoaClusterListener> data) {
		// Holds the listeners registered for cluster notifications.
		super(data);
	}
}
