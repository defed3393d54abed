/*
 * Builds a Projects store entry from the registry: every direct child of the projects subtree
 * becomes one Project, initialised from its own subtree and keyed by the child name.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.Projects;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectsFetcher implements DBStoreEntryFetcher {

  private final RegistryService registryService;

  public ProjectsFetcher(RegistryService registryService) {
    this.registryService = registryService;
  }

  @Override
  public DBStoreEntry fetch() {
    // An empty projects subtree yields an empty Projects entry.
    Map<String, Project> projects = new HashMap<String, Project>();
    ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.xmaps.projects");
    for (String child : parameterHandler.getChildren("")) {
      Project project = new Project();
      // init gets a handler scoped to this child's subtree, so each project reads only its own
      // parameters.
      project.init(child, SubTreeParameterHandler.newInstance(parameterHandler, child));
      projects.put(child, project);
    }
    return new Projects(projects);
  }
}
