/*
 * Assembles the task-queue configuration handler. The handler implementation is created by class
 * name, then receives one TaskQueueConfiguration per active search-engine connector in the
 * registry, followed, when the SEIT license module is present, by the configurations held in the
 * IndexingConnectors store entry. init with the task-queue service runs last, after all
 * configurations are added. The IndexingConnectors entry is read from the data store, so it must
 * be obtainable there when this fetcher runs under that license.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueConfigurationHandler;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueService;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.searchengine.SearchEngineConfigurationUtils;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectors;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TaskQueueConfigurationHandlerFetcher implements DBStoreEntryFetcher {

  private final RegistryService registryService;
  private final TaskQueueService taskQueueService;
  private final ServerLicenses serverLicenses;
  /**
   * Consulted only for the IndexingConnectors entry, and only under the SEIT license module.
   */
  private final DBDataStore dataStore;

  public TaskQueueConfigurationHandlerFetcher(RegistryService registryService, TaskQueueService taskQueueService,
      ServerLicenses serverLicenses, DBDataStore dataStore) {
    this.registryService = registryService;
    this.taskQueueService = taskQueueService;
    this.serverLicenses = serverLicenses;
    this.dataStore = dataStore;
  }

  @Override
  public DBStoreEntry fetch() {
    // The implementation is loaded by class name through ReflectionHelper and cast to the handler
    // interface.
    TaskQueueConfigurationHandler handler = (TaskQueueConfigurationHandler) ReflectionHelper.newInstance("DBDataStoreImpl.buildTaskQueueConfiguration",
        "com.weldero.deliveryserver.taskqueue.impl.TaskQueueConfigurationHandlerImpl");
    ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.generic.search_engine");
    for (String child : parameterHandler.getChildren("")) {
      // Connectors that are not active get no queue configuration.
      if (SearchEngineConfigurationUtils.isConnectorActive(child)) {
        TaskQueueConfiguration taskQueueConfiguration = new TaskQueueConfiguration();
        taskQueueConfiguration.setServers(parameterHandler.getParameterValues(child + "." + "servers"));
        // The queue type comes from the connector's gen_quelle value: three values map to APIOT7
        // and three others each to their own type; comparison is exact and case-sensitive, and any
        // other or missing value falls back to API.
        if ("OTCSSE".equals(parameterHandler.getParameter(child + ".gen_quelle")) ||
            "OT7".equals(parameterHandler.getParameter(child + ".gen_quelle")) ||
            "OT7HTTP".equals(parameterHandler.getParameter(child + ".gen_quelle"))) {
          taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.APIOT7);
        } else if ("apache-solr".equals(parameterHandler.getParameter(child + ".gen_quelle"))) {
          taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.SOLR);
        } else if ("otsn".equals(parameterHandler.getParameter(child + ".gen_quelle"))) {
          taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.OTSN);
        } else if ("OT-InfoFusion".equals(parameterHandler.getParameter(child + ".gen_quelle"))) {
          taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.INFOFUSION);
        } else {
          taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.API);
        }
        String projects = parameterHandler.getParameter(child + ".projects");
        taskQueueConfiguration.setConnectorName(child);
        List<String> genericProjects = taskQueueService.getGenericProjects();
        // A projects list is split on commas and semicolons, and only names that are also generic
        // projects are kept; "a;b,c" with generic projects [a, c] gives [a, c]. Without a list the
        // connector covers all generic projects.
        if (!BasicStringTool.isEmptyString(projects)) {
          List<String> list = new ArrayList<String>();
          StringTokenizer stringTokenizer = new StringTokenizer(projects, ",;");
          while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            if (genericProjects.contains(token)) {
              list.add(token);
            }
          }
          taskQueueConfiguration.setProjects(list);
        } else {
          taskQueueConfiguration.setProjects(genericProjects);
        }
        handler.addTaskQueueConfiguration(taskQueueConfiguration);
      }
    }
    // The indexing connectors' configurations are appended after those from the registry.
    if (serverLicenses.hasLicenseModule("SEIT")) {
      IndexingConnectors connectors = dataStore.get(IndexingConnectors.class);
      for (TaskQueueConfiguration configuration : connectors.getTaskQueueConfiguration()) {
        handler.addTaskQueueConfiguration(configuration);
      }
    }
    handler.init(taskQueueService);
    return handler;
  }
}
