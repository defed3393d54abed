/*
 * Runs a scheduled background task under a configured user and lets it be paused, resumed or
 * stopped from another thread. The controller sets flags through pauseProcess, continueProcess,
 * setContinueAction and setToTerminate. The worker calls isToTerminate at its own checkpoints, and
 * that call blocks while the task is paused, refreshing the lease each second. Before waiting it
 * can unlock chosen resources through the lock service, it relocks them on resume, and it writes
 * status and report lines into the attached ProcessInfo. authenticate logs in through the task's
 * session, and processExtraParameters rewrites the parameter map using session-bound inline
 * expressions.
 */
package de.elvotec.idea.apiutil.app.process;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.asynch.NullValueChoiceProvider;
import de.elvotec.idea.asynch.ValueChoiceProvider;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@RevisionInfo(
        revision = "$Revision: 66393 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public abstract class AuthenticatedSchedulable implements Schedulable, EventObject {
	
	/**
	 * Receives exceptions that are otherwise swallowed, logged at info level with an empty
	 * message.
	 */
	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Receives task progress, authentication outcomes and per-parameter trace output.
     */
    private static final Logger asynchronous_processingLogger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);

    public AuthenticatedSchedulable() {

    }
    
    private boolean taskActive = false;

    private String taskAlias = "";

    private String name = "";

    private String taskDescription = "";

    private String currentQueue = null;

    private String login = "";

    private Password password = new Password();

    private IoletSession session = null;

    private boolean interactive = false;

    private boolean processComplete = false;

    private boolean inProcess = false;

    private long processCompletedAt = 0;

    /**
     * Set only by setToTerminate and never cleared in this class; once it is true, isToTerminate
     * returns true and any pause wait ends.
     */
    private boolean toTerminate = false;

    /**
     * Setting this flag does nothing by itself; the pause takes effect only when the worker next
     * calls isToTerminate, which then blocks.
     */
    private boolean paused = false;

    /**
     * Starts at -1, the same value as NO_LEASE_REQUIRED. isToTerminate sets it to the current time
     * each second while paused, and otherwise raises it to the ProcessInfo's last action time.
     */
    private long currentLease = -1;

    /**
     * May stay null, because isToTerminate, addToReport and releaseResources check for it. A task
     * without a ProcessInfo can still pause and resume, but it releases no locks and records no
     * status.
     */
    private ProcessInfo processInfo = null;

    private String processInfoKey = "";

    private String scheduledQueue = "";

    private String stopReason = null;

    // Resource Locking
    private boolean releaseResourcesOnPause = true;

    /**
     * Stays -1 until setContinueAction is called. isToTerminate treats only 0 specially, putting a
     * resumed task straight back into the paused state.
     */
    private int continueAction = -1;

    // names of resources that have been released while the process is paused
    private final Collection<URN> currentlyReleasedLocks = new HashSet<URN>();

    /**
     * Names the locks that may be released on pause; null or empty means nothing is released. A
     * name is unlocked only if the ProcessInfo also lists it as held.
     */
    private URN[] resourcesToBeReleased = null;

    /**
     * Null until setExtraParameters is called; while it is null, processExtraParameters does
     * nothing and returns null.
     */
    private Map<String, String> extraParams;

    /**
     * Both services are looked up from the startup singleton once for each instance, when it is
     * constructed.
     */
    private final LockService lockService = (LockService) Startup.getDiscoverSingleton().get(DSLockService.class);

    private final ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
    
    /**
     * Internal Method for Authenticating the configured user.
     *
     * @return - true if user could be authenticated, else
     *         false; - true if we are already connected
     */
    @Override
	public boolean authenticate() {
        if (isInteractive()) {
            // we are already connected
            return true;
        } else {

            asynchronous_processingLogger.info("Asynchronous Tasks [AuthenticatedSchedulable::authenticate]Authenticating User, login={}, for Import Task, name={}", new Object[]{getLogin(), getName()});

            // The request targets the authentication iolet alias with action "AuthenticateUser"
            // and carries the configured login.
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IAUTH, "AuthenticateUser", getLogin());

            // The stored password is decrypted here and sent in plain form as a request parameter,
            // together with the scheduler authentication method.
            String pw = getPassword().getDecryptedPassword();
            request.setParameter("txPassword", pw);
            request.setParameter("txAuthMethod", AuthenticationConstants.AuthenticationMethod.SCHEDULER);

            // A subclass hook that runs after the password and method are set but before
            // remote_ip, so an override cannot keep its own remote_ip value.
            additionalAuthenticationParameters(request);

            // Any failure resolving the server address is only logged, and the request is still
            // sent without remote_ip.
            try {
                request.setParameter("remote_ip", serverInfo.getServerIpAddress().getHostAddress());
            } catch (Exception ex) {
                logLogger.info("", ex);
            }

            try {
                // Needs a session set through setIoletSession. With a null session this line
                // throws a NullPointerException, which the catch below turns into a false result.
                IoletResponse response = session.executeIoletRequest(request);
                // Any reply value that is not a User counts as failure, and its toString text goes
                // into the log.
                if (!(response.getValue() instanceof User)) {
                    // authentication failed
                    asynchronous_processingLogger.info("Asynchronous Tasks [AuthenticatedSchedulable::authenticate]Authenticating User for Import Task, name={} failed. {}", new Object[]{getName(), response.getValue().toString()});
                    return false;
                }
                User retUser = (User) response.getValue();
                // Even a returned User gets access only when its status from BAO is exactly 3;
                // every other status logs the refusal and returns false.
                boolean accessGranted = BAO.User().getAuthStatus(retUser) == 3;
                if (accessGranted) {
                    asynchronous_processingLogger.info("Asynchronous Tasks [AuthenticatedSchedulable::authenticate]Authenticating User for Import Task, name={} succeeded", new Object[]{getName()});
                } else {
                    asynchronous_processingLogger.info("Asynchronous Tasks [AuthenticatedSchedulable::authenticate]Authenticating User for Import Task, name={} failed. ACCESS NOT GRANTED", new Object[]{getName()});
                }
                return accessGranted;
            } catch (Exception ae) {
                // Exceptions are printed and traced, then fall through to the final return false.
                ae.printStackTrace(Console.err);
                asynchronous_processingLogger.trace("Asynchronous Tasks [AuthenticatedSchedulable::authenticate] Authenticating User for Import Task, name={} failed", ae, new Object[]{getName()});
            }
        }
        return false;
    }

    @Override
	public IoletSession getIoletSession() {
        return session;
    }

    @Override
	public String getLogin() {
        return login;
    }

    @Override
	public Password getPassword() {
        return password;
    }

    @Override
	public boolean isInteractive() {
        return interactive;
    }

    @Override
	public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
	public void setIoletSession(IoletSession session) {
        this.session = session;
    }

    @Override
	public void setLogin(String login) {
        this.login = login;
    }

    @Override
	public void setPassword(Password password) {
        this.password = password;
    }

    /*
      * Query/Set the process Completion status
      * A running process sets the processComplete status
     */

    @Override
	public boolean isInProcess() {
        return inProcess;
    }

    @Override
	public boolean isProcessComplete() {
        return processComplete;
    }

    @Override
	public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    @Override
	public void setProcessComplete(boolean processComplete) {
        this.processComplete = processComplete;
    }

    @Override
	public void setProcessCompletedAt(long processCompletedAt) {
        this.processCompletedAt = processCompletedAt;
    }

    @Override
	public long getProcessCompletedAt() {
        return processCompletedAt;
    }

    /*
    * Query/Set the requested process Pause status
    * This is a request and it is up to the worker thread
    * to pause itself in isToTerminate()
     */

    @Override
	public void continueProcess() {
        paused = false;
    }

    /**
     * Returns the current lease time stamp.
     */
    @Override
	public long getCurrentLease() {
        return currentLease;
    }

    /**
     * sets the current lease time stamp.
     */
    public void setCurrentLease(long currentLease) {
        this.currentLease = currentLease;
    }

    @Override
	public ProcessInfo getProcessInfo() {
        return processInfo;
    }

    @Override
	public boolean isPaused() {
        return paused;
    }

    @Override
	public boolean isToTerminate() {
        // releaseOk is reused for two results: first the release outcome stored with setReleaseOk,
        // later the regain outcome stored with setRegainOk.
        boolean releaseOk;
        if (paused) {
            releaseOk = true;
            // Release happens once on entering the pause, before any waiting, so other tasks can
            // take the named locks while this one is idle.
            if(isReleaseResourcesOnPause()) {
            	StringBuilder releaseReport = new StringBuilder();
                releaseOk = releaseResources(releaseReport);
                if (processInfo != null) {
                    processInfo.addToReport(releaseReport.toString());
                }
            }
            if (processInfo != null ) {
                processInfo.setStatus("AsynchPaused");
                processInfo.addToReport("Paused at " + new Date().toString()+"\n");
                processInfo.setReleaseOk(releaseOk);
            }
            // The outer loop repeats only when a regain fails, when continueAction is 0, or when
            // an interrupt ends the inner wait early.
            while (paused && !toTerminate) {
                // wait until the process is continued or terminated
                synchronized (this) {
                    try {
                        // A status of AsynchContinueFailed is left in place so observers can still
                        // see why the task fell back into the pause.
                        if (processInfo != null  && !"AsynchContinueFailed".equals(processInfo.getStatus())) {
                            processInfo.setStatus("AsynchPaused");
                        }
                        while (paused && !toTerminate) {
                            // Nothing in this class calls notify, so each wait ends by its
                            // one-second timeout (the value of PAUSE_POLL_INTERVAL). A continue or
                            // terminate request is therefore noticed within about a second, and
                            // the lease is refreshed on each pass.
                            this.wait(1000);
                            setCurrentLease(System.currentTimeMillis());
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace(Console.ignore);
                    }
                }
                if (toTerminate) {
                    // user decided to terminate the process
                    break;
                } else if(this.continueAction==0 ) {
                    // With continueAction 0, a continueProcess call is undone at once, so the task
                    // stays paused until it is terminated or the action changes.
                    paused = true;
                    if (processInfo != null) {
                        processInfo.setStatus("AsynchPaused");
                    }
                } else {
                    // check if resources have to be re-locked
                    if( (currentlyReleasedLocks!=null) && (currentlyReleasedLocks.size() >0)) {
                        StringBuilder reactReport = new StringBuilder();
                            releaseOk = regainResources(reactReport);
                        if (processInfo != null) {
                            processInfo.setStatus("AsynchContinuing");
                            processInfo.addToReport("Process resumed at " + new Date().toString()+"\n");
                            processInfo.addToReport(reactReport.toString());
                            processInfo.setRegainOk(releaseOk);
                            processInfo.setRegainOkValid(true);
                        }
                        if (!releaseOk) {
                            // restart waiting - locks are now already released
                            if (processInfo != null) {
                                processInfo.setStatus("AsynchContinueFailed");
                            }
                            StringBuilder dummy = new StringBuilder();
                            // Locks regained before a partial failure are unlocked again, so a
                            // paused task does not keep only some of its resources; the release
                            // report is discarded.
                            releaseResources(dummy);
                            // reset paused because some resource could not be regained
                            paused = true;
                            continue;
                        } else {
                            if (processInfo != null) {
                                processInfo.setStatus("AsynchRunning");
                            }
                            // Success means every released lock was regained, so the task resumes
                            // with status AsynchRunning.
                            break;
                        }
                    } else {
                        // Nothing was released on pause, so resuming needs no relocking.
                        if (processInfo != null) {
                            processInfo.addToReport("Process resumed at " + new Date().toString()+"\n");
                            processInfo.setStatus("AsynchRunning");
                        }
                        break;
                    }
                }
            }
        } else {
            if (processInfo != null) {
                // While running, the lease only moves forward and follows the ProcessInfo's last
                // action time; it is never lowered.
                if (processInfo.getLastActionTime() > currentLease) {
                    currentLease = processInfo.getLastActionTime();
                }
            }
        }
        return toTerminate;
    }

    @Override
	public void pauseProcess() {
        paused = true;
    }

    @Override
	public void setProcessInfo(ProcessInfo processInfo) {
        this.processInfo = processInfo;
        // A null argument throws NullPointerException here. The ProcessInfo is linked back to this
        // task as its owner.
        this.processInfo.setOwnerProcess(this);
    }

    @Override
	public void setToTerminate() {
        this.toTerminate = true;
    }

    @Override
	public String getProcessInfoKey() {
        return processInfoKey;
    }

    @Override
	public void setProcessInfoKey(String processInfoKey) {
        this.processInfoKey = processInfoKey;
    }

    @Override
	public void addToReport(String line) {
        if (processInfo != null) {
            processInfo.addToReport(line);
        }
    }

    @Override
	public String getScheduledQueue() {
        return scheduledQueue;
    }

    @Override
	public void setScheduledQueue(String scheduledQueue) {
        this.scheduledQueue = scheduledQueue;
    }

    @Override
	public boolean isTaskActive() {
        return taskActive;
    }

    @Override
	public void setTaskActive(boolean active) {
        taskActive = active;
    }

    @Override
	public void setTaskAlias(String taskAlias) {
        this.taskAlias = taskAlias;
    }

    @Override
	public String getTaskAlias() {
        return taskAlias;
    }

    @Override
	public void setTaskDescription(String description) {
        taskDescription = description;
    }

    @Override
	public String getTaskDescription() {
        return taskDescription;
    }

    @Override
	public String getCurrentQueue() {
        return currentQueue;
    }

    @Override
	public void setCurrentQueue(String currentQueue) {
        this.currentQueue = currentQueue;
    }

    @Override
	public String getStopReason() {
        return stopReason;
    }

    @Override
	public void setStopReason(String stopReason) {
        this.stopReason = stopReason;
    }

    @Override
	public boolean regainResources(StringBuilder report) {

        // Returns true with nothing to do when no lock is waiting to be regained.
        if (currentlyReleasedLocks == null || currentlyReleasedLocks.isEmpty()) {
            report.append("No locks to regain.\n");
            return true;
        }

        boolean ok = true;
        Collection<URN> toRemove = new ArrayList<URN>();
        for (URN urn : currentlyReleasedLocks)
        {
            // for each lock in the currentlyReleasedLocks array
            // a try is made to lock it exclusively
            report.append("Regaining lock= ").append(urn).append("\n");
            // commit decides in finally whether the lock counts as regained; only the catch branch
            // clears it.
            boolean commit = true;
            try {
                lockService.lock(urn, LockType.WRITE);
                commit = true;
                ok &= true;
            } catch (Exception e) {
                logLogger.info("", e);
                report.append("Problem regaining lock: ").append(e.toString()).append("\n");
                commit = false;
                ok &= false;
            } finally {
               if (commit) {
                    report.append("Lock ").append(urn).append(" regained.\n");
                    ok &= true;
                    // Only locks regained successfully are dropped from the set, so failed ones
                    // stay for the next attempt.
                    toRemove.add(urn);
               } else {
                   ok &= false;
               }
            }
        }
        // Removal waits until after the loop because removing from the HashSet while iterating it
        // would throw ConcurrentModificationException. The result is false if any single lock
        // failed.
        currentlyReleasedLocks.removeAll(toRemove);
        return ok;
    }

    @Override
	public boolean releaseResources(StringBuilder report) {
        boolean ok = true;
        // Without a ProcessInfo nothing is released and the result stays true.
        if (processInfo != null) {
            if (!this.processInfo.holdsLocks()) {
                report.append("No locks held.\n");
                return true;
            }

            if ((resourcesToBeReleased == null) || (resourcesToBeReleased.length == 0)) {
                report.append("No locks to be released.\n");
                return true;
            }

            // Copying the array into a set gives constant-time lookups, and duplicate names
            // collapse to one.
            Set<URN> namesSet = new HashSet<URN>();
            namesSet.addAll(Arrays.asList(resourcesToBeReleased));

            // Only locks that are both held according to ProcessInfo and named in
            // resourcesToBeReleased are unlocked. Example: held {A,B,C} and named {B,D} unlocks
            // only B, and D is ignored.
            Collection<URN> tmpMap = this.processInfo.getLockInfos();
            for (URN urn : tmpMap)
            {
                if (namesSet.contains(urn)) {
                    // for each lock to be released a call to unlock() is made
                    report.append("Releasing lock[").append(urn).append("].");
                    boolean commit = false;
                    try {
                        lockService.unlock(urn);
                        commit = true;
                        ok &= true;
                    } catch (Exception e) {
                        logLogger.info("", e);
                        ok &= false;
                    } finally {
                        if (commit) {
                            report.append(" Ok.\n");
                            ok &= true;
                            // A successfully unlocked name is recorded for regainResources, and a
                            // repeated release adds no duplicate because the collection is a set.
                            currentlyReleasedLocks.add(urn);
                        } else {
                            report.append(" Failed.\n");
                            ok &= false;
                        }
                    }
                }
            }
        }
        return ok;
    }

    @Override
	public boolean isReleaseResourcesOnPause() {
        return releaseResourcesOnPause;
    }

    @Override
	public void setReleaseResourcesOnPause(boolean releaseResourcesOnPause, URN[] resourcesToBeReleased) {
        // Both values take effect at the next pause, because release happens only when
        // isToTerminate enters the paused branch.
        this.releaseResourcesOnPause = releaseResourcesOnPause;
        this.resourcesToBeReleased = resourcesToBeReleased;
    }

    @Override
	public void setContinueAction(int continueAction)
    {
        // Read only by isToTerminate after a resume, where 0 means stay paused and any other value
        // allows resumption.
        this.continueAction = continueAction;
    }

    @Override
	public Map<String, String> getExtraParameters() {
        return extraParams;
    }


    @Override
	public void setExtraParameters(Map<String, String> params) {
        this.extraParams = params;
    }

    @Override
	public Object processExtraParameters() {
        // Parsing needs both a session and parameters; otherwise the map is left untouched and
        // null is returned.
        if ((session != null) && (extraParams != null)) {
            StringBuilder buff = new StringBuilder();

            {
                // The parser is bound to this task's session, so inline expressions resolve
                // against that session's data.
                InlineFunctionParser inlineParser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session));
                // collect the parsed entries into a new map because the map can't be changed whilst running through its entries
                Map<String, String> newMap = new HashMap<String, String>();
                Iterator<Map.Entry<String, String>> params = extraParams.entrySet().iterator();
                String key;
                String value;
                asynchronous_processingLogger.trace("Process={}: Processing Extra Parameters ", new Object[]{taskAlias});

                while (params.hasNext()) {
                    try {
                        Map.Entry<String, String> entry = params.next();
                        key = entry.getKey();
                        value = entry.getValue();
                        asynchronous_processingLogger.trace("Process={}: Extra Parameter, Key={}Value before parsing={}", new Object[]{taskAlias, key, value});
                        try {

                            // Keys as well as values are expanded, so two keys that expand to the
                            // same text end up as one entry, and whichever is processed later
                            // wins.
                            key = inlineParser.replaceInlineExpression(key);
                            value = inlineParser.replaceInlineExpression(value);
                            newMap.put(key, value);
                            asynchronous_processingLogger.trace("Process={}: Extra Parameter, Key={}Value after parsing={}", new Object[]{taskAlias, key, value});

                        } catch (Exception e) {
                            logLogger.info("", e);
                            // An entry that fails to parse is left out of the new map and
                            // described in the returned text.
                            buff.append("Problem processing param=").append(key).append(", value=").append(value).append(", Exception=").append(e.toString());
                        }
                    } catch (Exception e) {
                        logLogger.info("", e);
                        buff.append(e.toString());
                    }
                }
                // The old map is emptied before being replaced, so a caller still holding the map
                // from getExtraParameters sees it become empty.
                this.extraParams.clear();
                this.extraParams = newMap;
            }
            // Returns null when every entry parsed, otherwise the StringBuilder with the collected
            // problem descriptions.
            return (buff.length() == 0) ? null : buff;
        } else {
            return null;
        }
    }

    @Override
    public void runMe() {
        runMe(false);
    }
    
    // event object implementation
    @Override
	public EventContext getEventContext() {
        EventContext result = EventContextFactory.newInstance();
        // The same object is stored under two context keys, one for the event-object role and one
        // for the asynchronous-process role.
        result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", this);
        result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.IAsynchronousProcess", this);
        return result;
    }

    @Override
	public String getName() {
        return name;
    }

    @Override
	public String[][] getJobSelectAdditionalParameters() {
        // An empty array means no extra job selection parameters; subclasses can override to add
        // some.
        return new String[0][];
    }

    // event object implementation
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.event.api.EventObject#getEventObjectName()
     */
    @Override
	public String getEventObjectName() {
        return getName();
    }

    @Override
	public void setName(String name) {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.apiutil.app.process.Schedulable#getValueChoiceProvider()
     */
    @Override
    public ValueChoiceProvider getValueChoiceProvider() {
        // A new provider is returned on each call.
        return new NullValueChoiceProvider();
    }

    protected void logCallParameters(final String processMessage) {

        // Does nothing unless trace logging is on. Each entry gets its own trace line, and the
        // buffer is cleared and reused between entries; an empty map logs a single debug line
        // instead.
        if (asynchronous_processingLogger.isTraceEnabled()) {
            Iterator<Map.Entry<String,String> > entries = extraParams.entrySet().iterator();
            if (entries.hasNext()) {
                StringBuilder buff = new StringBuilder(256);
                Map.Entry<String,String> entry;

                while (entries.hasNext()) {
                    entry = entries.next();
                    buff.append("Key=").append(entry.getKey()).append(", Value=").append(entry.getValue());
                    asynchronous_processingLogger.trace("{}", new Object[]{buff.toString()});
                    buff.setLength(0);
                }
            } else {
                asynchronous_processingLogger.debug("** No Parameters set **", new Object[]{} );
            }
        }
    }
    
    /**
     * Empty by default. authenticate calls it with the request already holding login, password and
     * method, so overrides can add further parameters.
     */
    public void additionalAuthenticationParameters(IoletRequest request) {
    }
}
