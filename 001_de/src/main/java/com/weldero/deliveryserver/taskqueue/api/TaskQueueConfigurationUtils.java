/*
 * Static helpers that return lists of names, one taken from the task queue configuration stored in
 * the registry and two filtered from the project properties. The connector list has one entry per
 * task queue configuration. The two project lists walk every project name and keep a project only
 * when one of its flags is false.
 */
package com.weldero.deliveryserver.taskqueue.api;

import com.weldero.deliveryserver.configuration.api.RegistryDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfigurationHandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(
    revision = "$Revision: 1.5 $",
    name = "$Name: 11.0.0.329_201201102318 $")
public class TaskQueueConfigurationUtils {

    /**
     * Returns a list of configured Connectors.
    * @return list of all configured Connectors by name
     */
    public static List<String> getConnectorsNameList() {
        List<String> result = new ArrayList<String>();

       // The cast depends on the registry entry under TASKQUEUE being a
       // TaskQueueConfigurationHandler.
       TaskQueueConfigurationHandler handler = (TaskQueueConfigurationHandler)
              RegistryUtils.getRegistryDataStore().get(RegistryDataStore.RegistryData.TASKQUEUE);
       // Names are added in configuration order, and a name shared by two configurations appears
       // twice.
       for (TaskQueueConfiguration taskQueueConfiguration : handler.getTaskQueueConfigurations()) {
             result.add(taskQueueConfiguration.getConnectorName());
       }
         return result;
    }
    
    /**
     * Gets a list with all projects for which indexing Connectors are allowed.
     *
     * @return a list with all projects for which indexing Connector are allowed.
     */
    public static List<String> getIndexingProjects() {
        List<String> result = new ArrayList<String>();
        
        // Each project is looked up by name, and it is kept only when isIndexingConnectorsDontuse
        // returns false.
        for (String name : ProjectPropertyUtils.getProjectNames()) {
            Project project = ProjectPropertyUtils.getProject(name);
            if (!project.isIndexingConnectorsDontuse()) {
                result.add(name);
            }
        }
        return result;
    }


    /**
     * Returns the names of projects whose isNoSearchEningIndex flag is false, in the order that
     * getProjectNames yields them.
     */
    public static List<String> getGenericProjects() {
        List<String> result = new ArrayList<String>();
        for (String name : ProjectPropertyUtils.getProjectNames()) {
            Project project = ProjectPropertyUtils.getProject(name);
            if (!project.isNoSearchEningIndex()) {
                result.add(name);
            }
        }
        return result;
    }
}
