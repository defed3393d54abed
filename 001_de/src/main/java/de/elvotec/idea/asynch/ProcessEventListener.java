package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;

import java.util.EventListener;

/**
 * VERY IMPORTANT: No synchronization or synchronized access is done on any of the
 * ProcessEvents or their sources, synchronization MUST be ensured by the implementation of
 * IAsynchronousProcess
 * 
 * @see de.elvotec.idea.apiutil.app.process.IAsynchronousProcess
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ProcessEventListener extends EventListener
{

  // methods for handling queue level events

  /**
   * notified on creation
   * 
   * @param processEvent
   *          the created Event
   */
  public void queueCreated(ProcessEvent processEvent);

  /**
   * notified on destroyal
   * 
   * @param processEvent
   *          the destroy Event
   */
  public void queueDestroyed(ProcessEvent processEvent);

  /**
   * notified on pause
   * 
   * @param processEvent
   *          the pause Event
   */
  public void queuePaused(ProcessEvent processEvent);

  /**
   * notified on (re)start
   * 
   * @param processEvent
   *          the restart Event
   */
  public void queueRestarted(ProcessEvent processEvent);

  // methods for handling process level events

  /**
   * Called when an IAsynchronousProcess gets added to the AsynchronousProcessQueue
   * 
   * @param event
   *          the PROCESS_ADDED_EVENT
   */
  public void processAddedToQueue(ProcessEvent event);

  /**
   * called when an IAsynchronousProcess has started processing
   * 
   * @param event
   *          the PROCESS_STARTED_EVENT
   */
  public void processStarted(ProcessEvent event);

  /**
   * called when an IAsynchronousProcess has been removed from the AsynchronousProcessQueue
   * and is no longer executed
   * 
   * @param event
   *          the PROCESS_COMPLETED_EVENT
   */
  public void processCompleted(ProcessEvent event);

  // other events

  /**
   * called to force re-serialization and processing for a particular
   * IAsynchronousProcess. May not make concrete parallel processing requests.
   * 
   * @param event
   *          the FORCE_PROCESS_EVENT
   */
  public void forceProcess(ProcessEvent event);

  /**
   * called to force re-serialization and processing for all processes on the currently
   * running Queue
   * 
   * @param event
   *          the FORCE_ALL_PROCESSES_EVENT
   */
  public void forceAllProcesses(ProcessEvent event);

}
