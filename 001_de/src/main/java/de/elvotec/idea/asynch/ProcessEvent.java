package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;

import java.util.EventObject;

/**
 * This event object is used for communication of
 * {@link de.elvotec.idea.apiutil.app.process.IAsynchronousProcess} related events, informing listeners
 * about certain happenings that relate to a particular instance of IAsynchronousProcess.
 * 
 * @see IAsynchronousProcess
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProcessEvent extends EventObject
{

  // for serialization
  private static final long        serialVersionUID         = 4775597758179951107L;

  // constant values for THIS event types
  public static final int          PROCESS_ADDED_EVENT      = 0;
  /**
   * These values are indexes into typeDescriptions, so both must be kept in the same order.
   */
  public static final int          PROCESS_STARTED_EVENT    = 1;
  public static final int          PROCESS_COMPLETED_EVENT  = 2;
  public static final int          QUEUE_CREATED_EVENT      = 3;
  public static final int          QUEUE_DESTROYED_EVENT    = 4;
  public static final int          QUEUE_PAUSED_EVENT       = 5;
  public static final int          QUEUE_RESTARTED_EVENT    = 6;
  public static final int          FORCE_PROCESS_EVENT      = 7;
  public static final int          FORCE_ALL_PROCESSES_EVENT = 8;

  // string descriptions of the above event types
  public static final String[]     typeDescriptions         = { "PROCESS_ADDED_EVENT", "PROCESS_STARTED_EVENT",
      "PROCESS_COMPLETED_EVENT", "QUEUE_CREATED_EVENT", "QUEUE_DESTROYED_EVENT", "QUEUE_PAUSED_EVENT",
      "QUEUE_RESTARTED_EVENT", "FORCE_PROCESS_EVENT", "FORCE_ALL_PROCESSES_EVENT" };

  // private fields
  private int                      eventType                = -1;
  /**
   * This is null for queue-level and force events, because only the three process factories set
   * it.
   */
  private IAsynchronousProcess     process;

  /**
   * Contructor for events.
   * 
   * @param source
   *          the source of the event
   */
  private ProcessEvent(Object source)
  {
    super(source);
  }

  /**
   * Returns the evet type.
   * 
   * @return the int
   */
  public int getEventType()
  {
    return eventType;
  }

  /**
   * Sets the event type of the event.
   * 
   * @param eventType
   *          type of the event
   */
  public void setEventType(int eventType)
  {
    this.eventType = eventType;
  }

  /**
   * Sets the current AsynchronousProcess. This is needed for all events concerning a
   * particular AsynchronousProcess, not for local queue actions (created, destroyed,
   * paused, restarted).
   * 
   * @param process
   *          the IAsynchronousProcess
   */
  void setProcess(IAsynchronousProcess process)
  {
    this.process = process;
  }

  /**
   * Sets the source of the ProcessEvent.
   * 
   * @param source
   *          the Object
   */
  public void setSource(Object source)
  {
    // This overwrites EventObject's protected source field, so an event can be re-targeted after
    // it has been created.
    this.source = source;
  }

  /**
   * Returns a string representation of this ProcessEvent
   * 
   * @return the String
   */
  @Override
  public String toString()
  {
    return "ProcessEvent, type=" + getTypeDescription() + ", source=" + source + ", process=" + process;
  }

  /**
   * Returns a string representation of the event type.
   * 
   * @return the String
   */
  private String getTypeDescription()
  {
    // Out-of-range types, including the initial -1, are reported as unknown instead of throwing.
    if (eventType >= 0 && eventType < typeDescriptions.length) {
      return typeDescriptions[eventType];
    }
    else {
      return "UNKNOWN_PROCESS_EVENT_TYPE";
    }
  }

  /**
   * Gets the process for this ProcessEvent. Not all event types hold a particular process
   * instance
   * 
   * @return the process, null for queue level events.
   */
  public IAsynchronousProcess getProcess()
  {
    return process;
  }

  /**
   * Factory method for process added events.
   * 
   * @param process
   *          the Process that is to be added.
   * @param source
   *          the source of the event
   * @return the PROCESS_ADDED_EVENT
   */
  public static ProcessEvent createProcessAddedEvent(IAsynchronousProcess process, Object source)
  {
    return createProcessEvent(process, source, PROCESS_ADDED_EVENT);
  }

  /**
   * Factory method for process started events.
   * 
   * @param process
   *          the IAsynchronousProcess that has started processing.
   * @param source
   *          the source of the event.
   * @return the PROCESS_STARTED_EVENT
   */
  public static ProcessEvent createProcessStartedEvent(IAsynchronousProcess process, Object source)
  {
    return createProcessEvent(process, source, PROCESS_STARTED_EVENT);
  }

  /**
   * Factory method for process completed events.
   * 
   * @param process
   *          the IAsynchronousProcess that has completed processing.
   * @param source
   *          the source of the event.
   * @return the PROCESS_COMPLETED_EVENT
   */
  public static ProcessEvent createProcessCompletedEvent(IAsynchronousProcess process, Object source)
  {
    return createProcessEvent(process, source, PROCESS_COMPLETED_EVENT);
  }

  /**
   * Factory method to create a class EVENT_QUEUE_CREATED.
   * 
   * @param source
   *          the source of the event.
   * @return the QUEUE_CREATED_EVENT
   */
  public static ProcessEvent createQueueCreatedEvent(Object source)
  {
    return createProcessEvent(null, source, QUEUE_CREATED_EVENT);
  }

  /**
   * Factory method to create a ProcessEvent EVENT_QUEUE_DESTROYED.
   * 
   * @param source
   *          the source of the event.
   * @return the QUEUE_DESTROYED_EVENT
   */
  public static ProcessEvent createQueueDestroyedEvent(Object source)
  {
    return createProcessEvent(null, source, QUEUE_DESTROYED_EVENT);
  }

  /**
   * Facotry method to create a ProcessEvent EVENT_QUEUE_PAUSED.
   * 
   * @param source
   *          the source of the event.
   * @return the QUEUE_PAUSED_EVENT
   */
  public static ProcessEvent createQueuePausedEvent(Object source)
  {
    return createProcessEvent(null, source, QUEUE_PAUSED_EVENT);
  }

  /**
   * Factory method to create a ProcessEvent EVENT_QUEUE_RESTARTED.
   * 
   * @param source
   *          the source of the event.
   * @return the QUEUE_RESTARTED_EVENT
   */
  public static ProcessEvent createQueueRestartedEvent(Object source)
  {
    return createProcessEvent(null, source, QUEUE_RESTARTED_EVENT);
  }

  /**
   * Factory method to create an event that forces the process.
   * 
   * @param source
   *          the source of the event.
   * @return the FORCE_PROCESS_EVENT
   */
  public static ProcessEvent createForceProcessEvent(Object source)
  {
    return createProcessEvent(null, source, FORCE_PROCESS_EVENT);
  }

  /**
   * Factory method to create an event that causes all processes to serialised and
   * processed.
   * 
   * @return the FORCE_ALL_PROCESSES_EVENT
   */
  public static ProcessEvent createForceAllProcessesEvent()
  {
    // This event has a null source, which is set after construction because the EventObject
    // constructor rejects a null source.
    ProcessEvent p = createProcessEvent(null, ProcessEvent.class, FORCE_ALL_PROCESSES_EVENT);
    p.setSource(null);
    return p;
  }

  /**
   * Helper-factory method used by all concrete factory methods
   * 
   * @param process
   *          the process for which the event is to be created.
   * @param source
   *          the source of the event.
   * @param type
   *          the type of the event.
   * @return the ProcessEvent that is created.
   */
  private static ProcessEvent createProcessEvent(IAsynchronousProcess process, Object source, int type)
  {
    // The event type is set after construction, so the -1 default never escapes from a factory.
    ProcessEvent p = new ProcessEvent(source);
    p.setProcess(process);
    p.setEventType(type);
    return p;
  }

}
