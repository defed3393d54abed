/*
 * Hands the XLetFactory to a new JavaMethodActionHelper on each fetch and returns that helper as
 * the store entry.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;

@RevisionInfo(
    revision = "$Revision: 65568 $", 
    name = "$Name: 16.0.0.687_201612052302 $")
public class JavaMethodActionHelperFetcher implements DBStoreEntryFetcher {

	/**
	 * Passed on unchanged to every helper that fetch builds.
	 */
	private final XLetFactory xletFactory;

	public JavaMethodActionHelperFetcher(XLetFactory xletFactory) {
		this.xletFactory = xletFactory;
	}

	@Override
	public DBStoreEntry fetch() {
		return new JavaMethodActionHelper(xletFactory);
	}

}
