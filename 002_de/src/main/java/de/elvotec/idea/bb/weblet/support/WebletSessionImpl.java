/*
 * Web-tier session that keeps its own web state (HTTP session handle, error URL, cookie alias set,
 * request counter, replication timing) and hands the id, values, user data, cache, locale and
 * process infos to an inner IoletSession. The static config method must run before any destroy
 * with mode bit 2 or any user data change, because both use the static helper and resource binder
 * it sets. newInstance and init build a fresh inner session, and destroy(mode) either retires the
 * session or reinitialises it under the same id. Writes to the user and content keys pass through
 * assertion hooks, and the assignUser overloads all end in one private method that calls
 * AuthenticationUtils.
 */
package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.model.Modification;
import com.weldero.deliveryserver.clustercommunication.replication.model.SerializableModification;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.CoaException;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfoUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.base.ReservedSessionAttributes;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionImpl;
import de.elvotec.idea.bb.base.SessionThreadValues;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.cache.SmallCache;
import de.elvotec.idea.bb.client.ClientBroker;
import de.elvotec.idea.bb.client.WebletSessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSession;

/**
 * This class represents a session to use within application dispatchers.
 */
@RevisionInfo(
        revision = "$Revision: 68940 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class WebletSessionImpl extends SessionImpl implements WebFormConstants, WebletSession {

	private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.SESSION);

	private static final String WITHIN_LOGIN = "rde.withinlogin"; //$NON-NLS-1$

	private static final String WITHIN_STARTUPFRAMES = "rde.withinstartupframes"; //$NON-NLS-1$

	private static final long serialVersionUID = 1L;

	private static WebletSessionHelper webletSessionHelper;

	/**
	 * Fills the static helper and resource binder that are shared by every instance; destroy with
	 * mode bit 2 and clearUserSpecificSessionData dereference them.
	 */
	public static void config(ServiceConfigContext context) {
		webletSessionHelper = DSHelperProvider.get(WebletSessionHelper.class);
		resourceBinder = context.getService(ResourceBinder.class);
	}

	public static WebletSession newInstance(WebletSessionPoolType cacheType,
			String aSessionId) {

		// init runs before the session data object exists, so the null check in init skips the
		// clear on this first call.
		WebletSessionImpl result = new WebletSessionImpl();
		result.init(cacheType, aSessionId);
		result.setIdeaSessionData(new IdeaSessionDataImpl(result));

		return result;
	}

	private IoletSession ioletSession;

	private transient HttpSession httpSession;

	private String exceURL;

	private String lastExceURL;

	/**
	 * Holds the weblet aliases whose cookies have already been read for the current user; writers
	 * lock on the set itself, and it is emptied on init and on every user change.
	 */
	private final transient Set<String> cookieWebletAliasesRead = new HashSet<String>(3);

	/**
	 * Per-session request counter; init replaces it with a new zero counter on every
	 * (re)initialisation.
	 */
	private AtomicLong requestCount;

	private transient String remoteAddrKey;

	private IdeaSessionDataImpl ideaSessionData;

	/**
	 * Fresh empty list on each init, so ids added through addCoqId do not survive a destroy that
	 * reinitialises.
	 */
	private transient List<String> coqIds;

	private static ResourceBinder resourceBinder;

	private WebletSessionImpl() {
		// nothing todo

	}

	@Override
	public final void init(WebletSessionPoolType cacheType, String aSessionId) {
		// Created before super.init because the id, value, cache and locale accessors of this
		// class all delegate to this inner session.
		ioletSession = IoletSessionImpl.newInstance(cacheType, aSessionId, null);
		super.init(cacheType, aSessionId);

		if (ideaSessionData != null) {
			ideaSessionData.clear();
		}
		coqIds = new ArrayList<String>();
		httpSession = null;
		cookieWebletAliasesRead.clear();
		requestCount = new AtomicLong();
		remoteAddrKey = ""; //$NON-NLS-1$

	}

	@Override
	public IoletResponse executeIoletRequest(IoletRequest request) throws Exception {
		return ClientBroker.handleRequest(this, request);
	}

	@Override
	public void destroyAppServerSession() {
		try {
			// Mode 4 here has the same effect as the no-argument destroy, so the inner session's
			// id is dropped; a failure is only logged, never rethrown.
			getIoletSession().destroy(4);
		} catch (Exception ex) {
			logger.info("invalidateSession SID={} warning: problem while destroying the session", ex, //$NON-NLS-1$
					getId());
		}
	}

	public void buildAppServerSession() {
		// Keeps the current user data across the swap: a new inner session is built for the same
		// id and pool type, and the old user data is put on it.
		SessionUserData sessionUserData = ioletSession.getSessionUserData();
		ioletSession = IoletSessionImpl.newInstance(getCacheType(), getId(), null);
		ioletSession.setSessionUserData(sessionUserData);
	}

	@Override
	public void destroy() {
		destroy(4);
	}

	/**
	 * Mode is a bit set: bit 2 keeps the values and reinitialises with an anonymous user, bit 4
	 * discards the id. For example, mode 4 clears values, fires the close event and sets the id to
	 * null; mode 2 keeps values, re-inits under the same id and assigns the anonymous user; mode 0
	 * clears values and re-inits without assigning a user.
	 */
	@Override
	public void destroy(int mode) {
		logger.trace("WebletSession destroy sessionId={} mode={} done", getId(), mode); //$NON-NLS-1$
		// User and default project id are read before super.destroy and the value clearing, so the
		// close event can still report them.
		User oldSessionUser = getSessionUserData().getUser();
		String rdeDefaultProjectId = (String) getAttribute("rdeDefaultProjectId"); //$NON-NLS-1$
		super.destroy(mode);
		if (ideaSessionData != null) {
			ideaSessionData.clear();
		}
		// Pool type is taken before init, because init replaces the inner session it comes from.
		WebletSessionPoolType sessionPoolType = ioletSession.getCacheType();
		httpSession = null;
		if ((mode & 2) == 0) {
			ioletSession.getValues().clear();
		}
		fireOnSessionIsClosedEvent(oldSessionUser, rdeDefaultProjectId, getId());
		if ((mode & 4) > 0) {
			setId(null);
		} else {
			init(sessionPoolType, getId());
			if ((mode & 2) > 0) {
				webletSessionHelper.setAnonymousUser(this);

				// For a replicated session, queues a modification carrying null values under the
				// session key, plus whatever the helper appends, so other cluster nodes see the
				// reset.
				if (SessionUtils.isClusterReplicatable(this) && ClusterReplicationUtils.isActive()) {
					List<Modification> modifications = new ArrayList<Modification>();

					SerializableModification serializableModification = new SerializableModification(
							new ClusterReplicationKey(getId(), AttributeConstants.Source.SESSION.name()),
							null,
							null);
					modifications.add(serializableModification);

					webletSessionHelper.appendModificationList(this, modifications);

					ClusterReplicationUtils.addModitification(modifications);
				}
			}
		}
		logger.debug("WebletSession destroy sessionId={} mode={} done", getId(), mode); //$NON-NLS-1$
	}

	@Override
	public void setHttpSession(HttpSession aHttpSession) {
		httpSession = aHttpSession;
	}

	@Override
	@Deprecated
	public HttpSession getHttpSession() {
		// getLastAccessedTime throws IllegalStateException on an invalidated servlet session; that
		// case is logged at trace level and reported as null instead of returning a dead handle.
		HttpSession result = httpSession;
		if (result != null) {
			try {
				result.getLastAccessedTime();
			} catch (IllegalStateException e) {
				logger.trace("", e); //$NON-NLS-1$
				result = null;
			}
		}

		return result;
	}

	@Override
	public <T extends Serializable> T forceValue(String aName) {
		T o = getValue(aName);
		if (o == null && ideaSessionData != null) {
			o = (T) ideaSessionData.makeDefaultValue(aName);
		}
		return o;
	}

	@Override
	public Object forceSessionValueAssertions(String aName, Object aValue) {
		Object val = super.forceSessionValueAssertions(aName, aValue);
		try {
			if (aName.equals("idea.user.user")) { //$NON-NLS-1$
				// A different User object with the same login as the session's current user is
				// swapped for the current user, so edits land on the live object; differing hash
				// codes are used here to tell the two objects apart.
				if (aValue instanceof User
						&& getSessionUserData().getUser() != null
						&& ((User) aValue).getLogin() != null
						&& getSessionUserData().getUser().getLogin() != null
						&& ((User) aValue).getLogin().equals(getSessionUserData().getUser().getLogin())
						&& aValue.hashCode() != getSessionUserData().getUser().hashCode()) {
					logger.debug("WebletSession putValue name={}assertion: editing the user of actual session must be done on session.getUser() object", //$NON-NLS-1$
							aName);
					val = getSessionUserData().getUser();
				}
				logger.debug("WebletSession putValue name={}assertion: setting the user to edit removes all dependant session values", //$NON-NLS-1$
						aName);
				// Setting the user key in any way drops every value under the user and attribute
				// prefixes, even when the object was swapped.
				removeValues("idea.user."); //$NON-NLS-1$
				removeValues("idea.attr."); //$NON-NLS-1$
			} else if (aName.equals("xmaps.content")) { //$NON-NLS-1$
				if (aValue != null) {
					StandardContent old = (StandardContent) getValue(aName);
					// The current attribute is removed only when the content GUID changes, or when
					// no content was stored before; setting the same content again keeps it.
					if (old == null || !BasicStringTool.equals(old.getGuidString(), ((StandardContent) aValue).getGuidString())) {

						logger.debug("WebletSession putValue name={}assertion: If SESSION_CONTENT changes, SESSION_CURRENT_ATTR will be removed", //$NON-NLS-1$
								aName);
						removeValue("idea.icntattr.current"); //$NON-NLS-1$
					}
					// Content that fails the type-consistency check is turned into null, so the
					// value stored for the key is null.
					if (!BAO.StandardContent().checkTypeConsistence((StandardContent) aValue)) {
						logger.debug("WebletSession putValue name={}assertion: SESSION_CONTENT cannot be set with a content which is not type-consistent", //$NON-NLS-1$
								aName);
						val = null;
					}
				}

			}
		} catch (Exception ex) {
			logger.info("", ex); //$NON-NLS-1$
			logger.debug("WebletSession putValue name={}error while forceSessionValueAssertions", aName); //$NON-NLS-1$
		}

		return val;
	}

	@Override
	public boolean forceSessionValueAssertion(String name) {
		if (ReservedSessionAttributes.isKeyReserved(name)) {
			logger.fatal("WebletSession value assertion name:{}Reserved session attribute conflict", name); //$NON-NLS-1$
		}

		return "idea.user.user".equals(name) // $NON-NLS-1$
				|| "xmaps.content".equals(name); //$NON-NLS-1$
	}

	/**
	 * Accepts an Integer or a numeric String; a missing value, a non-numeric string or any other
	 * type (class cast) yields -1.
	 */
	public int getValueAsInteger(String aName) {
		try {
			Object value = getValue(aName);
			if (value == null) {
				return -1;
			}
			if (value instanceof Integer) {
				return ((Integer) value).intValue();
			}
			return Integer.parseInt((String) value);
		} catch (Exception ex) {
			logger.info("", ex); //$NON-NLS-1$
			return -1;
		}
	}

	@Override
	public IoletSession getIoletSession() {
		return ioletSession;
	}

	@Override
	public void setSessionUserData(SessionUserData sessionUserData) {

		// Must run before the new user data is put in place, since it reads the current user data
		// to clear its portal application instances.
		clearUserSpecificSessionData();

		// A null argument falls back to a fresh anonymous user with fixed user data; the login and
		// startup-frame flags are then left as they were.
		if (sessionUserData == null) {
			User user = BAO.User().newUser("anonymous"); //$NON-NLS-1$
			getIoletSession().setSessionUserData(new SessionFixUserData(user, null));

		} else {
			getIoletSession().setSessionUserData(sessionUserData);
			// Puts the login in the logging context and clears both flags, as a real user has
			// finished logging in.
			logger.mdcSet("user", sessionUserData.getUser().getLogin()); //$NON-NLS-1$

			setWithinLogin(false);
			setWithinStartupFrames(false);
		}
		// Runs for both branches so the locale attribute follows the newly set user.
		setAttribute("rdeCurrentLocale", LocaleUtils.toString(getLocale())); //$NON-NLS-1$

	}

	@Override
	public <T extends SessionUserData> T getSessionUserData() {
		return ioletSession.getSessionUserData();
	}

	private void clearUserSpecificSessionData() {
		synchronized (cookieWebletAliasesRead) {
			cookieWebletAliasesRead.clear();
		}
		((AbstractSessionUserData) getSessionUserData()).getSessionPortalApplicationData().clearPortalApplicationInstances(this);
		// Unbinds every resource bound under this session id.
		resourceBinder.unbind(getId());
	}

	@Override
	public <T extends IdeaSessionData> T getIdeaSessionData() {
		return (T) ideaSessionData;
	}

	public void setIdeaSessionData(IdeaSessionData ideaSessionData) {
		this.ideaSessionData = (IdeaSessionDataImpl) ideaSessionData;
	}

	/**
	 * The flag is stored as the string "true" when set and removed entirely when cleared; the
	 * getter tests it with isPositive, so absence means false.
	 */
	public void setWithinLogin(boolean val) {
		if (val) {
			putValue(WITHIN_LOGIN, "true"); //$NON-NLS-1$
		} else {
			removeValue(WITHIN_LOGIN);
		}
	}

	@Override
	public boolean getWithinLogin() {
		boolean result = BasicStringTool.isPositive(getValue(WITHIN_LOGIN));
		return result;
	}

	public void setWithinStartupFrames(boolean val) {
		if (val) {
			putValue(WITHIN_STARTUPFRAMES, "true"); //$NON-NLS-1$
		} else {
			removeValue(WITHIN_STARTUPFRAMES);
		}
	}

	@Override
	public boolean getWithinStartupFrames() {
		boolean result = BasicStringTool.isPositive(getValue(WITHIN_STARTUPFRAMES));
		return result;
	}

	@Override
	public String toString() {
		MemoryMonitorStringBuilder tempBuf = new MemoryMonitorStringBuilder();
		tempBuf.append("WebletSession "); //$NON-NLS-1$
		tempBuf.append(" IoletSession:").append(ioletSession); //$NON-NLS-1$
		tempBuf.append(" login="); //$NON-NLS-1$
		tempBuf.append(getLogin());

		tempBuf.append(" Session Start = "); //$NON-NLS-1$
		tempBuf.append(new Timestamp(creationTime).toString());
		tempBuf.append(" Last Access = "); //$NON-NLS-1$
		tempBuf.append(new Timestamp(lastAccessedTime).toString());
		tempBuf.append(" ").append(ideaSessionData); //$NON-NLS-1$
		// Interned string built through the memory-monitoring builder, containing the inner
		// session, login, start and last access times, and session data.
		return tempBuf.internString();
	}

	public void setExceURL(String url) {
		exceURL = url;
	}

	/**
	 * Without reset the URL is returned unchanged. With reset it is consumed and the same URL is
	 * not returned twice in a row: with exceURL "a" and lastExceURL null, the call returns "a" and
	 * stores "a" as last; if "a" is set again, the next reset call returns null.
	 */
	public String getExceURL(boolean reset) {
		String url = exceURL;
		if (reset) {
			if (exceURL != null && exceURL.equals(lastExceURL)) {
				url = null;
			} else {
				lastExceURL = exceURL;
			}
			exceURL = null;
		}
		return url;
	}

	public void addCookieWebletAliasesRead(String anAlias) {
		synchronized (cookieWebletAliasesRead) {
			cookieWebletAliasesRead.add(anAlias);
		}
	}

	public void removeCookieWebletAliasesRead(String anAlias) {
		synchronized (cookieWebletAliasesRead) {
			cookieWebletAliasesRead.remove(anAlias);
		}

	}

	public boolean hasToReadCookiesForWebletAlias(String anAlias) {
		// True until the alias has been added through addCookieWebletAliasesRead for the current
		// user.
		boolean result = !cookieWebletAliasesRead.contains(anAlias);
		logger.trace("Session hasToReadCookiesForWebletAlias seesion={} weblet={} hasToRead={}", getId(), anAlias, //$NON-NLS-1$
				result);
		return result;
	}

	@Override
	public int assignUserTrusted(String userLogin) {
		return assignUserTrusted(userLogin, null);
	}

	public int assignUserTrusted(String userLogin, String directorySevice) {
		return assignUser(userLogin, null, true, directorySevice, null);
	}

	public int assignUserTrusted(String userLogin, String directorySevice, String project, int sessionMultiplicityType) {
		return assignUser(userLogin, null, true, directorySevice, project, sessionMultiplicityType, null);
	}

	public int assignUser(String userLogin, String pwd) {
		return assignUser(userLogin, pwd, false, null, null);
	}

	public int assignUser(String userLogin, String pwd, String directoryService) throws CoaException {
		return assignUser(userLogin, pwd, false, directoryService, null);
	}

	public int assignUser(String userLogin, String pwd, String directoryService,
			String project, int sessionMultiplicityType) throws CoaException {
		return assignUser(userLogin, pwd, false, directoryService, project, sessionMultiplicityType, null);
	}

	/**
	 * Without a project, the multiplicity type -2 is passed on to the full method.
	 */
	public int assignUser(String userLogin, String pwd, boolean trusted, String directoryService,
			WebletRequest req) {
		return assignUser(userLogin, pwd, trusted, directoryService, null, -2,
				req);
	}

	public int assignUser(String userLogin, String pwd, boolean trusted, String directoryService,
			String project, int sessionMultiplicityType, WebletRequest req) {
		// All public overloads use the API authentication method; trusted logins pass no password.
		return assignUser(userLogin,
				pwd,
				trusted,
				directoryService,
				project,
				sessionMultiplicityType,
				AuthenticationConstants.AuthenticationMethod.API,
				req);
	}

	private int assignUser(String userLogin, String pwd, boolean trusted, String directoryService,
			String project, int sessionMultiplicityType,
			AuthenticationConstants.AuthenticationMethod authMethod,
			WebletRequest req) {
		int errorCode = 0;
		// Error -101 applies when there is no password for an untrusted login, when the session
		// has no user, or when the id is not public; && binds tighter than ||, so the first test
		// is the pair.
		if (pwd == null && !trusted || getSessionUserData().getUser() == null || !isPublicId()) {
			errorCode = -101;
		} else if (!getSessionUserData().getUser().getLogin().equals(userLogin)) {
			try {
				errorCode = AuthenticationUtils.handleLogin(this,
						(DSWebletRequest) req,
						userLogin,
						pwd,
						project,
						null,
						authMethod,
						(trusted ? AuthenticationConstants.AuthenticationStatus.OK : AuthenticationConstants.AuthenticationStatus.UNKNOWN),
						null,
						directoryService,
						sessionMultiplicityType,
						false);
			} catch (Exception ex) {
				logger.error("WebletSession assignUser", ex); //$NON-NLS-1$
				// Any exception from the login path is mapped to -501.
				errorCode = -501;
			}
		} else {
			logger.info("WebletSession assignUser - user '{}' already assigned to session", userLogin); //$NON-NLS-1$
		}
		return errorCode;
	}

	public ProcessInfo forceProcessKey(String key) {
		return ProcessInfoUtils.getCurrentProcessInfo(getIoletSession(), key);
	}

	public ProcessInfo getFirstProcessInfo() {
		return getIoletSession().getFirstProcessInfo();
	}

	public ProcessInfo getProcessInfo(String key) {
		// Returns null when the inner session has no process map or no entry for the key.
		Map<String, ProcessInfo> table = getProcessInfos();
		if (table != null) {
			return (table.get(key));
		} else {
			return null;
		}
	}

	private Map<String, ProcessInfo> getProcessInfos() {
		Map<String, ProcessInfo> result = getIoletSession().getProcessInfos();

		return result;
	}

	@Override
	public void setProcessInfos(Map<String, ProcessInfo> procInfos) {
		getIoletSession().setProcessInfos(procInfos);
	}

	public long getRequestCount() {
		return requestCount.get();
	}

	public void incRequestCount() {
		requestCount.incrementAndGet();
	}

	/**
	 * A null key returns null without consulting the inner session.
	 */
	public ProcessInfo removeProcessInfo(String processKey) {
		if (processKey == null) {
			return null;
		}
		return ProcessInfoUtils.removeProcessInfo(getIoletSession(), processKey);
	}

	@Override
	public String getRemoteAddrKey() {
		return remoteAddrKey;
	}

	@Override
	public void setRemoteAddrKey(String remoteAddrKey) {
		// A null argument is normalised to the empty string, so the getter never returns null.
		this.remoteAddrKey = remoteAddrKey;
		if (this.remoteAddrKey == null) {
			this.remoteAddrKey = ""; //$NON-NLS-1$
		}
	}

	@Override
	public long getCacheSize() {
		// A rough size estimate: the parent size is doubled, then session data size, URL length
		// and seven per alias are added. Example: parent 100, data 10, a 20-character URL and 2
		// aliases give 200 + 10 + 20 + 14 = 244.
		long result = super.getCacheSize() * 2;
		result += ideaSessionData == null ? 0 : ideaSessionData.size();
		result += exceURL == null ? 0 : exceURL.length();
		result += cookieWebletAliasesRead == null ? 0 : cookieWebletAliasesRead.size() * 7;
		return result;
	}

	private void fireOnSessionIsClosedEvent(User oldSessionUser, String prjId, String sessionId) {
		// No event fires without a user; project and session id are attached only when the project
		// id is non-empty.
		if (oldSessionUser != null) {
			EventContext eventCtx = oldSessionUser.getEventContext();

			if (prjId != null && prjId.length() != 0) {
				eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", prjId); //$NON-NLS-1$
				eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.SessionId", sessionId); //$NON-NLS-1$
			}
			FireEventUtils.fireEvent(null, "de.elvotec.idea.bb.event.OnSessionIsClosedEvent", eventCtx); //$NON-NLS-1$
		}
	}

	@Override
	public List<String> getCoqIds() {
		return coqIds;
	}

	@Override
	public void addCoqId(String coqId) {
		coqIds.add(coqId);
	}

	public void putValue(String key, Map<?, ?> map) {
		ioletSession.putValue(key, (Serializable) map);
	}

	public void putValue(String key, Collection<?> collection) {
		ioletSession.putValue(key, (Serializable) collection);
	}

	public void setNew() {
		// The last access time is set to -1 to mark the session as new.
		lastAccessedTime = -1;
	}

	@Override
	public long getInvalidationMarkTime() {
		// The mark time is read from the rde-rd:toBeInvalidated attribute; it is -1 when that
		// attribute is absent.
		long result = -1;
		Long l = (Long) getAttribute("rde-rd:toBeInvalidated"); //$NON-NLS-1$
		if (l != null) {
			result = l.longValue();
		}
		return result;
	}

	/**
	 * Time of the last replication; doReplicate compares it with the current time.
	 */
	private long lastSessionReplication;

	/**
	 * Modification count since the last replication; 256 or more forces doReplicate to return true
	 * regardless of time.
	 */
	private int totalModifications;

	@Override
	public void replicated() {
		// Called once a replication has happened; restarts both the time window and the
		// modification count.
		lastSessionReplication = System.currentTimeMillis();
		totalModifications = 0;
	}

	@Override
	public void markToReplicate() {
		// backdate the last replication so the time check in doReplicate() passes on the next call
		lastSessionReplication = System.currentTimeMillis() - BasicStringTool.Times.MIN.getValue() * 6;
	}

	@Override
	public boolean doReplicate() {
		// True when the session is replicatable and either 256 modifications have built up or at
		// least five minutes have passed, and the id is public. Example: replicated at t with 10
		// modifications, a call at t+3 minutes returns false, and one at t+5 minutes returns true.
		boolean result = SessionUtils.isClusterReplicatable(this);
		if (result && totalModifications < 256 && lastSessionReplication + BasicStringTool.Times.MIN.getValue() * 5 > System.currentTimeMillis()) {
			result = false;
		}
		return result && isPublicId();
	}

	// Delegating functions for IoletSession
	@Override
	public SmallCache getCache() {
		return ioletSession.getCache();
	}

	@Override
	public SessionThreadValues getSessionThreadValues() {
		return ioletSession.getSessionThreadValues();
	}

	@Override
	public WebletSessionPoolType getCacheType() {
		return ioletSession.getCacheType();
	}

	@Override
	public Map<String, Serializable> getValues() {
		return ioletSession.getValues();
	}

	@Override
	public <T> T getValue(String aName) {
		return (T) ioletSession.getValue(aName);
	}

	@Override
	public <T> T putValue(String aName, Serializable aValue) {
		return (T) ioletSession.putValue(aName, aValue);
	}

	@Override
	public <T> T removeValue(String aName) {
		return (T) ioletSession.removeValue(aName);
	}

	public Enumeration getAttributeKeysEnumeration() {
		return ioletSession.getAttributeKeysEnumeration();
	}

	public void removeValues(String prefix) {
		ioletSession.removeValues(prefix);
	}

	public String getGuidString() {
		return ioletSession.getGuidString();
	}

	@Override
	public Locale getSessionLocale() {
		return ioletSession.getSessionLocale();
	}

	@Override
	public void setSessionLocale(Locale aLocale) {
		ioletSession.setSessionLocale(aLocale);
	}

	@Override
	public String getId() {
		// The id lives in the inner session, so setId(null) during destroy and the new session
		// built by init are both reflected here.
		return ioletSession.getId();
	}

	@Override
	public void setId(String id) {
		ioletSession.setId(id);
	}

	@Override
	public String getFloatingSessionKey() {
		return ioletSession.getFloatingSessionKey();
	}

	@Override
	public void setFloatingSessionKey(String floatingSessionKey) {
		ioletSession.setFloatingSessionKey(floatingSessionKey);
	}

	public int getTimeout() {
		return ioletSession.getTimeout();
	}

	public int setTimeout(int timeoutInMins) {
		return ioletSession.setTimeout(timeoutInMins);
	}

	@Override
	public void putAllValues(Map<String, Serializable> map) {
		ioletSession.putAllValues(map);
	}

	public boolean isPublicId() {
		// Public id status comes from the inner session; assignUser and doReplicate both depend on
		// it.
		return ioletSession.isPublicId();
	}

	@Override
	public void setPublicId(boolean publicId) {
		ioletSession.setPublicId(publicId);
	}
}
