/*
 * Loads every URL mapping through the controller from ControllerFactory and copies them one by one
 * into a new UrlMappingStoreEntry, which is returned.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.urlmapping.UrlMappingController;
import de.elvotec.db.access.controller.urlmapping.UrlMappingStoreEntry;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;

import java.util.List;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UrlMappingStoreEntryFetcher implements DBStoreEntryFetcher {

  @Override
  public DBStoreEntry fetch() {
    UrlMappingStoreEntry urlMappingStoreEntry = new UrlMappingStoreEntry();
    UrlMappingController controller = ControllerFactory.getUrlMappingController();
    // Mappings are added in the order listAll returns them; an empty list gives an empty entry.
    List<UrlMapping> listAll = controller.listAll();
    for (UrlMapping entry : listAll) {
      urlMappingStoreEntry.add(entry);
    }
    return urlMappingStoreEntry;
  }
}
