package de.elvotec.idea.balance;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.DefaultService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a {@link ThreadInfo} for each thread that works in the program: threads register when
 * they enter (servlet request, message, scheduled task, ...) and unregister when they leave.
 * A service of the framework (SingletonEnum.THREADCENTER); {@link #getInstance()} gives the
 * running instance.
 */
public class ThreadCenter extends DefaultService {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SYNCHRONIZE_THREADS);

	private static volatile ThreadCenter instance;

	private final Map<Thread, ThreadInfo> threads = new ConcurrentHashMap<>();

	public ThreadCenter() {
		// The last instance constructed becomes the one getInstance returns, whether the framework
		// made it or it was created on first use.
		instance = this;
	}

	/**
	 * @return the running thread center (created on first use if the framework has not yet)
	 */
	public static ThreadCenter getInstance() {
		// Double-checked locking on the volatile field. Once an instance exists, callers never
		// take the lock.
		ThreadCenter result = instance;
		if (result == null) {
			synchronized (ThreadCenter.class) {
				if (instance == null) {
					// The constructor sets instance itself, so the result is read back from the
					// field.
					new ThreadCenter();
				}
				result = instance;
			}
		}
		return result;
	}

	/**
	 * @return the info of the current thread (registered as THREAD if it was not)
	 */
	public static ThreadInfo getThreadInfo() {
		return getInstance().getThreadInfo(Thread.currentThread(), true);
	}

	/**
	 * @param create true to register an unknown thread (entry point THREAD, no requestor)
	 * @return the info of the thread, or null if it is unknown and create is false
	 */
	public ThreadInfo getThreadInfo(Thread thread, boolean create) {
		ThreadInfo result = threads.get(thread);
		if (result == null && create) {
			// computeIfAbsent makes two racing callers for one thread end up with the same info.
			// The plain get before it keeps the common path cheap.
			result = threads.computeIfAbsent(thread, t -> new ThreadInfo(t, ThreadInfo.EntryPoint.THREAD, null, null));
		}
		return result;
	}

	/**
	 * Registers the current thread anew.
	 *
	 * @return its new info
	 */
	public ThreadInfo registerThread(ThreadInfo.EntryPoint entryPoint, Requestor requestor) {
		ThreadInfo info = new ThreadInfo(Thread.currentThread(), entryPoint, requestor, null);
		// Replaces any earlier info of the thread. The new info has a new id and none of the old
		// parameters or cache.
		threads.put(Thread.currentThread(), info);
		logger.trace("registerThread {}", info);
		return info;
	}

	/**
	 * Registers a thread started by the current thread; its root thread is the current one's.
	 *
	 * @return its new info
	 */
	public ThreadInfo registerThread(ThreadInfo.EntryPoint entryPoint, Requestor requestor, Thread thread) {
		// A thread registering itself gets no parent. Otherwise the parent is the current thread's
		// info, which is null if the current thread is unregistered.
		ThreadInfo parent = thread == Thread.currentThread() ? null : threads.get(Thread.currentThread());
		ThreadInfo info = new ThreadInfo(thread, entryPoint, requestor, parent);
		threads.put(thread, info);
		logger.trace("registerThread {}", info);
		return info;
	}

	/**
	 * Registers the current thread unless it is registered already.
	 *
	 * @return true if it was registered now (and must be unregistered by the caller)
	 */
	public boolean forceRegisterThread(ThreadInfo.EntryPoint entryPoint, Requestor requestor) {
		// Answers false for an already registered thread, so the caller never unregisters a
		// registration it did not make.
		if (threads.containsKey(Thread.currentThread())) {
			return false;
		}
		registerThread(entryPoint, requestor);
		return true;
	}

	public void unregisterThread() {
		unregisterThread(Thread.currentThread());
	}

	public void unregisterThread(Thread thread) {
		ThreadInfo info = threads.remove(thread);
		if (info != null) {
			logger.trace("unregisterThread {}", info);
		}
	}

	/**
	 * Logs (at DEBUG) a thread that works in the program without being registered.
	 */
	public void checkThread() {
		if (!threads.containsKey(Thread.currentThread()) && logger.isDebugEnabled()) {
			logger.debug("unregistered thread {}", Thread.currentThread().getName());
		}
	}

	/**
	 * Sets the priority of the thread, kept within the allowed range.
	 */
	public void setPriority(Thread thread, int priority) {
		// For example, 15 becomes Thread.MAX_PRIORITY (10) and 0 becomes Thread.MIN_PRIORITY (1).
		thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
	}

	/**
	 * @return the info of a thread that works for the requestor (session) of the id, or null
	 */
	public ThreadInfo findThreadWithSID(String sid) {
		if (sid != null) {
			// Linear scan over all threads. If several threads work for one session, whichever the
			// map yields first is returned.
			for (ThreadInfo info : threads.values()) {
				if (info.getRequestor() != null && sid.equals(info.getRequestor().getId())) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * @return true if the current thread is registered
	 */
	public boolean isRegistered() {
		return threads.containsKey(Thread.currentThread());
	}

	public int getNumberOfRegisteredThreads() {
		return threads.size();
	}

	/**
	 * @return the infos of all registered threads
	 */
	public List<ThreadInfo> getThreadInfos() {
		// A copy, so callers can iterate while threads register and leave.
		return new ArrayList<>(threads.values());
	}

	/**
	 * @return true if the current thread may only read (parameter READONLY is "true")
	 */
	public static boolean isReadOnly() {
		ThreadInfo info = getInstance().getThreadInfo(Thread.currentThread(), false);
		return info != null && Boolean.parseBoolean(String.valueOf(info.getParameter(ThreadInfo.ParameterType.READONLY)));
	}

	/**
	 * Sleeps; an interrupt ends the sleep and is kept as the thread's interrupt flag.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so that callers further up still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
