/*
 * Shared constants for asynchronous tasks: string keys that name queue, process, timestamp and
 * resource properties, and int codes for what to do after regaining resources.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
   revision="$Revision: 61735 $",
   name="$Name: 16.0.0.687_201612052302 $"
)
public interface AsynchronousTaskConstants
{
     public static final String ASYNCHRONOUS_TASK_WEBLET="iasynch";
     public static final String PROCESS_THREAD_QUEUE="process.thread.queue";
     public static final String PROCESS_TO_THREAD_QUEUE="process.to.thread.queue";
     public static final String PROCESS_INSERTED_TIMESTAMP="process.inserted.timestamp";
     public static final String PROCESS_NAME="process.name";
    public static final String RELEASE_RESOURCES="release.resources";
    public static final String CONTINUE_ACTION="regain.continue.action";
    public static final String RESOURCE_NAMES="resource.names";

     /**
      * At -1, the default sits outside the 0 to 3 range used by the explicit continue actions, so
      * it cannot be mistaken for any of them.
      */
     public static final int CONTINUE_DEFAULT = -1;

    public static final int CONTINUE_NO_ACTION = 0;
    public static final int CONTINUE_RETRY_RESOURCE_REGAIN = 1;
    public static final int CONTINUE_REGARDLESS = 2;
    public static final int CONTINUE_FORCE_RESOURCE_REGAIN= 3;
}
