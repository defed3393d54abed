/*
 * Builds a fresh AliasGroupMappingStoreEntry on every fetch and runs its init method before
 * returning it as a store entry.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.project.AliasGroupMappingStoreEntry;

@RevisionInfo(
    revision = "$Revision: 66725 $", 
    name = "$Name: 16.0.0.687_201612052302 $")
public class AliasGroupMappingStoreEntryFetcher implements DBStoreEntryFetcher {

	/**
	 * No instance is cached, so init runs once for each call and callers never share an entry.
	 */
	public DBStoreEntry fetch() {
		AliasGroupMappingStoreEntry result = new AliasGroupMappingStoreEntry();
		result.init();
		return result;
	}

}
