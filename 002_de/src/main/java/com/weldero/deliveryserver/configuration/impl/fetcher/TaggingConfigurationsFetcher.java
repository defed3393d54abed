/*
 * Builds a two-level map of tagging configurations: for every project under the projects registry
 * subtree, each child of that project's taggings subtree is initialised as a
 * TaggingConfigurationImpl bound to the project id. The outer map is keyed by project id and
 * wrapped in a TaggingConfigurations entry.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurations;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TaggingConfigurationsFetcher implements DBStoreEntryFetcher {

  private final RegistryService registryService;

  public TaggingConfigurationsFetcher(RegistryService registryService) {
    this.registryService = registryService;
  }

  @Override
  public DBStoreEntry fetch() {
    Map<String, Map<String, TaggingConfiguration>> resultMap = new HashMap<String, Map<String, TaggingConfiguration>>();
    ParameterHandler handler = registryService.getParameterHandler("reddot.xmaps.projects");
    for (String projectId : handler.getChildren("")) {
      Map<String, TaggingConfiguration> map = new HashMap<String, TaggingConfiguration>();
      // The inner map goes into the result before it is filled, so a project without taggings
      // still appears with an empty map.
      resultMap.put(projectId, map);
      ParameterHandler taggingHandler =
          SubTreeParameterHandler.newInstance(handler, new StringBuilder().append(projectId).append(".").append("taggings").toString());
      for (String child : taggingHandler.getChildren("")) {
        TaggingConfigurationImpl configuration = new TaggingConfigurationImpl(projectId);
        configuration.init(SubTreeParameterHandler.newInstance(taggingHandler, child));
        // Keyed by the configuration's own getName(), not by the child node name; two children
        // with the same configured name leave only the later one.
        map.put(configuration.getName(), configuration);
      }
    }
    return new TaggingConfigurations(resultMap);
  }
}
