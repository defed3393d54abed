package de.elvotec.common.util.threadmonitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs monitor strategies, each in a daemon thread that dumps at the strategy's intervals.
 */
public class DSMonitor {

	/**
	 * One class per name; adding a name again replaces its class.
	 */
	private final Map<String, String> strategyClasses = new LinkedHashMap<>();
	private final List<Thread> threads = new ArrayList<>();
	private volatile boolean running;

	/**
	 * Registers a strategy class (with a no-argument constructor) under a name.
	 */
	public void addStrategy(String name, String className) {
		strategyClasses.put(name, className);
	}

	/**
	 * Creates and configures the strategies and starts their threads; a strategy that cannot be
	 * created is reported on standard error and left out.
	 */
	public synchronized void init(Map<String, String> configuration) {
		// Set before the threads start, so their loops do not end at once.
		running = true;
		for (Map.Entry<String, String> entry : strategyClasses.entrySet()) {
			final DSMonitorStrategy strategy;
			try {
				strategy = (DSMonitorStrategy) Class.forName(entry.getValue()).getDeclaredConstructor().newInstance();
				strategy.config(configuration);
			} catch (ReflectiveOperationException | RuntimeException ex) {
				System.err.println("DSMonitor: strategy " + entry.getKey() + " not started: " + ex);
				continue;
			}
			Thread thread = new Thread(() -> run(strategy), "DSMonitor-" + entry.getKey());
			thread.setDaemon(true);
			threads.add(thread);
			thread.start();
		}
	}

	private void run(DSMonitorStrategy strategy) {
		while (running) {
			try {
				// At least one second between dumps, whatever nextTime returns.
				Thread.sleep(Math.max(1000L, strategy.nextTime()));
			} catch (InterruptedException ex) {
				return;
			}
			// Checked again after the sleep, so no dump runs once done() has cleared the flag.
			if (running) {
				try {
					strategy.dump();
				} catch (RuntimeException ex) {
					System.err.println("DSMonitor: dump failed: " + ex);
				}
			}
		}
	}

	/**
	 * Stops all strategy threads.
	 */
	public synchronized void done() {
		running = false;
		for (Thread thread : threads) {
			// Interrupting wakes the sleeping threads, which then return.
			thread.interrupt();
		}
		threads.clear();
	}
}
