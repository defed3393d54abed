/*
 * Holds the state of one asynchronous process: status, progress texts, error and warning counts, a
 * report, stop and pause flags, held lock URNs and a return value. Counters, status, stop and
 * pause flags and times are atomics; the other fields are plain, unsynchronized fields. init
 * resets most of this state and must run before any lock method, since it is the only place
 * lockInfos is created. Stop requests pass through cancelMode, and an attached owner process is
 * told to terminate as well. Report lines go into a FileBackedList; error lines carry a prefix,
 * and getReport moves them to the end.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.util.FileBackedList;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@ReflectionMarker(caller = "ProcessInfoFactory.newInstance")
@RevisionInfo(revision = "$Revision: 68566 $", name = "")
public class ProcessInfoImpl implements ProcessInfo {

  private static final long serialVersionUID = 7079473871625052128L;

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOGGING);
  private static final String ERR_PREFIX = "#ERR#";

  
  /**
   * Set by addToErrorReport and cleared by resetReport and init; when true, getReport separates
   * error lines from the rest.
   */
  private boolean isErrorReport;
  private int lastReportedEntry = 0;
  private IAsynchronousProcess ownerProcess;

  private String processKey;
  private String sessionId;
  private String returnToUrl;
  private final AtomicReference<String> status = new AtomicReference<>();
  private String statusDisplay;
  private List<String> report;
  private final AtomicLong lastActionTime = new AtomicLong();
  private String progressAttribute;
  private String progressValue;
  private String progressEndValue;
  private String errorStatus;
  private Object returnValue;

  /**
   * Time of the previous report entry, used only for the debug duration; 0 means no entry has been
   * timed yet.
   */
  private long lastEntryTime;

  // membres auxiliaires:

  private final AtomicBoolean shallStop = new AtomicBoolean();
  private final AtomicBoolean shallPause = new AtomicBoolean();

  /**
   * 0 allows cancelling, noCancelTemp sets 1 and noCancel sets 2; any non-zero value makes
   * setShallStop ignore its argument.
   */
  private int cancelMode;
  private final AtomicInteger errors = new AtomicInteger();
  private final AtomicInteger warnings = new AtomicInteger();
  private final AtomicInteger counter = new AtomicInteger();
  private final AtomicLong processInsertTime = new AtomicLong();
  private final AtomicLong processStartTime = new AtomicLong();

  private String processName;
  private String callerName;
  private Collection<URN> lockInfos; // list of lockedsourceUrns and destinationUrns
  private boolean releaseOk = true;
  private boolean regainOk = true;
  private boolean regainOkValid = false;

  private boolean goDirectToReturnURL;
  private CisResourceBundle rsrc;

  public ProcessInfoImpl(String aProcessKey, String aReturnToUrl) {
    this(aProcessKey);
    this.returnToUrl = aReturnToUrl;
    // Only this constructor sets the start time to Long.MIN_VALUE and the name to an empty string;
    // the one-argument constructor leaves them at 0 and null.
    this.processStartTime.set(Long.MIN_VALUE);
    this.processName = "";
  }

  public ProcessInfoImpl(String aProcessKey) {
    this.processKey = aProcessKey;
    logger.trace("new CommonProcessInfo  processKey={}", processKey);
  }

  /**
   * Leaves shallPause, the insert and start times, processName, returnToUrl, the resource bundle
   * and the release and regain flags as they are. The report reference is dropped without being
   * cleared.
   */
  public final void init() {
    isErrorReport = false;
    sessionId = null;
    setStatus("AsynchNone");
    report = null;
    lastActionTime.set(0L);
    progressAttribute = null;
    progressValue = null;
    progressEndValue = null;
    errorStatus = null;
    returnValue = null;
    shallStop.set(false);
    cancelMode = 0;
    errors.set(0);
    warnings.set(0);
    counter.set(0);
    callerName = null;
    lockInfos = new ArrayList<>();
    goDirectToReturnURL = false;
  }

  public String getProcessKey() {
    return processKey;
  }

  public String getSessionId() {
    return sessionId;
  }

  @Override
  public void setSessionId(String aValue) {
    this.sessionId = aValue;
  }

  public void setCisResourceBundle(CisResourceBundle rsrc) {
    this.rsrc = rsrc;
  }

  public CisResourceBundle getCisResourceBundle() {
    return rsrc;
  }

  public String getReturnToUrl() {
    return returnToUrl;
  }

  public void setReturnToUrl(String aValue) {
    returnToUrl = aValue;
  }

  public String getStatus() {
    return status.get();
  }

  @Override
  public void setStatus(String aValue) {
    // A pause request that follows a failed continue goes straight to "AsynchPaused"; every other
    // value is stored as given.
    if ("AsynchPausing".equals(aValue)
      && "AsynchContinueFailed".equals(status.get())) {
      status.set("AsynchPaused");
    } else {
      status.set(aValue);
    }

    // AtomicReference.toString gives the held value, so after init this reads "status=AsynchNone".
    // Each status change also overwrites any text set through setStatusDisplay.
    statusDisplay = "status=" + status;
  }

  public void setGoDirectToReturnUrl(boolean goDirect) {
    goDirectToReturnURL = goDirect;
  }

  public boolean isGoDirectToReturnUrl() {
    return goDirectToReturnURL;
  }

  public int getErrors() {
    return errors.get();
  }

  public void setErrors(int aValue) {
    errors.set(aValue);
  }

  public int incrErrors() {
    return errors.incrementAndGet();
  }

  public int getWarnings() {
    return warnings.get();
  }

  public void setWarnings(int aValue) {
    warnings.set(aValue);
  }

  @Override
  public int incrCounter() {
    return counter.incrementAndGet();
  }

  public int getCounter() {
    return counter.get();
  }

  public void clearCounter() {
    counter.set(0);
  }

  public boolean getShallStopNoPauseCheck() {
    return shallStop.get();
  }

  @Override
  public boolean getShallStop() {
    // With an owner, each poll also stamps the last action time and reports true once either the
    // owner is marked to terminate or the local flag is set.
    if (ownerProcess != null) {
      setLastActionTime(System.currentTimeMillis());
      return ownerProcess.isToTerminate() || shallStop.get();
    } else {
      return shallStop.get();
    }

  }

  public void setShallStop(boolean aFlag) {
    // While cancelling is blocked, the request is dropped, not deferred. Passing false clears the
    // flag but never undoes an owner's termination.
    if (cancelMode == 0) {
      shallStop.set(aFlag);
      if (ownerProcess != null) {
        if (aFlag) {
          ownerProcess.setToTerminate();
        }
      }
    }
  }

  public void setCancelMode(int aMode) {
    cancelMode = aMode;
  }

  public void noCancel() {
    cancelMode = 2;
  }

  public void noCancelTemp() {
    cancelMode = 1;
  }

  public void allowedCancel() {
    cancelMode = 0;
  }

  public int getCancelMode() {
    return cancelMode;
  }

  public boolean isCancelAllowed() {
    return cancelMode == 0;
  }

  public String getStatusDisplay() {
    return statusDisplay;
  }

  public void setStatusDisplay(String aValue) {
    statusDisplay = aValue;
  }

  public List<String> getReport() {
    // Example: a report of "a\n" and "#ERR#b\n" comes back as "a\n", "", "b\n" and the ERRORS
    // banner, so the banner follows the error lines. Otherwise the live list itself, or null, is
    // returned.
    if (report != null && isErrorReport) {
      final int size = ERR_PREFIX.length();
      List<String> rep = new ArrayList<>();
      List<String> errRep = new ArrayList<>();
      errRep.add("");
      for (final String val : report) {
        if (val.startsWith(ERR_PREFIX)) {
          errRep.add(val.substring(size));
        } else {
          rep.add(val);
        }
      }
      errRep.add("======================== ERRORS ======================\n");
      rep.addAll(errRep);
      return rep;
    } else {
      return report;
    }
  }

  /* added val to the protocol and generate an praefixtagged entry in protocol */

  public void addToErrorReport(String aValue) {
    this.isErrorReport = true;
    addToReport(ERR_PREFIX + aValue);
  }

  public boolean isErrorReport() {
    return isErrorReport;
  }

  @Override
  public void addToReport(String aValue) {
    // Null values are ignored, and the list is created on the first line added.
    if (aValue != null) {
      if (report == null) {
        lastReportedEntry = 0;
        report = new FileBackedList();
      }
  
      if (logger.isDebugEnabled()) {
        // Timing is appended before the newline check, so the duration sits inside the line.
        aValue = appendTiming(aValue);
      }
      // Each entry ends with a newline, added only when the value lacks one.
      if (aValue.endsWith("\n")) {
        report.add(aValue);
      } else {
        report.add(aValue + "\n");
      }
    }
  }

  private String appendTiming(String outputLine) {
    long currentEntryTime = System.currentTimeMillis();
    // The first timed entry gets no duration. resetReport does not reset lastEntryTime, so after a
    // reset the first new line still shows the time since the old last line.
    if (this.lastEntryTime != 0) {
      outputLine = outputLine + " [duration:" + (currentEntryTime - lastEntryTime) + "]";
    }
    lastEntryTime = currentEntryTime;
    return outputLine;
  }

  /**
   * Lines from a list are added as they are, with no newline added and no timing.
   */
  public void addToReport(List<String> aList) {
    if (aList != null) {
      if (report == null) {
        lastReportedEntry = 0;
        report = new FileBackedList();
      }
      report.addAll(aList);
    }
  }

  @Override
  public void resetReport() {
    lastReportedEntry = 0;
    if (report != null) {
      report.clear();
    }
    report = null;
    isErrorReport = false;
  }

  public long getLastActionTime() {
    return lastActionTime.get();
  }

  public void setLastActionTime(long aValue) {
    lastActionTime.set(aValue);
  }

  public String getProgressHeader() {
    return progressAttribute;
  }

  @Override
  public void setProgressHeader(String aValue) {
    progressAttribute = aValue;
  }

  public String getProgressDetail() {
    return progressValue;
  }

  @Override
  public void setProgressDetail(String aValue) {
    progressValue = aValue;
  }

  public String getProgressStatusLine() {
    return progressEndValue;
  }

  public void setProgressStatusLine(String aValue) {
    progressEndValue = aValue;
  }

  public String getErrorStatus() {
    return errorStatus;
  }

  public void setErrorStatus(String aValue) {
    errorStatus = aValue;
  }

  public Object getReturnValue() {
    return returnValue;
  }

  public void setReturnValue(Object aValue) {
    returnValue = aValue;
  }

  public String getProcessName() {
    return processName;
  }

  public void setProcessName(String processName) {
    this.processName = processName;
  }

  public String getCallerName() {
    return callerName;
  }

  public void setCallerName(String callerName) {
    this.callerName = callerName;
  }

  public void setProcessKey(String processKey) {
    this.processKey = processKey;
  }

  public long getProcessInsertTime() {
    return processInsertTime.get();
  }

  public void setProcessInsertTime(long processInsertTime) {
    this.processInsertTime.set(processInsertTime);
  }

  public long getProcessStartTime() {
    return processStartTime.get();
  }

  public void setProcessStartTime(long processStartTime) {
    this.processStartTime.set(processStartTime);
  }

  public boolean getShallPause() {
    return shallPause.get();
  }

  public void setShallPause(boolean shallPause) {
    // Sets the pausing status even when the argument is false; going through setStatus turns it
    // into "AsynchPaused" after a failed continue.
    setStatus("AsynchPausing");
    this.shallPause.set(shallPause);
  }

  public IAsynchronousProcess getOwnerProcess() {
    return ownerProcess;
  }

  public void setOwnerProcess(Object ownerProcess) {
    // Anything that is not an IAsynchronousProcess fails here with a ClassCastException; null
    // clears the owner.
    this.ownerProcess = (IAsynchronousProcess) ownerProcess;
  }

  public void addLockInfo(URN lockInfo) {
    // Null URNs are ignored, so they never count in holdsLocks.
    if (lockInfo == null) {
      return;
    }
    lockInfos.add(lockInfo);
  }

  public Collection<URN> getLockInfos() {
    // Returns a copy, so callers cannot change the held locks through it.
    return new ArrayList<>(lockInfos);
  }

  public void removeLockInfo(URN bindName) {
    if (bindName == null) {
      return;
    }
    // List removal drops only the first equal URN, so a URN added twice is still held after one
    // removal.
    lockInfos.remove(bindName);
  }

  public void clearLockInfoMap() {
    lockInfos.clear();

  }

  public boolean holdsLocks() {
    return !lockInfos.isEmpty();
  }

  public boolean isRegainOk() {
    return regainOk;
  }

  public boolean isReleaseOk() {
    return releaseOk;
  }

  public void setRegainOk(boolean ok) {
    regainOk = ok;
  }

  public void setReleaseOk(boolean ok) {
    releaseOk = ok;
  }

  public boolean isRegainOkValid() {
    return regainOkValid;
  }

  public void setRegainOkValid(boolean valid) {
    regainOkValid = valid;
  }

}
