/*
 * Collects ProcessEvents from any thread and delivers them on the worker's own thread to one
 * ProcessEventListener. Producers call addProcessEvent, which appends to a queue under
 * eventQueueMonitor and then wakes the worker through the WorkerService. process takes all queued
 * events under the lock and dispatches them outside it, so a slow listener does not block
 * producers. The queue comes from init and the worker service from config, and both must happen
 * before any event is added.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.liveserver.worker.WorkerService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Worker that queues ProcessEvents and dispatches them to the single registered
 * ProcessEventListener.
 */
@RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProcessEventDispatcher extends DefaultWorker
{

  /**
   * Used for trace output of each dispatched event and for fatal logging of listener failures.
   */
  private static Logger  asynchronous_processingLogger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);
  /**
   * Token class used for synchronisation locking on the event queue.
   */
  @RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class EventQueueMonitor
  {
    /* token class */
  }


  /**
   * Guards only eventQueue; firstListener is read and written without this lock.
   */
  private final EventQueueMonitor eventQueueMonitor = new EventQueueMonitor();
  private List<ProcessEvent>      eventQueue;
  /**
   * Holds at most one listener; adding another replaces it.
   */
  private ProcessEventListener    firstListener;
  /**
   * Set in config and used by addProcessEvent to wake this worker.
   */
  private WorkerService           workerService;

 

  @Override
  public void init(ServiceInitContext initcontext)
  {
    super.init(initcontext);
    eventQueue = new LinkedList<ProcessEvent>();
    // Resetting here means a re-initialised dispatcher starts with no listener and an empty queue.
    firstListener = null;
  }

  @Override
  public void config(ServiceConfigContext context)
  {
    super.config(context);
    workerService = context.getService(WorkerService.class);
  }

  public Logger getLogger()
  {
    return asynchronous_processingLogger;
  }

  public long getSleepingTime()
  {
    // With the largest possible sleep, no timed wake-up is ever due, so the awake call in
    // addProcessEvent is what starts each round of dispatching.
    return Long.MAX_VALUE;
  }

  public String getThreadName()
  {
    return "ProcessEventDispatcher";
  }

  public void process(WorkerProcessContext context)
  {
    List<ProcessEvent> events = new ArrayList<ProcessEvent>();

    // Copying and clearing under the lock hands over a batch. Events added during dispatch go into
    // the now-empty queue and wait for a later call of process.
    synchronized (eventQueueMonitor) { // swap out event queue
      if (!eventQueue.isEmpty()) {
        events.addAll(eventQueue);
        eventQueue.clear();
      }
    }
    for (ProcessEvent event: events) {
      if (event != null) {
        try {
          // Marks the round as having done work once any non-null event is dispatched.
          context.setProcessed(true);
          broadcastProcessEvent(event);
        }
        catch (Throwable everything) {
          // Recover from any failure so the remaining events still get dispatched;
          // the failed event is lost.
          asynchronous_processingLogger.fatal("Unexpected Throwable caught, attempting to continue processing", everything, new Object[0]);

        }
      }
    }
  }

  /**
   * adds a ProcessEventListener that is notified of particular changes, such as a
   * IAsynchronousProcess being added to the eventQueue or an IAsynchronousProcess being
   * processed. There is only ONE listener allowed
   * 
   * @param listener the ProcessEventListener
   * @return true if listener was assigned successfully else false
   */
  public boolean addEventListener(ProcessEventListener listener)
  {
    boolean ret = false;
    // Replaces any existing listener without notice; a null listener leaves the current one in
    // place and returns false.
    asynchronous_processingLogger.trace("Adding ProcessEventListener:{}", new Object[]{listener});
    if (listener != null) {
      firstListener = listener;
      ret = true;
    }
    return ret;
  }
  
  public ProcessEventListener getFirstListener(){
    return firstListener;
  }

  public void addProcessEvent(ProcessEvent evt)
  {
    // Null events are dropped before locking, so no wake-up happens for them.
    if (evt == null) {
      return;
    }

    synchronized (eventQueueMonitor) {
      eventQueue.add(evt);
    }

    // Called after the lock is released, so the worker is woken without this thread holding the
    // queue monitor.
    workerService.awake(this);
  }

  public void removeEventListener(ProcessEventListener processEventListener)
  {
    // Compares by identity, so only the listener instance currently held is removed.
    if (processEventListener == firstListener) {
      firstListener = null;
    }
  }

  private void broadcastProcessEvent(ProcessEvent evt)
  {
    asynchronous_processingLogger.trace("Handling process event {}", new Object[]{evt});

    // Each type calls one listener method, except QUEUE_RESTARTED_EVENT, which calls
    // queueRestarted and then forceProcess. Types that match no case, such as the default of -1,
    // are not dispatched.
    switch (evt.getEventType()) {
      case ProcessEvent.PROCESS_ADDED_EVENT:
        firstListener.processAddedToQueue(evt);
        break;
      case ProcessEvent.PROCESS_STARTED_EVENT:
        firstListener.processStarted(evt);
        break;
      case ProcessEvent.PROCESS_COMPLETED_EVENT:
        firstListener.processCompleted(evt);
        break;
      case ProcessEvent.QUEUE_CREATED_EVENT:
        firstListener.queueCreated(evt);
        break;
      case ProcessEvent.QUEUE_DESTROYED_EVENT:
        firstListener.queueDestroyed(evt);
        break;
      case ProcessEvent.QUEUE_PAUSED_EVENT:
        firstListener.queuePaused(evt);
        break;
      case ProcessEvent.QUEUE_RESTARTED_EVENT:
        firstListener.queueRestarted(evt);
        firstListener.forceProcess(evt);
        break;
      case ProcessEvent.FORCE_PROCESS_EVENT:
        firstListener.forceProcess(evt);
        break;
      case ProcessEvent.FORCE_ALL_PROCESSES_EVENT:
        firstListener.forceAllProcesses(evt);
        break;
    }
  }

}
