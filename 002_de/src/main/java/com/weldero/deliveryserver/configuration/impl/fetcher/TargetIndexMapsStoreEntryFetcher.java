/*
 * Collects target indexes per project: for each child of the projects registry subtree it reads
 * that project's targets subtree and converts it with TargetFetcherUtils. The per-project maps,
 * keyed by project id, are wrapped in a TargetIndexMapsStoreEntry.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.dynament.TargetIndex;
import de.elvotec.xmaps.dynament.TargetIndexMapsStoreEntry;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetIndexMapsStoreEntryFetcher implements DBStoreEntryFetcher {

  private final RegistryService registryService;

  public TargetIndexMapsStoreEntryFetcher(RegistryService registryService) {
    this.registryService = registryService;
  }

  @Override
  public DBStoreEntry fetch() {
    Map<String, Map<String, TargetIndex>> tagetIndexs = new HashMap<String, Map<String, TargetIndex>>();
    ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.xmaps.projects");
    for (String child : parameterHandler.getChildren("")) {
      // Looked up by full dotted path from the registry rather than as a subtree of the parent
      // handler; for project p the path is the projects key followed by .p.targets.
      ParameterHandler targetHandler = registryService.getParameterHandler("reddot.xmaps.projects." + child + ".targets");
      Map<String, TargetIndex> targetIndexMap = TargetFetcherUtils.targetsFromAttribute(targetHandler);
      // Every project gets an entry, an empty map when it has no kept targets.
      tagetIndexs.put(child, targetIndexMap);
    }
    return new TargetIndexMapsStoreEntry(tagetIndexs);
  }
}
