package com.weldero.deliveryserver.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceMBean;

/**
 * The MBean view of a project's page counts. Each getter may hit the database when the cached
 * values are older than a minute.
 */
@RevisionInfo(revision="$Revision: 65570 $", name="$Name: 16.0.0.687_201612052302 $")
public interface ProjectMonitorMBean extends ServiceMBean {

    /**
     * return number of final pages for this project
     * @return number of final pages for this project
     */
    @PublicElement
    public int getFinalPageCount();

    /**
     * return number of draft pages for this project
     * @return number of draft pages for this project
     */
    @PublicElement
    public int getDraftPageCount();

}
