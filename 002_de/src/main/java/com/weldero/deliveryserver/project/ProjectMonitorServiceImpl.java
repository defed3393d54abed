/*
 * Tracks which project databases are open from the DATABASE actions in cluster notifications. On
 * OPEN it registers a ProjectMonitor MBean for the project, and on CLOSEDB it unregisters it. The
 * same set answers whether a project's main or archive database is open. config must come before
 * start: it obtains the MBean server and the cluster service and creates the set. stop unregisters
 * the listener and removes every MBean that matches the projectMonitor name pattern.
 */
package com.weldero.deliveryserver.project;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.DatabaseAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceMBeanServer;

import java.util.HashSet;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

@RevisionInfo(revision = "$Revision: 65609 $", name = "")
public class ProjectMonitorServiceImpl extends DefaultService implements MessageListener, ProjectMonitorService
{
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DATABASE);

  private ServiceMBeanServer serviceMBeanServer;

  private ClusterCommunicationService clusterCommunicationService;

  /**
   * Holds the DBIdent of every project database seen opened and not yet closed. The lookups in
   * isProjectDbOpen and isProjectArchiveDbOpen match only if the DBIdent built there equals the
   * one built from the alias in handleNotification.
   */
  private Set<DBIdent> openedDatabases;

  @Override
  public void config(ServiceConfigContext context)
  {
    super.config(context);
    this.serviceMBeanServer = context.getService(ServiceMBeanServer.class);
    this.clusterCommunicationService = context.getService(DSClusterCommunicationService.class);
    openedDatabases = new HashSet<>();
  }

  @Override
  public void start()
  {
    super.start();
    clusterCommunicationService.registerMessageListener(this);
  }

  @Override
  public void stop()
  {
    clusterCommunicationService.unregisterMessageListener(this);
    try
    {
      // The pattern name=* matches monitors of every project, including ones registered before a
      // restart of this service. The null second argument applies no extra query filter.
      for (ObjectName on : serviceMBeanServer.getMbeanServer().queryNames(new ObjectName("com.weldero.deliveryserver.service:type=projectMonitor,name=*"), null))
      {
        serviceMBeanServer.getMbeanServer().unregisterMBean(on);
      }
    }
    catch (MalformedObjectNameException ex)
    {
      // Each caught exception is logged and then falls through to super.stop, so the service is
      // stopped either way.
      logger.critical("", ex);
    }
    catch (InstanceNotFoundException ex)
    {
      logger.critical("", ex);
    }
    catch (MBeanRegistrationException ex)
    {
      logger.critical("", ex);
    }
    super.stop();
  }

  public NotificationResult handleNotification(Notification notification)
  {
    // The result is always the ignore result; the notification only updates this service's state.
    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
    switch (notification.getType())
    {
      case NOTIFICATION:
      {
        ActionNotification actionNotification = (ActionNotification) notification;
        for (Action action : actionNotification)
        {
          switch (action.getActionType())
          {

            case DATABASE:
            {
              DatabaseAction databaseAction = (DatabaseAction) action;
              String dbAlias = databaseAction.getDbAlias();
              DBIdent dBIdent = DBIdent.fromAlias(dbAlias);
              // Databases that are not project databases are ignored entirely.
              if (dBIdent.isProjectDb())
              {
                switch (databaseAction.getDatabaseActionType())
                {
                  case CLOSEDB:
                  {
                    // The registered instance is not kept. A fresh ProjectMonitor with the same
                    // project id is passed to unregisterService.
                    ProjectMonitor monitor = new ProjectMonitor(dBIdent.getProjectId());
                    serviceMBeanServer.unregisterService(monitor);
                    openedDatabases.remove(dBIdent);
                    break;
                  }
                  case OPEN:
                  {
                    ProjectMonitor monitor = new ProjectMonitor(dBIdent.getProjectId());
                    serviceMBeanServer.registerService(monitor);
                    // Because this is a set, a repeated OPEN for the same database adds no second
                    // entry, and one CLOSEDB removes it.
                    openedDatabases.add(dBIdent);
                    break;
                  }
                  default:
                    break;
                }
              }
              break;
            }
            default:
              break;
          }
        }
        break;
      }
      default:
        break;
    }

    return result;
  }

  @Override
  public boolean isProjectDbOpen(String projectName)
  {
    // A null name returns false without a lookup.
    boolean isOpen = false;
    if (projectName != null)
    {
      isOpen = openedDatabases.contains(DBIdent.getProject(projectName));
    }
    return isOpen;
  }
  
  public boolean isProjectArchiveDbOpen(String projectName)
  {
    boolean isOpen = false;
    if (projectName != null)
    {
      isOpen = openedDatabases.contains(DBIdent.getArchive(projectName));
    }
    return isOpen;
  }

  @Override
  public Priority getPriority()
  {
    return MessageListener.Priority.PROJECTMONITORSERVICE;
  }
}
