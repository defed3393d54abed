package de.elvotec.dbaccess.cluster;

import de.elvotec.dbaccess.helper.DAO;
import java.util.Date;

/**
 * Node of the server cluster.
 */
public interface ClusterNode extends DAO
{
	/** status of a node that runs */
	String STATUS_STARTED = "started";
	/** status of a node that was stopped */
	String STATUS_STOPPED = "stopped";

	/**
	 * @return the alias (server key) of the node
	 */
	String getAlias();

	void setAlias(String alias);

	/**
	 * @return the address the node's cluster communication binds to
	 */
	String getIp();

	void setIp(String ip);

	int getPort();

	void setPort(int port);

	/**
	 * @return {@link #STATUS_STARTED} or {@link #STATUS_STOPPED}
	 */
	String getStatus();

	/**
	 * Meant for STATUS_STARTED or STATUS_STOPPED, the values getStatus documents. The
	 * implementation stores any string as given.
	 */
	void setStatus(String status);

	/**
	 * @return when the node last reported itself
	 */
	Date getUpdatedAt();

	/**
	 * Set by the node itself when it reports, so an old value points to a node that has stopped
	 * reporting.
	 */
	void setUpdatedAt(Date updatedAt);
}
