package de.elvotec.common.util.threadmonitor;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.JMException;

/**
 * Helpers of the monitor strategies.
 */
public final class DSMonitorUtils {

	/** Setting of the directory of the dump files. */
	public static final String LOGDIR = "dsmonitor.logdir";

	private DSMonitorUtils() {
	}

	/**
	 * @return the directory of the dump files ("dsmonitor.logdir", else the temporary directory),
	 *         created if missing
	 */
	public static File getLogDirectory(Map<String, String> configuration) {
		String path = configuration == null ? null : configuration.get(LOGDIR);
		// Without the setting, a "dsmonitor" directory under java.io.tmpdir is used.
		File result = path == null ? new File(System.getProperty("java.io.tmpdir"), "dsmonitor") : new File(path);
		result.mkdirs();
		return result;
	}

	/**
	 * @return the number of the setting, or the default
	 */
	public static long getInt(Map<String, String> configuration, String key, long defaultValue) {
		String value = configuration == null ? null : configuration.get(key);
		if (value != null) {
			try {
				// Surrounding blanks are ignored; a value that is not a whole number yields the
				// default.
				return Long.parseLong(value.trim());
			} catch (NumberFormatException ex) {
				// default below
			}
		}
		return defaultValue;
	}

	/**
	 * @return a logger writing to the log directory, named by "dsmonitor.name" (default
	 *         "dsmonitor")
	 */
	public static DSMonitorLogger createLogger(Map<String, String> configuration) {
		String name = configuration == null || configuration.get("dsmonitor.name") == null ? "dsmonitor" : configuration.get("dsmonitor.name");
		return new DSMonitorLogger(getLogDirectory(configuration), name);
	}

	/**
	 * @param filterLength the least stack depth of a thread to be listed
	 * @return the threads with their stacks, monitors and synchronizers
	 */
	public static List<ThreadInfo> dumpAllThreads(int filterLength) throws JMException {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		List<ThreadInfo> result = new ArrayList<>();
		try {
			// Monitor and synchronizer details are requested only where the JVM supports them;
			// requesting them otherwise throws UnsupportedOperationException.
			for (ThreadInfo info : bean.dumpAllThreads(bean.isObjectMonitorUsageSupported(), bean.isSynchronizerUsageSupported())) {
				// Null entries and threads with fewer stack frames than filterLength are left out;
				// 0 lists every thread.
				if (info != null && info.getStackTrace().length >= filterLength) {
					result.add(info);
				}
			}
		} catch (SecurityException | UnsupportedOperationException ex) {
			JMException jmException = new JMException("threads not dumped: " + ex.getMessage());
			// JMException has no constructor taking a cause, so the cause is attached with
			// initCause.
			jmException.initCause(ex);
			throw jmException;
		}
		return result;
	}
}
