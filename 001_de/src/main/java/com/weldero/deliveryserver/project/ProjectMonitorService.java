/*
 * Discoverable service contract with one check that takes a project name and answers yes or no
 * about that project's database.
 */
package com.weldero.deliveryserver.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.Service;

@PublicElement
@RevisionInfo(revision="$Revision: 65609 $", name="$Name: 16.0.0.687_201612052302 $")
public interface ProjectMonitorService extends Service {

    boolean isProjectDbOpen(String project);
}
