/*
 * Wraps the swapping settings of the path-property registry subtree in a SwapPathBeans store
 * entry; building the map itself is left to ProjectPropertyUtils.buildSwapPathDataMap.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.project.SwapPathBeans;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SwapPathBeansFetcher implements DBStoreEntryFetcher {
  private final RegistryService registryService;

  public SwapPathBeansFetcher(RegistryService registryService) {
    this.registryService = registryService;
  }

  @Override
  public DBStoreEntry fetch() {

    // The handler is requested anew on each fetch rather than kept in the fetcher.
    ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.configuration.pathproperty.swapping");
    return new SwapPathBeans(ProjectPropertyUtils.buildSwapPathDataMap(parameterHandler));
  }
}
