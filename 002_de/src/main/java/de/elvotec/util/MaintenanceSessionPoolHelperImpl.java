/*
 * Hands out iolet sessions that run maintenance work under administrator rights for the current
 * thread's requestor. getIoletSession prefers the iolet session of the requestor's own weblet
 * session if its user holds both administrator roles. Otherwise it pops a pooled session or builds
 * a new one with a SessionAdmin user, installs it as the thread's requestor and remembers the
 * previous requestor. returnIoletSession puts such sessions back on the stack for their pool type
 * and restores that previous requestor, so the two calls pair up on the same thread. config must
 * run first, because it creates the per-type stacks and fetches the session helper.
 */
package de.elvotec.util;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.roles.RolesConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.EnumMap;
import java.util.Map;
import java.util.Stack;

@RevisionInfo(revision = "$Revision: 65566 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MaintenanceSessionPoolHelperImpl implements MaintenanceSessionPoolHelper {

    private static Logger logger = LoggerFactory.getLogger(LoggerConstants.USER);

    /**
     * Session value key that records which pool stack a session belongs to; returnIoletSession
     * uses it to pick the stack.
     */
    private static final String CACHETYPE = "rde.session.cachetype";
    /**
     * List of iolet sessions for reuse
     */
    private final Map<WebletSessionPoolType, Stack<IoletSession>> ioletSessions = new EnumMap<WebletSessionPoolType, Stack<IoletSession>>(WebletSessionPoolType.class);

    /** Counter for created sessions (for debug only) */
    private int ioletSessionCounter = 0;

    /**
     * Set in config; getRequestor relies on it.
     */
    private SessionHelper sessionHelper;

    @Override
    public void config(ServiceConfigContext context) {
        // Only IDEA and XMAPS get stacks, so getIoletSession or returnIoletSession for any other
        // type finds no stack.
        ioletSessions.put(WebletSessionPoolType.IDEA, new Stack<IoletSession>());
        ioletSessions.put(WebletSessionPoolType.XMAPS, new Stack<IoletSession>());
        sessionHelper = DSHelperProvider.get(SessionHelper.class);
    }

    @Override
    public Requestor getRequestor(final IoletSession session) {
        Requestor requestor = null;
        if (session != null) {
            // A null session gives a null requestor; otherwise the lookup is delegated to the
            // session helper.
            requestor = sessionHelper.getRealSession(session);
        }
        return requestor;
    }

    @Override
    public WebletSession getWebletSession(final WebletSessionPoolType cacheType) {
        // Returns null when the thread has no thread info, no requestor, or a requestor without an
        // id; otherwise the weblet session for that id is taken from the pool.
        ThreadInfo info = ThreadCenter.getThreadInfo();
        WebletSession session = null;
        if (info != null) {
            Requestor requestor = info.getRequestor();
            if (requestor != null && requestor.getId() != null) {
                WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton().get(WebletSessionPool.class);
                session = webletSessionPool.getWebletSession(cacheType, requestor.getId(), true);
            }
        }
        return session;
    }

    @Override
    public IoletSession getIoletSession(final WebletSessionPoolType cacheType) {
        IoletSession result = null;

        WebletSession webletSession = getWebletSession(cacheType);
        if (webletSession != null) {
            result = webletSession.getIoletSession();
        }
        // The thread's own iolet session is kept only if its user has both the administrator and
        // the project administrator role; if either is missing, a maintenance session is used
        // instead.
        if (result == null //
                || !BAO.User().hasRole(result.getSessionUserData().getUser(), RolesConstants.KnownRole.ADMINISTRATOR.name()) //
                || !BAO.User().hasRole(result.getSessionUserData().getUser(), RolesConstants.KnownRole.PROJECT_ADMINISTRATOR.name())) {
            // reuse a pooled maintenance session if available
            synchronized (ioletSessions) {
                // Pops under the map's lock, so two threads never receive the same pooled session.
                if (!ioletSessions.get(cacheType).empty()) {
                    result = ioletSessions.get(cacheType).pop();
                }
            }

            // A popped session whose user fails the same role check is dropped rather than pushed
            // back.
            if (result == null //
                    || !BAO.User().hasRole(result.getSessionUserData().getUser(), RolesConstants.KnownRole.ADMINISTRATOR.name()) //
                    || !BAO.User().hasRole(result.getSessionUserData().getUser(), RolesConstants.KnownRole.PROJECT_ADMINISTRATOR.name())) {
                // Nothing found? Create new one and flag invisible
                result = newIoletSession(ThreadCenter.getThreadInfo().getRequestor().getId());
                result.putValue(CACHETYPE, cacheType);
                // The new user gets only the administrator role. Its SessionAdmin login is what
                // returnIoletSession checks before pooling.
                User administrator = BAO.User().newUser("SessionAdmin");
                administrator.setName("SessionAdmin " + this.getClass().getName());
                BAO.User().addRole(administrator, RolesConstants.KnownRole.ADMINISTRATOR.name());
                result.setSessionUserData(new SessionFixUserData(administrator, result.getSessionUserData()));
                // Set after the user data is replaced, so the requestor type applies to the new
                // SessionFixUserData wrapper.
                result.getSessionUserData().setRequestorType(Requestor.RequestorType.TEMP);
                result.putValue(CACHETYPE, cacheType);
                // Counts only sessions built here, for the log line below.
                ioletSessionCounter++;
                logger.info("SessionHelper create new internal maintenance-session nr={}", new Object[] {ioletSessionCounter});
            }

            ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
            // The maintenance session, pooled or new, takes over the current requestor's id.
            result.setId(threadInfo.getRequestor().getId());

            // save current requestor for later restore
            result.putValue("xmaps.previousRequestor", threadInfo.getRequestor());
            // Set this session (as much as possible) in sessionholder used by
            // calling thread
            threadInfo.setRequestor(result);
        }
        // If the thread's own session passed the role check, it is returned unchanged and the
        // thread's requestor is not replaced.
        return result;
    }

    @Override
    public void returnIoletSession(final IoletSession session) {
        // Only sessions whose user logs in as SessionAdmin are pooled; sessions that
        // getIoletSession took from the thread's own weblet session are ignored here.
        if (session != null //
                && ("SessionAdmin".equals(session.getSessionUserData().getUser().getLogin()))) {
            // The stack is chosen by the CACHETYPE value stored when the session was built.
            ioletSessions.get(session.getValue(CACHETYPE)).push(session);

            // The requestor that getIoletSession saved is put back on the thread.
            ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
            // restore previous requestor
            threadInfo.setRequestor((Requestor) session.getValue("xmaps.previousRequestor"));
        }
    }

    @Override
    public IoletSession newIoletSession(final WebletSessionPoolType cacheType) {
        IoletSession result = null;

        // Unlike getIoletSession, this makes no role check: the thread's own iolet session is
        // returned whenever one exists.
        WebletSession webletSession = getWebletSession(cacheType);
        if (webletSession != null) {
            result = webletSession.getIoletSession();
        }

        if (result == null) {
            // Nothing found? Create new one and flag invisible
            result = newIoletSession(ThreadCenter.getThreadInfo().getRequestor().getId());
            result.putValue(CACHETYPE, cacheType);
        }
        return result;
    }

    @Override
    public IoletSession newIoletSession(String sessionId) {
        // Instantiated by reflection from the class whose name is the IoletSession interface name
        // plus Impl.
        IoletSession session = (IoletSession) ReflectionHelper.newInstance("MaintenanceSessionPoolHelperImpl.newIoletSession", IoletSession.class.getName() + "Impl");
        // Always initialised as an IDEA session, whatever pool type the caller later records under
        // CACHETYPE.
        session.init(WebletSessionPoolType.IDEA, sessionId);
        session.getSessionUserData().setRequestorType(Requestor.RequestorType.TEMP);
        return session;
    }
}
