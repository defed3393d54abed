/*
 * Loads the indexing connector attribute tree from the master database and wraps it in an
 * IndexingConnectors entry.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectors;

@RevisionInfo(
    revision = "$Revision: 65570 $", 
    name = "$Name: 16.0.0.687_201612052302 $")
public class IndexingConnectorsFetcher implements DBStoreEntryFetcher {

	public DBStoreEntry fetch() {
		Attribute rootAttr = UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER, "se-indexing-connector-RDEMASTER");
				
		// When readAttributeTree returns null, a new attribute named se-indexing-connector is
		// created, so IndexingConnectors is given that attribute instead of the null result.
		if (rootAttr == null)
			rootAttr = BAO.Attribute().newAttribute("se-indexing-connector");
		return new IndexingConnectors(rootAttr);
	}

}
