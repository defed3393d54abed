/*
 * Contract for objects that build one DBStoreEntry on demand through a single no-argument fetch
 * call.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
    revision = "$Revision: 65568 $", 
    name = "$Name: 16.0.0.687_201612052302 $")
public interface DBStoreEntryFetcher {
	DBStoreEntry fetch();
}
