package de.elvotec.api.common.content;

import de.elvotec.liveserver.urn.api.URN;

/**
 * The lock of a content.
 */
public interface CoaLock {

	URN getLockName();

	/**
	 * A lock records the session and the object it was taken for.
	 */
	String getSessionId();

	String getProjectName();

	String getObjectPath();
}
