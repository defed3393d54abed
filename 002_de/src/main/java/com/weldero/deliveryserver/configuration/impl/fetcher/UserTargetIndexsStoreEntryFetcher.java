/*
 * Reads the user targets registry subtree and converts it with TargetFetcherUtils into a
 * name-to-TargetIndex map, wrapped in a UserTargetIndexsStoreEntry.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.user.UserTargetIndexsStoreEntry;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserTargetIndexsStoreEntryFetcher implements DBStoreEntryFetcher {

  private final RegistryService registryService;

  public UserTargetIndexsStoreEntryFetcher(RegistryService registryService) {
    this.registryService = registryService;
  }


  @Override
  public DBStoreEntry fetch() {
    ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.configuration.user.targets");
    // Same conversion as for project targets: only targets with a positive DAO class id are kept,
    // and a null handler gives an empty map.
    Map<String, TargetIndex> targetsFromAttribute = TargetFetcherUtils.targetsFromAttribute(parameterHandler);
    return new UserTargetIndexsStoreEntry(targetsFromAttribute);
  }
}
