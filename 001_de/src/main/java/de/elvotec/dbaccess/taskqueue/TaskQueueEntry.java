/*
 * Properties of a persisted task queue entry: a status, an action and a creation time stored as a
 * long.
 */
package de.elvotec.dbaccess.taskqueue;

import com.weldero.deliveryserver.taskqueue.api.Action;
import com.weldero.deliveryserver.taskqueue.api.Status;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Entry of the persistent task queue.
 */
public interface TaskQueueEntry extends DAO, XmlViewable
{
	Status getStatus();

	void setStatus(Status value);

	Action getAction();

	void setAction(Action value);

	/**
	 * TaskQueueEntryImpl records a change to this value as member id 7 in its changed-field bit
	 * set.
	 */
	long getCreationTime();

	void setCreationTime(long value);
}
