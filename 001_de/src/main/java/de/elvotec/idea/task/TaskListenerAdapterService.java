/*
 * Creates one TaskListenerAdapter during configuration, registers it with the cluster
 * communication service on start and unregisters it on stop. config must run before start, because
 * config fetches the service and creates the adapter, and start uses both without a null check.
 */
package de.elvotec.idea.task;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

/**
 * Registers the {@link TaskListenerAdapter} at the cluster communication service.
 */
@RevisionInfo(revision = "$Revision: 68924 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TaskListenerAdapterService extends DefaultService {

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TASK);

  /**
   * Guards init so that repeated config calls keep the first adapter instance.
   */
  private boolean initialized = false;
  private TaskListenerAdapter taskListenerAdapter;
  private ClusterCommunicationService dSClusterCommunicationService;

  /**
   * Initializes the service
   * @param aContext
   */
  @Override
  public void config(final ServiceConfigContext aContext) {
    super.config(aContext);
    // Replaced on every config call, even after the adapter already exists.
    dSClusterCommunicationService = (ClusterCommunicationService) aContext.getService(DSClusterCommunicationService.class);
    if (!initialized) {
      init(aContext);
      initialized = true;
    }
  }

  private void init(final ServiceConfigContext aContext) {
    // The try-with-resources block times the adapter creation with the task logger.
    try(TimerLogger.TimerBlock tb = TimerLogger.enterTrace(logger, "TaskListenerAdapterService.init", "")) {
      this.taskListenerAdapter = new TaskListenerAdapter();
    }
  }

  @Override
  public void start() {
    super.start();
    // register own message listener
    dSClusterCommunicationService.registerMessageListener(taskListenerAdapter);
  }

  @Override
  public void stop() {
    super.stop();
    // unregister own message listener
    if (dSClusterCommunicationService != null) {
      dSClusterCommunicationService.unregisterMessageListener(taskListenerAdapter);
    }
  }

}
