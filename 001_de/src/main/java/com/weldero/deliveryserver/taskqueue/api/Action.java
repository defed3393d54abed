package com.weldero.deliveryserver.taskqueue.api;

import java.io.Serializable;

/**
 * What a task of a task queue does; stored with the task.
 */
public interface Action extends Serializable {
}
