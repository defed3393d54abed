package de.elvotec.idea.balance;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.idea.bb.cache.SmallCache;
import de.elvotec.util.Requestor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the {@link ThreadCenter} knows of a registered thread: its id, entry point, requestor,
 * current weblet request, per-request parameters and cache.
 */
public class ThreadInfo {

	/**
	 * How the thread came into the program.
	 */
	public enum EntryPoint {
		SERVLET, MESSAGE, SCHEDULABLE, THREAD, COA, JMX, CALLABLE
	}

	/**
	 * Keys of values kept for the thread.
	 */
	public enum ParameterType {
		ATTRIBUTEBAO_VALUEBEFOREADD, CLIENTBROKER, COLLECTREQUESTDEPENDENCIES, EVENTDECLARATIONHELPER_FIRECONTENTATTRIBUTEEVENTS_DISABLED,
		IDEAABSOLUTEPREFIX, READONLY, REQUESTTYPE, TESTRUN, TRANSACTIONINFO
	}

	private final ThreadId id;
	private final Thread thread;
	private final EntryPoint entryPoint;
	private final ThreadInfo rootThread;
	private final long registrationTime = System.currentTimeMillis();
	private final Map<Object, Object> parameters = new ConcurrentHashMap<>();
	private volatile Requestor requestor;
	private volatile WebletRequest webletRequest;
	private volatile boolean interactive;
	private volatile long runStart;
	private volatile long runTime;
	/**
	 * Read and written only inside the synchronized getCache.
	 */
	private SmallCache cache;

	/**
	 * @param rootThread the info of the thread that started this one, or null for a root thread
	 */
	public ThreadInfo(Thread thread, EntryPoint entryPoint, Requestor requestor, ThreadInfo rootThread) {
		this.id = ThreadId.next();
		this.thread = thread;
		this.entryPoint = entryPoint;
		this.requestor = requestor;
		// Always stores the top of the chain, so getRootThread takes one step instead of a walk.
		// For example, if A starts B and B starts C, the root of C is A.
		this.rootThread = rootThread == null ? null : rootThread.getRootThread();
		// Only servlet threads start out interactive. Other threads can change this with
		// setInteractive.
		this.interactive = entryPoint == EntryPoint.SERVLET;
	}

	public ThreadId getId() {
		return id;
	}

	public Thread getThread() {
		return thread;
	}

	public EntryPoint getEntryPoint() {
		return entryPoint;
	}

	public long getRegistrationTime() {
		return registrationTime;
	}

	/**
	 * @return the info of the root thread (this one, if it was not started by a registered thread)
	 */
	public ThreadInfo getRootThread() {
		return rootThread == null ? this : rootThread;
	}

	public Requestor getRequestor() {
		return requestor;
	}

	public void setRequestor(Requestor requestor) {
		this.requestor = requestor;
	}

	public WebletRequest getWebletRequest() {
		return webletRequest;
	}

	/**
	 * Sets the weblet request the thread works on (done where a request enters the program).
	 */
	public void setWebletRequest(WebletRequest webletRequest) {
		this.webletRequest = webletRequest;
	}

	/**
	 * @return the value of the key (a {@link ParameterType} or a class) or null
	 */
	public Object getParameter(Object key) {
		// ConcurrentHashMap throws on a null key, so a null key answers null here instead.
		return key == null ? null : parameters.get(key);
	}

	/**
	 * Sets the value of the key (a {@link ParameterType} or a class); null removes it.
	 */
	public void setParameter(Object key, Object value) {
		// ConcurrentHashMap rejects null values, so null removes the entry. A null key still
		// throws in both branches.
		if (value == null) {
			parameters.remove(key);
		} else {
			parameters.put(key, value);
		}
	}

	/**
	 * @return true while the thread serves a user who waits for the answer
	 */
	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	/**
	 * Marks the start of a run (of a process).
	 */
	public void startRun() {
		runStart = System.currentTimeMillis();
	}

	/**
	 * Marks the end of a run and adds its time.
	 */
	public void stopRun() {
		// A runStart of 0 means no run is open, so a stop without a start, or a second stop, adds
		// nothing.
		if (runStart > 0) {
			runTime += System.currentTimeMillis() - runStart;
			runStart = 0;
		}
	}

	/**
	 * @return the time (ms) of the runs so far
	 */
	public long getRunTime() {
		// An open run is counted up to now. For example, 300 ms of finished runs plus a run open
		// for 50 ms answers 350.
		return runStart > 0 ? runTime + System.currentTimeMillis() - runStart : runTime;
	}

	/**
	 * @return the cache of values of the current request
	 */
	public synchronized SmallCache getCache() {
		// Created on first use under this info's lock, so concurrent callers share one cache.
		if (cache == null) {
			cache = new SmallCache("thread:" + id);
		}
		return cache;
	}

	/**
	 * @return true if the thread works for a client-visible session (not for a service or a
	 *         temporary requestor)
	 */
	public boolean isPublicId() {
		Requestor r = requestor;
		if (r == null || r.getRequestorType() == null) {
			return false;
		}
		// Every requestor type other than these three counts as public.
		switch (r.getRequestorType()) {
			case SERVICE:
			case TEMP:
			case UNSPEZIFIED:
				return false;
			default:
				return true;
		}
	}

	/**
	 * @return a description of the thread for dumps, one item a line
	 */
	public String reportToString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ThreadInfo id=").append(id).append('\n');
		sb.append("  thread=").append(thread == null ? "" : thread.getName()).append('\n');
		sb.append("  entryPoint=").append(entryPoint).append('\n');
		sb.append("  requestor=").append(requestor == null ? "" : requestor.getId() + " (" + requestor.getRequestorType() + ")").append('\n');
		sb.append("  registered=").append(new java.util.Date(registrationTime)).append('\n');
		sb.append("  interactive=").append(interactive).append(", runTime=").append(getRunTime()).append("ms\n");
		for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
			sb.append("  ").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "ThreadInfo[id=" + id + ", thread=" + (thread == null ? "" : thread.getName()) + ", entry=" + entryPoint
				+ ", requestor=" + (requestor == null ? "" : requestor.getId()) + "]";
	}
}
