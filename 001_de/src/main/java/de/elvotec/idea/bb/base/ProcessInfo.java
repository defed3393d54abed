package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.process.IProcessInfo;
import de.elvotec.idea.util.DatastructuresFactory;
import de.elvotec.idea.util.i18n.BasicCisResourceBundle;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * ProcessInfo sammelt die Informationen ueber einen Asynchronen Prozess.
 * Alle wichtigen Informationen werden hier gehalten: <br>
 * processKey + sessionId : zur Identifikation<br>
 * returnToUrl : Ruecksprungadresse<br>
 * status: Status des Prozesses<br>
 * progressAttribut, progressValue, progressEndValue: Fortschrittsanzeige<br>
 * report: Sammelt alle gemeldeten Fehler, Warnungen und Prozessinformationen<br>
 * lastActionTime: Zeitpunkt der letzten Aktion<br>
 * returnValue: Rueckgabewert des Prozesses<br>
 */
@RevisionInfo(revision = "$Revision: 1.52 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ProcessInfo implements Serializable, IProcessInfo
{
	private static final long serialVersionUID = 7079473871625052128L;

	private final static Logger loggingLogger = LoggerFactory
			.getLogger(BasicLoggerConstants.LOGGING);
	private final static Logger not_specifiedLogger = LoggerFactory
			.getLogger(BasicLoggerConstants.NOT_SPECIFIED);

	private static final String ERR_PREFIX = "#ERR#";

	private boolean isErrorReport;
	private int lastReportedEntry = 0;
	private IAsynchronousProcess ownerProcess;
	private String processKey ;
	private String sessionId ;
	private String returnToUrl ;
	private volatile String status;
	private String statusDisplay;
	private List<String> report ;
	private volatile long lastActionTime ;
	private String progressAttribute;
	private String progressValue;
	private String progressEndValue;
	private String errorStatus ;
	private Object returnValue ;
	private long lastEntryTime;
	private volatile boolean shallStop;
	private volatile boolean shallPause;

	/**
	 * Anzeige, ob ein Prozess abgebrochen werden darf: 0 = JA (Standardwert), 1 = NEIN, darf vorruebergehend nicht abgebrochen werden, 2 = NEIN, darf generell (fuer die ganze Zeit) nicht abgebrochen werden
	 */
	private int cancelMode;
	private volatile int errors ;
	private volatile int warnings ;
	private volatile int counter;
	private volatile long processInsertTime;
	private volatile long processStartTime;
	private String processName;
	private String callerName;
	private Collection<URN> lockInfos;

	private boolean releaseOk = true;
	private boolean regainOk = true;
	private boolean regainOkValid = false;
	private boolean goDirectToReturnURL;

	/**
	 * resource bundle
	 */
	private CisResourceBundle rsrc;


	/**
	 * Fabrik Methode
	 */
	public static ProcessInfo newInstance(String aProcessKey, String aReturnToUrl)
	{
		ProcessInfo result = new ProcessInfo(aProcessKey, aReturnToUrl);
		// init() runs after the constructor and resets processKey and returnToUrl to null, so both
		// are set again afterwards.
		result.init();	// Initialisation outside construction.
		result.setProcessKey(aProcessKey);
		result.setReturnToUrl(aReturnToUrl);
		return result;
	}

	/**
	 * Fabrik Methode
	 */
	public static ProcessInfo newInstance(String aProcessKey)
	{
		ProcessInfo result = new ProcessInfo(aProcessKey);
		result.init();	// Initialisation outside construction.
		result.setProcessKey(aProcessKey);
		return result;
	}

	private ProcessInfo(String aProcessKey, String aReturnToUrl)
	{
	  this(aProcessKey);
	  this.returnToUrl = aReturnToUrl;
	  // Long.MIN_VALUE marks a start time that has not been set yet.
	  this.processStartTime = Long.MIN_VALUE;
	  this.processName = "";
	}

	private ProcessInfo(String aProcessKey)
	{
		this.processKey = aProcessKey;
		not_specifiedLogger.trace("new ProcessInfo  processKey={}", new Object[]{processKey}); //$NON-NLS-1$
	}

	/*
	 * Setzt die Attribute auf ihre Initialwerte zurueck.
	 */
	@Override
	public final void init()
	{
		this.isErrorReport = false;
		this.processKey = null;
		this.sessionId = null;
		this.returnToUrl = null;
		// Goes through setStatus so statusDisplay is filled in as well.
		this.setStatus("AsynchNone");
		this.report = null;
		this.lastActionTime = 0;
		this.progressAttribute = null;
		this.progressValue = null;
		this.progressEndValue = null;
		this.errorStatus = null;
		this.returnValue = null;
    this.shallStop = false;
    this.cancelMode = 0;
		this.errors = 0;
		this.warnings = 0;
		this.counter = 0;
		this.callerName = null;
		// Always a fresh empty list, so the lock methods never see null after init().
		this.lockInfos = new ArrayList<URN>();
		this.goDirectToReturnURL = false;
	}

	@Override
  public String getProcessKey()
	{
		return this.processKey;
	}


	/**
	 * @return Returns the sessionId.
	 */
	@Override
  public String getSessionId()
	{
		return this.sessionId;
	}


	/**
	 * @param aValue The sessionId to set.
	 */
	@Override
  public void setSessionId(String aValue)
	{
		this.sessionId = aValue;
	}

	/**
	 * @param rsrc sets Cis resource bundle object
	 */
	@Override
  public void setCisResourceBundle(CisResourceBundle rsrc){
		this.rsrc = rsrc;
	}

	public CisResourceBundle getCisResourceBundle(){
		return this.rsrc;
	}

	/**
		 * @return Returns the returnToUrl.
		 */
		@Override
  public String getReturnToUrl()
		{
			return this.returnToUrl;
		}

		/**
		 * @param aValue The returnToUrl to set.
		 */
		public void setReturnToUrl(String aValue)
		{
			this.returnToUrl = aValue;
		}

	/**
	 * @return Returns the status.
	 */
	@Override
  public String getStatus()
	{
		return this.status;
	}


	/**
	 * @param aValue The status to set.
	 */
	@Override
  public void setStatus(String aValue)
	{
		// es kann sein, dass nachdem eine Wiederaufnahme fehlgeschlagen ist, der naechste Prozess nur shallPause() setzt
		//  Gegenmassnahme: In diesem Fall wird der Status auf "AsynchPaused" gesetzt
		if ("AsynchPausing".equals(aValue) && "AsynchContinueFailed".equals(this.status))
			this.status = "AsynchPaused";
		else
			this.status = aValue;
		// Built from the stored status, which may differ from aValue after the
		// pausing/continue-failed substitution.
		this.statusDisplay = "status="+ status;
	}

	@Override
  public void setGoDirectToReturnUrl(boolean goDirect)
	{
		goDirectToReturnURL = goDirect;
	}

	@Override
	public boolean isGoDirectToReturnUrl()
	{
		return goDirectToReturnURL;
	}

	/**
	 * @return Returns the errors.
	 */
	@Override
  public int getErrors()
	{
		return this.errors;
	}


	/**
	 * @param aValue The errors to set.
	 */
	@Override
  public void setErrors(int aValue)
	{
		this.errors = aValue;
	}

	@Override
  public int incrErrors()
	{
		return ++this.errors;
	}

	/**
	 * @return Returns the warnings.
	 */
	@Override
  public int getWarnings()
	{
		return this.warnings;
	}


	/**
	 * @param aValue The warnings to set.
	 */
	@Override
  public void setWarnings(int aValue)
	{
		this.warnings = aValue;
	}

	@Override
  public int incrCounter()
	{
		return ++this.counter;
	}

	@Override
	public int getCounter()
	{
		return this.counter;
	}

	@Override
  public void clearCounter()
	{
		this.counter = 0;
	}

	/**
	 * @return Returns the shallStop.
	 */
	@Override
  public boolean getShallStopNoPauseCheck()
	{
		return shallStop;
	}

	/**
	 * @return if the coaProcess shall stop
	 */
	@Override
  public boolean getShallStop()
	{   if (ownerProcess != null)
		{
			setLastActionTime(System.currentTimeMillis());
			// Reading the stop flag counts as activity, so polling keeps lastActionTime current.
			return ownerProcess.isToTerminate() || shallStop;
		}

		return shallStop;
	}

	/**
	 * @param aFlag The shallStop to set.
	 */
	@Override
  public void setShallStop(boolean aFlag)
  {
	  // While cancelMode is 1 or 2 the request is silently dropped, including setShallStop(false).
	  if (cancelMode == 0) {
		  shallStop = aFlag;
		  if ((ownerProcess) != null && aFlag) {
			  ownerProcess.setToTerminate();
		  }
	  }
  }


  @Override
  public void setCancelMode(int aMode)
  {
   cancelMode = aMode;
  }

  @Override
  public void noCancel()
  {
   // 2 means never cancellable for the whole run.
   cancelMode= 2;
  }

	 @Override
	 public void noCancelTemp(){
	    // 1 means temporarily not cancellable; allowedCancel() restores 0.
	    cancelMode= 1;
	 }

  @Override
  public void allowedCancel()
  {
   cancelMode = 0;
  }


  @Override
  public int getCancelMode()
  {
   return cancelMode;
  }


  @Override
  public boolean isCancelAllowed()
  {
   return (cancelMode == 0);
  }


	/**
	 * @return Returns the statusDisplay.
	 */
	@Override
  public String getStatusDisplay()
	{
		return this.statusDisplay;
	}


	/**
	 * @param aValue The statusDisplay to set.
	 */
	@Override
  public void setStatusDisplay(String aValue)
	{
		this.statusDisplay = aValue;
	}


	/**
	 * @return Returns the report.
	 */
	@Override
  public List<String> getReport()
	{
		// Anhaengen der Fehlerausgaben des Prozesses an den toplevel Report.
		// Fuer diese Ausgaben wurde "#ERR#" vorangestellt.
		if ((this.report != null) && (this.isErrorReport))
		{
			String val ;
			// Length of "#ERR#", so substring(size) strips exactly the prefix.
			int size = ERR_PREFIX.length();
			// Returns a new list with normal lines first and the prefixed error lines after them
			// between two separator lines; the stored report stays unchanged.
			List<String> rep = new ArrayList<>();
			List<String> errRep = new ArrayList<>();
			errRep.add("=====================================================\n\n");
			for (Iterator<String> iter = this.report.iterator(); iter.hasNext(); )
			{
				val = iter.next();
				if (val.startsWith(ERR_PREFIX))
				{
					// Fehlerausgabe des Unterprozesses gefunden. "#ERR#" entfernen.
					errRep.add(val.substring(size));
				}
				else
				{
					rep.add(val);//hier normale Ausgaben, die im toplevel dominieren.
				}
			}
			errRep.add("======================== ERRORS ======================\n");
			rep.addAll(errRep);
			return rep;
		}
		return this.report;
	}

	/**
	 * Fuegt Konsolenausgabe als Fehler an.
	 * Der Fehlerausgabe wird "#ERR#" vorangestellt.
	 * @param aValue
	 */
	@Override
  public void addToErrorReport(String aValue)
	{
		this.isErrorReport = true;
		addToReport(ERR_PREFIX+aValue);
	}

	@Override
	public boolean isErrorReport()
	{
		return this.isErrorReport;
	}

	/**
	 * Fuegt Konsolenausgabe hinzu.
	 * @param aValue
	 */
	@Override
  public void addToReport(String aValue)
	{
		if (aValue != null)
		{
			if (this.report == null)
			{
				this.lastReportedEntry = 0;
				// Created lazily; a null report means nothing was reported since the last reset.
				this.report = DatastructuresFactory.getList("reddot.report.list.impl");
			}
			if (loggingLogger.isDebugEnabled())
			{
				// Only at debug level: for example, entries at 1000 ms and 1250 ms get "
				// [duration:250]" on the second.
				aValue = appendTiming(aValue);
			}
			// Every stored entry ends with exactly one trailing newline added here, so
			// reportToString can concatenate entries directly.
			if (aValue.endsWith("\n"))
				this.report.add(aValue);
			else
				this.report.add(aValue+"\n");
		}
	}

	private String appendTiming(String outputLine)
	{
		long currentEntryTime = System.currentTimeMillis();
		// lastEntryTime 0 means no earlier entry, so the first line gets no duration.
		if (lastEntryTime != 0L)
		{
			outputLine = outputLine + " [duration:" + (currentEntryTime - lastEntryTime) + "]";
		}
		lastEntryTime = currentEntryTime;
		return outputLine;
	}


	@Override
  public void addToReport(List<String> aList)
	{
		if (aList != null)
		{
			// Replaces the whole report instead of appending, and does not reset
			// lastReportedEntry, so reportToString may skip entries or fail if the new list is
			// shorter.
			this.report = DatastructuresFactory.getList("reddot.report.list.impl");
			this.report.addAll(aList);
		}
	}


	@Override
  public void resetReport()
	{
		// Resets the incremental-output position together with the list.
		this.lastReportedEntry = 0;
		if (this.report != null)
		{
			this.report.clear();
		}
		this.report = null;
		this.isErrorReport = false;
	}


	/**
	 * @return Returns the lastActionTime.
	 */
	@Override
  public long getLastActionTime()
	{
		return this.lastActionTime;
	}


	/**
	 * @param aValue The lastActionTime to set.
	 */
	@Override
  public void setLastActionTime(long aValue)
	{
		this.lastActionTime = aValue;
	}


	/**
	 * @return Returns the progressAttribute.
	 */
	@Override
  public String getProgressHeader()
	{
		return this.progressAttribute;
	}


	/**
	 * @param aValue The progressAttribute to set.
	 */
	@Override
  public void setProgressHeader(String aValue)
	{
		this.progressAttribute = aValue;
	}


	/**
	 * @return Returns the progressValue.
	 */
	@Override
  public String getProgressDetail()
	{
		return this.progressValue;
	}


	/**
	 * @param aValue The progressValue to set.
	 */
	@Override
  public void setProgressDetail(String aValue)
	{
		// reportToString advances lastReportedEntry, so the position is restored afterwards and
		// the entries are still returned later.
		int reported = this.lastReportedEntry;
		not_specifiedLogger.trace("ProcessInfo progressValue {}", new Object[]{reportToString()}) ;
		this.lastReportedEntry = reported;
		this.progressValue = aValue;
	}


	/**
	 * @return Returns the progressEndValue.
	 */
	@Override
  public String getProgressStatusLine()
	{
		return this.progressEndValue;
	}


	/**
	 * @param aValue The progressEndValue to set.
	 */
	@Override
  public void setProgressStatusLine(String aValue)
	{
		this.progressEndValue = aValue;
	}


	@Override
  public String getErrorStatus()
	{
		return this.errorStatus;
	}

	@Override
  public void setErrorStatus(String aValue)
	{
		this.errorStatus = aValue;
	}

 /**
  * @return Returns the returnValue.
  */
  @Override
  public Object getReturnValue()
  {
    return this.returnValue;
  }

 /**
  * @param aValue The returnValue to set.
  */
  @Override
  public void setReturnValue(Object aValue)
  {
    this.returnValue = aValue;
  }

/*
 * Liefert die Prozessinformation und die seit dem letzten Aufruf neu hinzugekommenen Report-Eintraege.
 */
	@Override
  public String reportToString()
	{
		StringBuilder result = new StringBuilder("processInfo session="+this.getSessionId()+(shallStop?" shallStop":"")+" key="+processKey+"["+status+"/"+statusDisplay+"]: "+progressAttribute+"="+progressValue+" :=:" + progressEndValue + (errorStatus!=null?" errorStatus="+ errorStatus:" ") + (returnValue != null?" returnValue="+ returnValue:" ") + (returnToUrl != null?" returnToUrl="+ returnToUrl:" ")+"\n");
		if (this.report != null)
		{
			int toReport = this.report.size();
			// Emits only entries added since the previous call; each call consumes them.
			for (int i = lastReportedEntry; i < toReport; i++)
			{
				result.append(this.report.get(i));
			}
			lastReportedEntry = toReport;
		}
		String ret = result.toString();
		return ret;
	}

	@Override
  public String getProcessName()
	{
		return this.processName;
	}

	@Override
  public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	@Override
  public String getCallerName()
	{
		return callerName;
	}

	@Override
  public void setCallerName(String callerName)
	{
		this.callerName = callerName;
	}

	@Override
  public void setProcessKey(String processKey)
	{
	  this.processKey = processKey ;
	}


	@Override
  public long getProcessInsertTime()
	{
		return processInsertTime;
	}

	@Override
  public void setProcessInsertTime(long processInsertTime)
	{
		this.processInsertTime = processInsertTime;
	}

	@Override
  public long getProcessStartTime()
	{
		return processStartTime;
	}

	@Override
  public void setProcessStartTime(long processStartTime)
	{
		this.processStartTime = processStartTime;
	}

	@Override
  public boolean getShallPause()
	{
		return shallPause;
	}

	@Override
  public void setShallPause(boolean shallPause)
	{
		// The status changes even for setShallPause(false).
		setStatus("AsynchPausing");
		this.shallPause = shallPause;
	}

	@Override
  public IAsynchronousProcess getOwnerProcess()
	{
		return ownerProcess;
	}

	@Override
  public void setOwnerProcess(IAsynchronousProcess ownerProcess)
	{
		this.ownerProcess = ownerProcess;
	}

	@Override
  public void setOwnerProcess(Object ownerProcess)
	{
		this.ownerProcess = (IAsynchronousProcess) ownerProcess;
	}

	@Override
  public void addLockInfo(URN lockInfo)
	{
		if (lockInfo == null)
		{
			return;
		}
		lockInfos.add(lockInfo);
	}

	@Override
  public Collection<URN> getLockInfos()
	{
		// Returns a copy so callers cannot modify the internal lock list.
		return new ArrayList<URN>(lockInfos);
	}

	@Override
  public void removeLockInfo(URN bindName)
	{
		if (bindName == null)
		{
			return;
		}
		lockInfos.remove(bindName);
	}

	@Override
  public void clearLockInfoMap()
	{
		lockInfos.clear();
	}

	@Override
  public boolean holdsLocks()
	{
		return ! lockInfos.isEmpty();
	}

	@Override
  public boolean isRegainOk()
	{
		return regainOk;
	}

	@Override
  public boolean isReleaseOk()
	{
		return releaseOk;
	}

	@Override
  public void setRegainOk(boolean ok)
	{
		regainOk = ok;
	}

	@Override
  public void setReleaseOk(boolean ok)
	{
		releaseOk = ok;
	}

	@Override
  public boolean isRegainOkValid()
	{
		return regainOkValid;
	}

	@Override
  public void setRegainOkValid(boolean valid)
	{
		regainOkValid = valid;
	}
}
