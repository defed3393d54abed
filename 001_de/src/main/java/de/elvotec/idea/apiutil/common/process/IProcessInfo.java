/*
 * Declares the contract for the state of a long-running process. It covers status strings, start,
 * insert and last-action times, error, warning and counter values, report and progress texts, stop
 * and pause flags, a cancel mode, and a collection of lock URNs. It also links the info to its
 * owning IAsynchronousProcess and a CisResourceBundle. The interface holds no state itself, and
 * implementations decide how these values are stored and shared.
 */
package de.elvotec.idea.apiutil.common.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.urn.api.URN;

import java.util.Collection;
import java.util.List;

/**
 * Interface for handling status information and communication on and about process
 */
@RevisionInfo(revision = "$Revision: 1.23 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface IProcessInfo extends ProcessInfo {

	// process status parameter and its values
	public static final String PARAM_PROCESS_STATUS = "param_process_status";
	/**
	 * Interface fields are implicitly public static final. Status values are plain strings, so
	 * callers comparing a status from getStatus must use equals rather than ==.
	 */
	public static final String PROCESS_STATUS_NONE = "AsynchNone";
	public static final String PROCESS_STATUS_STARTING = "AsynchStarting";
	public static final String PROCESS_STATUS_RUNNING = "AsynchRunning";
	public static final String PROCESS_STATUS_PAUSING = "AsynchPausing";
	public static final String PROCESS_STATUS_PAUSED = "AsynchPaused";
	public static final String PROCESS_STATUS_CONTINUING = "AsynchContinuing";
	public static final String PROCESS_STATUS_CONT_FAILED = "AsynchContinueFailed";

	public static final String PARAM_PROCESS_KEY = "cps.process.key";
	public static final String PARAM_PROCESS_STOPPED = "cps.process.stopped";

	/**
	 * These are compile-time int constants 0, 1 and 2, which are copied into the code that uses
	 * them. Changing a value therefore takes effect only after the dependent classes are
	 * recompiled.
	 */
	public static final int ALLOWED_CANCEL = 0;
	public static final int NO_CANCEL_TEMP = 1;
	public static final int NO_CANCEL = 2;

	/**
	 * Declared without the public modifier, but interface methods are implicitly public, so it is
	 * as visible as the others.
	 */
	void init();

	public long getProcessStartTime();

	public void setProcessStartTime(long processStartTime);

	public long getProcessInsertTime();

	public void setProcessInsertTime(long processInsertTime);

	public void setProcessKey(String key);

	public String getProcessKey();

	public String getStatus();

	public void setStatus(String processstatus);

	public void setGoDirectToReturnUrl(boolean goDirectToReturnUrl);

	public boolean isGoDirectToReturnUrl();

	public int incrErrors();

	public int getWarnings();

	public void setWarnings(int warnings);

	public int incrCounter();

	public void clearCounter();

	public void setShallStop(boolean shallStop);

	public void setShallPause(boolean shallPause);

	public boolean getShallPause();

	public String getStatusDisplay();

	public void setStatusDisplay(String aStatusDisplay);

	public List<String> getReport();

	public long getLastActionTime();

	public void setLastActionTime(long time);

	public String getProgressHeader();

	public void setProgressHeader(String headerLine);

	public String getProgressDetail();

	public String getProgressStatusLine();

	public String getErrorStatus();

	public void setErrorStatus(String detail);

	public Object getReturnValue();

	public String getReturnToUrl();

	public void setReturnValue(Object value);

	public String reportToString();

	public void setProcessName(String processName);

	public String getProcessName();

	public String getCallerName();

	public void setCallerName(String callerName);

	public void addToErrorReport(String errorLine);

	public void addToReport(List<String> infoLines);

	public void resetReport();

	public void setSessionId(String sessionId);

	public String getSessionId();

	/**
	 * @return Returns the shallStopNoPauseCheck.
	 */
	public boolean getShallStopNoPauseCheck();

	public void setOwnerProcess(IAsynchronousProcess ownerProcess);

	public IAsynchronousProcess getOwnerProcess();

	public void noCancel();

	public void noCancelTemp();

	public void allowedCancel();

	public int getCancelMode();

	public boolean isCancelAllowed();

	public void setCancelMode(int iNewCancelMode);

	// collected lock information
	public void addLockInfo(URN urn);

	public void removeLockInfo(URN urn);

	public Collection<URN> getLockInfos();

	public void clearLockInfoMap();

	public boolean holdsLocks();

	public boolean isRegainOk();

	public boolean isReleaseOk();

	public void setRegainOk(boolean b);

	public void setReleaseOk(boolean b);

	public boolean isRegainOkValid();

	public void setRegainOkValid(boolean b);

	public void setCisResourceBundle(CisResourceBundle infoLang);

}
