package com.weldero.deliveryserver.monitoring.model;

/**
 * One run of the monitoring tasks: its start time and the number of files and directories seen.
 */
public class MonitoringContext {

	/**
	 * Taken when the context is created, once per task run in MonitoringService.
	 */
	private final long startTime = System.currentTimeMillis();
	/**
	 * Unsynchronized counters. Each context serves one walk on one thread.
	 */
	private long directoryCount;
	private long fileCount;

	public long getStartTime() {
		return startTime;
	}

	public void countDirectory() {
		directoryCount++;
	}

	public void countFile() {
		fileCount++;
	}

	public long getDirectoryCount() {
		return directoryCount;
	}

	public long getFileCount() {
		return fileCount;
	}
}
