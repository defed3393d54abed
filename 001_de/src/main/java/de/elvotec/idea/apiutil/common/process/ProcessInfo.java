/*
 * Declares the serializable state that an asynchronous process shares with the screens that watch
 * it: session and return address, status and progress texts, error, warning and step counters, a
 * report of text lines, cancel, stop and pause requests, timing, the owning process and the URNs
 * of the locks it holds. ProcessInfoFactory.newInstance creates an instance from a process key,
 * which setProcessKey can change later.
 */
package de.elvotec.idea.apiutil.common.process;

import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.urn.api.URN;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * The state of a long running (asynchronous) process as shown to the user: status, progress,
 * counters, the error/warning report, cancel and pause requests and the locks it holds.
 */
public interface ProcessInfo extends Serializable {

	void init();

	String getProcessKey();

	String getSessionId();

	void setSessionId(String aValue);

	void setCisResourceBundle(CisResourceBundle rsrc);

	CisResourceBundle getCisResourceBundle();

	String getReturnToUrl();

	void setReturnToUrl(String aValue);

	String getStatus();

	void setStatus(String aValue);

	void setGoDirectToReturnUrl(boolean goDirect);

	boolean isGoDirectToReturnUrl();

	int getErrors();

	void setErrors(int aValue);

	int incrErrors();

	int getWarnings();

	void setWarnings(int aValue);

	int incrCounter();

	int getCounter();

	void clearCounter();

	boolean getShallStopNoPauseCheck();

	boolean getShallStop();

	void setShallStop(boolean aFlag);

	/**
	 * The cancel mode is a plain int; it is set directly here or through noCancel, noCancelTemp
	 * and allowedCancel, and isCancelAllowed answers from it.
	 */
	void setCancelMode(int aMode);

	void noCancel();

	void noCancelTemp();

	void allowedCancel();

	int getCancelMode();

	boolean isCancelAllowed();

	String getStatusDisplay();

	void setStatusDisplay(String aValue);

	/**
	 * The report is a list of text lines, fed one line or a whole list at a time and emptied by
	 * resetReport.
	 */
	List<String> getReport();

	void addToErrorReport(String aValue);

	boolean isErrorReport();

	void addToReport(String aValue);

	void addToReport(List<String> aList);

	void resetReport();

	long getLastActionTime();

	void setLastActionTime(long aValue);

	String getProgressHeader();

	void setProgressHeader(String aValue);

	String getProgressDetail();

	void setProgressDetail(String aValue);

	String getProgressStatusLine();

	void setProgressStatusLine(String aValue);

	String getErrorStatus();

	void setErrorStatus(String aValue);

	Object getReturnValue();

	void setReturnValue(Object aValue);

	String getProcessName();

	void setProcessName(String processName);

	String getCallerName();

	void setCallerName(String callerName);

	void setProcessKey(String processKey);

	long getProcessInsertTime();

	void setProcessInsertTime(long processInsertTime);

	long getProcessStartTime();

	void setProcessStartTime(long processStartTime);

	boolean getShallPause();

	void setShallPause(boolean shallPause);

	IAsynchronousProcess getOwnerProcess();

	/**
	 * The setter takes any Object while the getter returns IAsynchronousProcess, so the compiler
	 * does not check that the two types match.
	 */
	void setOwnerProcess(Object ownerProcess);

	/**
	 * Held locks are tracked as URNs, added and removed one at a time, read back as a collection
	 * and cleared all together.
	 */
	void addLockInfo(URN lockInfo);

	Collection<URN> getLockInfos();

	void removeLockInfo(URN bindName);

	void clearLockInfoMap();

	boolean holdsLocks();

	boolean isRegainOk();

	boolean isReleaseOk();

	void setRegainOk(boolean ok);

	void setReleaseOk(boolean ok);

	/**
	 * Only the regain flag has a validity flag beside it; the release flag has none.
	 */
	boolean isRegainOkValid();

	void setRegainOkValid(boolean valid);

}
