package de.elvotec.api.common.content;

/**
 * The lock of a content.
 */
public interface CoaLock {

	URN getLockName();

	String getSessionId();

	String getProjectName();

	String getObjectPath();
}
