package de.elvotec.common.util.threadmonitor;

import java.util.Map;

/**
 * A task of the {@link DSMonitor} that dumps information at intervals.
 */
public interface DSMonitorStrategy {

	/**
	 * @return the time (ms) to the next dump
	 */
	long nextTime();

	/**
	 * Reads the configuration (called once before the first dump).
	 */
	void config(Map<String, String> configuration);

	/**
	 * Writes one dump.
	 */
	void dump();
}
