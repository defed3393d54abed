package com.weldero.installer.utils;

/**
 * Receives the messages of the installer.
 */
public interface IInstallerLogger {

	/**
	 * There is one method per severity, and each takes the finished message text.
	 */
	void logWarning(String msg);

	void logInfo(String msg);

	void logTrace(String msg);

	void logError(String msg);
}
