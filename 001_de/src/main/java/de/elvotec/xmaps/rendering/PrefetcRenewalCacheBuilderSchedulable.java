package de.elvotec.xmaps.rendering;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionParameterHandler;
import de.elvotec.idea.bb.client.TooManySessionsException;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Asynchronous invoker
 */
@RevisionInfo(revision = "$Revision: 67718 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PrefetcRenewalCacheBuilderSchedulable extends AuthenticatedSchedulable {
    private static final Logger asynchronous_processingLogger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);

    public PrefetcRenewalCacheBuilderSchedulable() {
    }

    public void init() {

    }

    @Override
    public String getTaskQueue() {
        return "Renewal Cache Entry Process";
    }

    /** {@inheritDoc} */
    @Override
    public String writeReport() {
        return "rde.log";
    }

    /**
     * Returns the lease time until it can only be canceled forcefully.
     * Cf. {@link AsynchronousProcessService#PREFERRED_LEASE_INTERVAL}
     * 
     * @return the time in milliseconds after which it is allowed to cancel this process
     * @see AsynchronousProcessService#PREFERRED_LEASE_INTERVAL
     * @see de.elvotec.idea.apiutil.exception.ProcessNotCancelledException
     */
    @Override
    public long getPreferredLeaseInterval() {
        return -1;
    }

    /**
     * Permissibly, a hint which numeric value for the new thread priority should be assumed
     * Cf. {@link AsynchronousProcessService#PROCESS_PRIORITY}
     */
    private int processPriority = Thread.MIN_PRIORITY;

    /**
     * Returns the process priority. Cf. {@link AsynchronousProcessService#PROCESS_PRIORITY}
     * 
     * @return the priority
     */
    @Override
    public int getProcessPriority() {
        return processPriority;
    }

    /**
     * Sets the process priority. Cf. {@link AsynchronousProcessService#PROCESS_PRIORITY}
     * 
     * @param processPriority the priority to set
     */
    @Override
    public void setProcessPriority(int processPriority) {
        this.processPriority = processPriority;
    }

    /**
     * mustRegisterThread chooses between registering a new thread and reusing the current thread
     * info. The finally block undoes whichever of the two was done.
     */
    @Override
    public void runMe(boolean mustRegisterThread) {
        if (mustRegisterThread) {
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
        } else {
            ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
        }
        try {

            String projectName = getExtraParameters().get("project");
            String stylesheet = getExtraParameters().get("stylesheet");
            String xml = getExtraParameters().get("xml");

            PrefetchRenewalCacheBuilder pcb = new PrefetchRenewalCacheBuilder();
            Project project = ProjectPropertyUtils.getProject(projectName);

            ParameterHandler requestParameterHandler = new MapParameterHandler();
            ParameterHandler sessionParameterHandler = new MapParameterHandler();
            ParameterHandler userParameterHandler = new MapParameterHandler();

            RenderingUtils.prepareRequest(requestParameterHandler, projectName, stylesheet, xml);

            // Prefixes route extra parameters into separate maps: "request-x" becomes request
            // parameter x, and likewise for the "session-" and "user-" prefixes. Keys without one
            // of these prefixes are ignored here.
            for (Map.Entry<String, String> e : getExtraParameters().entrySet()) {
                if (e.getKey().startsWith("request-")) {
                    requestParameterHandler.addParameter(e.getKey().substring("request-".length()), e.getValue());
                } else if (e.getKey().startsWith("session-")) {
                    sessionParameterHandler.addParameter(e.getKey().substring("session-".length()), e.getValue());
                } else if (e.getKey().startsWith("user-")) {
                    userParameterHandler.addParameter(e.getKey().substring("user-".length()), e.getValue());
                }
            }

            for (Locale locale : project.getLocales()) {
                // Each locale gets its own copy of the request parameters, so nothing the builder
                // adds for one locale carries over to the next.
                ParameterHandler requestLocaleParameterHandler = new MapParameterHandler(new HashMap<String, String[]>(requestParameterHandler.getParameters()));
                SessionParameterHandler sph = new SessionParameterHandler(getIoletSession());
                // The session and user parameters are written into the shared iolet session again
                // on every locale pass, which restores them before each execute.
                for (String key : sessionParameterHandler) {
                    String[] values = sessionParameterHandler.getParameterValues(key);
                    ((ParameterHandler) sph).setParameter(key, values);
                }
                ParameterHandler userLocaleParameterHandler = getIoletSession().getUserParameterHandler();
                for (String key : userParameterHandler) {
                    String[] values = userParameterHandler.getParameterValues(key);
                    userLocaleParameterHandler.setParameter(key, values);
                }
                pcb.execute(getIoletSession(), projectName, stylesheet, xml, locale, requestLocaleParameterHandler);
            }

        } catch (PrefetchRenewalCacheBuilder.PrefetchException ex) {
            asynchronous_processingLogger.warn("{}", ex.toString());
            return;
        } catch (AccessNotGrantedException ex) {
            asynchronous_processingLogger.warn("", ex);
            return;
        } catch (TooManySessionsException ex) {
            asynchronous_processingLogger.warn("", ex);
            return;
        } finally {
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            } else {
                ResourceBinder.getInstance().unbind(ThreadCenter.getThreadInfo());
            }
            // The session id binding is always released, on every exit path.
            ResourceBinder.getInstance().unbind(getIoletSession().getId());
        }
    }

    @Override
    public void run() {
        runMe(true);
    }

    @Override
    public void setTerminationPriority(int priority) {
        // ignored
    }

    /**
     * Returns the termination priority to inform the executing host environment about the ability of this process to be terminated, cancelled or killed.
     * Releasing hosts should first terminate processes with high values of termination priority, starting from maximum{@link Integer#MAX_VALUE}.
     * Therefore the following rule should be applied: Processes, which have already done more work should not be terminated easily.
     * This implementation simply returns the minimum integer value,
     * meaning the process is not terminatable.
     * 
     * @return the preference to terminate this process: <code>[{@link Integer#MIN_VALUE}..{@link Integer#MAX_VALUE}]</code>
     */
    @Override
    public int getTerminationPriority() {
        // Integer.MIN_VALUE marks this process as not terminatable.
        return Integer.MIN_VALUE;
    }

    /**
     * Compares another {@link IAsynchronousProcess asynchronous process}!
     * 
     * @return -1 if the other process information is routed first
     * .................0 if they are equivalent
     * .................1 if this process information is routed first
     * @see Comparable
     */
    @Override
    public int compareTo(Object o) {
        // A non-process is ordered after this one.
        int compValue = -1; // Routed first if the other process information is not an asynchronous process.

        if (o instanceof IAsynchronousProcess) {
            // Cast the object to a process.
            IAsynchronousProcess process = (IAsynchronousProcess) o;
            // Compares the termination priorities of the other and this process.
            compValue = Integer.compare(process.getTerminationPriority(), getTerminationPriority());
        }
        return compValue;
    }

    /**
     * Authenticates the weblet session, i.e. checks whether the returned session is authenticated.<br>
     * The login "anonymous" is bound to the server's anonymous user without further checks.
     * 
     * @return <code>true</code> if the authentication has been successful,
     *         <code>false</code> otherwise
     */
    @Override
    public boolean authenticate() {
        boolean result;
        // An "anonymous" login skips credential checks and binds the server's anonymous user, with
        // null as the second argument.
        if ("anonymous".equals(getLogin())) {
            ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
            User user = DBReplicationVisitor.defaultReplicate(serverInfo.getAnonymousUser());
            getIoletSession().setSessionUserData(new SessionFixUserData(user, null));
            result = true;
        } else {
            result = super.authenticate();
        }
        return result;
    }

    /**
     * Positively informs the authentication process by setting the external status to OK
     * and clearing the password parameter.
     */
    @Override
    public void additionalAuthenticationParameters(IoletRequest request) {
        super.additionalAuthenticationParameters(request);

        // Marks the external status as OK and removes the password, so the request carries no
        // credential.
        request.setParameter("txExtstatus", AuthenticationConstants.AuthenticationStatus.OK);
        request.setParameter("txPassword", null);
    }

}
