package com.weldero.deliveryserver.taskqueue.api;

/**
 * The state of a task in a task queue.
 */
public enum Status {
    /** Waiting to be processed. */
    NEW,
    /** Being processed. */
    INPROGRESS,
    /** Processing failed. */
    ERROR,
    /** Done; the task is removed from the queue. */
    REMOVE
}
