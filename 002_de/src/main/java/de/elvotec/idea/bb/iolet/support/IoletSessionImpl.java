package de.elvotec.idea.bb.iolet.support;

import de.elvotec.api.CoaException;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfoFactory;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.ReservedSessionAttributes;
import de.elvotec.idea.bb.base.SessionConstants;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionImpl;
import de.elvotec.idea.bb.base.SessionThreadValues;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.cache.SmallCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.pam.GUIDUtils;
import de.elvotec.idea.bb.server.ServerBroker;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * The IoletSession implementation.
 *
 */
@RevisionInfo(
        revision="$Revision: 68940 $",
        name="$Name: 16.0.0.687_201612052302 $"
)
public class IoletSessionImpl extends SessionImpl implements IoletSession {

    /**
     * Logger for this class
     */
    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.SESSION);
    /**
     * Serialization.
     */
    private static final long serialVersionUID = 0x1;
    /**
     * Session timeout in minutes.
     */
    private int defaultTimeout;
    /**
     * Process infos.
     */
    private transient Map<String, ProcessInfo> processInfos;
    /**
     * Session to thread values.
     */
    private SessionThreadValues sessionThreadValues;
    /**
     * Cache for session scope use.
     */
    private SmallCache scopeSessionCache;
    /**
     * Application specific session user data.
     */
    private transient SessionUserData sessionUserData;
    private WebletSessionPoolType cacheType;
    /**
     * Session specific values.
     */
    private final SessionValues values;
    /**
     * GUID.
     */
    private String guidString;
    /**
     * The session id.
     */
    private String sessionId;
    /**
     * The locale for this session.
     */
    private Locale sessionLocale;
    /**
     * Session Key of a "floating" session with a specific http author.
     */
    private String floatingSessionKey;
    /**
     * Is this session public or a local one.
     */
    private boolean publicId = true;

    /**
     * Returns the correct implementation of IoletSession according to the given cache type.
     * @param cacheType the cache type
     * @param aSessionId the session id
     * @param httpSession http session
     * @return an IoletSession instance
     */
    public static IoletSession newInstance(WebletSessionPoolType cacheType, String aSessionId, HttpSession httpSession) {
        // A thread without a public id always gets the thread-bound store, whatever the cache
        // type; only IDEA and XMAPS are accepted for public-id threads.
        SessionValueFactory.StoreType storeType = SessionValueFactory.StoreType.DEFAULT;
        if (ThreadCenter.getThreadInfo().isPublicId()) {
            switch (cacheType) {
                case IDEA:
                    storeType = SessionValueFactory.StoreType.MAP;
                    break;
                case XMAPS:
                    storeType = SessionValueFactory.StoreType.MAP;
                    break;
                default:
                    throw new IllegalArgumentException("cache type= '" + cacheType.name() + "' not supported!");
            }
        } else {
            storeType = SessionValueFactory.StoreType.NONPUBLICID;
        }
        // The store must exist before init runs, because init already writes the session id value
        // through putValue.
        IoletSessionImpl result = new IoletSessionImpl(SessionValueFactory.newInstance(aSessionId, storeType, httpSession));
        result.init(cacheType, aSessionId);
        return result;
    }
        
    /**
     * Default constructor.
     */
    public IoletSessionImpl() {
        // Builds a plain map store with no session id; init is not called, so id, cache, thread
        // values and process infos stay null until it is.
        this(SessionValueFactory.newInstance(null, SessionValueFactory.StoreType.DEFAULT, null));
    }
    
    /**
     * Default hidden constructor.
     * @param values the session values store
     */
    private IoletSessionImpl(SessionValues values) {
        this.values = values;
        // Starts with a fresh user record so getSessionUserData never returns null right after
        // construction.
        this.sessionUserData = new SessionFixUserData(BAO.User().newUser(), null);
    }

    /**
     * Initialize this instance.
     * @param cacheType the cache type
     * @param aSessionId a session id
     */
    @Override
    public void init(WebletSessionPoolType cacheType, String aSessionId) {
        this.cacheType = cacheType;
        this.sessionId = aSessionId;

        // Tags log output of this thread with the session id for diagnostic context.
        logger.mdcSet("session", this.sessionId);

        // Stored before super.init so the id value is already present when the base class
        // initializes.
        this.putValue("rde-rd:sid", this.sessionId);
        this.sessionLocale = LocaleUtils.getDefaultLocale();
        // The guid is reset here and regenerated by forceGuidString at the end of init.
        this.guidString = null;
        this.scopeSessionCache = new SmallCache("session:"+aSessionId);
        this.sessionThreadValues = new SessionThreadValues(this);
        this.processInfos = new ConcurrentHashMap<>();

        super.init( cacheType, aSessionId );

        // Default of 60 minutes, used by getTimeout only while no session user is set.
        this.defaultTimeout = 60;
        logger.trace("Constructor locale={}", new Object[] { LocaleUtils.toString(sessionLocale) });
        // Runs last so every init, including a re-init, ends with a fresh guid.
        forceGuidString();
    }
    /**
     * Executes a session specific call.
     * @param request the client request
     * @return the response for this request
     */
    @Override
    public IoletResponse executeIoletRequest(IoletRequest request) throws Exception {
        IoletResponse response = ServerBroker.handleRequest(this, request);
        // Remote execution failures come back wrapped in the response; they are rethrown so
        // callers see them as exceptions rather than as a value.
        if ( response != null && IoletUtils.isException( response ) && response.getValue() instanceof RemoteExecutionException ) {
            throw ((RemoteExecutionException)response.getValue());
        }
        return response;
    }
    @Override
    public final Object forceSessionValueAssertions( String aName, Object aValue ) {
        // Changes apply only to the "idea.user.user" key; every other name keeps the value the
        // base class returns.
        Object val = super.forceSessionValueAssertions( aName, aValue );
            if (aName.equals( "idea.user.user" ) ) {
            // A different object for the same login as the current session user is replaced by the
            // session user itself, so edits stay on one instance.
            if ( ( aValue instanceof User ) && ( getSessionUserData().getUser() != null ) && ( ( User )aValue ).getLogin().equals( getSessionUserData().getUser().getLogin() ) && ( aValue.hashCode() != getSessionUserData().getUser().hashCode() ) ) {
                logger.debug("IoletSession putValue name={} assertion: editing the user of actual session must be done on session.getUser() object", new Object[]{aName});
                    val = getSessionUserData().getUser();
            }
            // Always true inside this block: setting the user to edit drops all "idea.user." and
            // "idea.attr." values, including any previous "idea.user.user".
            if (aName.equals( "idea.user.user" ) ) {
                logger.debug("IoletSession putValue name={} assertion: setting the user to edit removes all dependant session values", new Object[]{aName});
                    removeValues( "idea.user." );
                    removeValues( "idea.attr." );
                }
        }
        return val;
    }
    @Override
    public boolean forceSessionValueAssertion( String name ) {
        // Only "idea.user.user" bypasses the reserved-key substitution in putValue.
        return "idea.user.user".equals( name );
    }
    @Override
    public final void destroy() {
        // Mode 4 is passed on to destroy(int) unchanged; its meaning is defined by the base class.
        destroy(4);
    }
    @Override
    public void destroy(int mode) {
        super.destroy( mode ); 
        // Iterates a copy from getValues, so the clear below cannot disturb the loop.
        for(Iterator<Serializable> elements = getValues().values().iterator(); elements.hasNext(); ) {
            Serializable element = elements.next();
            // LivelinkSession values are detected by class name and logged out via reflection
            String classname = "LivelinkSession";
            // Matched by class name only, so any class whose name contains "LivelinkSession" gets
            // its declared logout called.
            if(element.getClass().getName().contains( classname )) {
                try {
                    Method m = element.getClass().getDeclaredMethod( "logout" );
                    ReflectionHelper.invoke( "Session.destroy", m, element, new Object[0] );
                }
                catch ( Exception ex ) {
                    // A failed logout is only logged, so one bad value cannot stop the session
                    // from being destroyed.
                    logger.info("Session.destroy: invoke LivelinkSession.logout {}", ex, new Object[]{element});
                }
            }
        }
        this.values.clear();
        User user = BAO.User().newUser();
        // The old user data is handed to the new one, and the session is left with a fresh empty
        // user instead of null.
        this.sessionUserData = new SessionFixUserData( user, this.sessionUserData );
        scopeSessionCache.clear();
    }

    /**
     * Creates the string representation of this session.
     * @return the string representation of this session
     */
    @Override
    public String toString() {
        MemoryMonitorStringBuilder tempBuf = new MemoryMonitorStringBuilder();
        tempBuf.append("IoletSession ");
        tempBuf.append(" Session Id = ");
        tempBuf.append(this.sessionId);
        tempBuf.append(" Session Start = ");
        // creationTime is in milliseconds since the epoch, as Timestamp expects.
        tempBuf.append(new Timestamp(this.creationTime).toString());
        tempBuf.append(" Values = { ");
        getValuesAsString(tempBuf);
        tempBuf.append(" } ");
        tempBuf.append(" User = { ");
        if (getSessionUserData().getUser() != null)  {
            tempBuf.append(getSessionUserData().getUser().toString());
        }
        else  {
            tempBuf.append(" null ");
        }
        tempBuf.append(" } ");
        tempBuf.append(" Locale = ");
        LocaleUtils.append(tempBuf, this.sessionLocale);
        // The string is interned, so identical session descriptions share one instance.
        String ioSessionString = tempBuf.internString();
        return ioSessionString;
    }

    /**
     * All assignUser variants, assignUserTrusted and getHttpSession always throw; this session
     * type does not support these operations.
     */
    public int assignUser(String userLogin, String pwd) {
        throw new CoaException( "assignUser(String,String) not allowed for this type of session." );
    }

    public int assignUser( String userLogin, String pwd, String directoryService )  throws CoaException {
        throw new CoaException( "assignUser( String, String, String ) not allowed for this type of session." );
    }

    public int assignUser( String userLogin, String pwd, String directoryService, String project, int sessionMultiplicityType )  throws CoaException {
        throw new CoaException( "assignUser( String, String, String ) not allowed for this type of session." );
    }

    public int assignUserTrusted(String userLogin, String directoryService ) {
        throw new CoaException( "assignUserTrusted(String) not allowed for this type of session." );
    }

    public int assignUserTrusted( String userLogin, String directoryService, String project, int sessionMultiplicityType ) {
        throw new CoaException( "assignUserTrusted(String) not allowed for this type of session." );
    }

    public int assignUserTrusted(String userLogin)  {
        throw new CoaException( "assignUserTrusted(String) not allowed for this type of session." );
    }

    @Deprecated
    public HttpSession getHttpSession()  {
        throw new CoaException( "getHttpSession() not allowed for this type of session." );
    }
    /**
     * Returns all process infos.
     * @return the process infos
     */
    @Override
    public Map<String, ProcessInfo> getProcessInfos() {
        return processInfos;
    }
    /**
     * Returns the first process info object.
     * @return A processInfo.
     */
    @Override
    public ProcessInfo getFirstProcessInfo() {
        // Returns null when the map is empty or was set to null through setProcessInfos; with
        // several entries which one is "first" depends on map iteration order.
        if( processInfos != null && !processInfos.isEmpty() ) {
            return processInfos.values().iterator().next();
        }
        return null;
    }

    /**
     * Returns the process info for a key; if there is none, all others are reset and cleared and a new one is created.
     * @param aKey the key
     * @return the existing process info or a new one
     */
    public ProcessInfo forceProcessKey( String aKey ) {
        ProcessInfo processInfo = processInfos.get( aKey );
        if ( processInfo == null ) {
            // At most one process info is kept: asking for an unknown key resets the reports of
            // all existing ones and drops them before the new one is added.
            for( Iterator<ProcessInfo> it = processInfos.values().iterator(); it.hasNext(); ) {
                ProcessInfo pi = it.next();
                pi.resetReport();
            }
            processInfos.clear();
            processInfo = ProcessInfoFactory.newInstance( aKey );
            // The new info is tied to the current session id; a later setId does not update it.
            processInfo.setSessionId( this.getId() );
            processInfos.put( aKey, processInfo );
        }
        return processInfo;
    }
    /**
     * Register process infos.
     * @param aInfo the process infos
     */
    @Override
    public void setProcessInfos( Map<String, ProcessInfo> aInfo ) {
        // The old infos get their reports reset before being replaced; aInfo may be null, which
        // the getters tolerate.
        if( processInfos != null )
            for( Iterator<ProcessInfo> it = processInfos.values().iterator(); it.hasNext(); ) {
                ProcessInfo pi = it.next();
                pi.resetReport();
            }
        processInfos = aInfo;
    }
    /**
     * Remove the process info for a process key.
     * @param processKey the process key
     * @return A processInfo or null.
     */
    public ProcessInfo removeProcessInfo( String processKey ) {
        ProcessInfo result = null;
        if ( processKey != null && processInfos != null ) {
            result = processInfos.remove( processKey );
            // The report is reset only when a value was actually removed.
            if ( result != null )
            result.resetReport();
        }
        return result;
    }

    /**
     * Sets the extern preview session flag
     *
     * @param flag true to set, false to remove the flag
     */
    public void setExternPreviewSession(boolean flag) {
        if (flag) {
            putValue("rde-rd:xmaps.externpreview", Boolean.TRUE);
        } else {
            removeValue("rde-rd:xmaps.externpreview");
        }
    }
    /**
     * Get the decoded Base64 encoded guid String.
     * @return the decoded guid or null
     */
    public String getGuidStringDecoded() {
        String result = null;
        if ( getGuidString() != null ) {
            try {
                Base64 base64 = new Base64( getGuidString() );
                // Decodes with the platform default charset; any decoding failure is logged and
                // yields null.
                result = new String( base64.getDecoded() );
            }
            catch ( Exception ex ) {
                logger.info("", ex, new Object[]{});
            }
        }
        return result;
    }
    /**
     * Returns the cache for session wide elements.
     * @return the cache for session wide elements
     */
    @Override
    public SmallCache getCache() {
        return scopeSessionCache;
    }
    /**
     * Returns the session specific container for thread local values.
     * @return the session specific container for thread local values
     */
    @Override
    public SessionThreadValues getSessionThreadValues() {
        return sessionThreadValues;
    }
    /**
     * Returns the application specific session user data object or null
     * @return the application specific session user data object or null
     */
    @Override
    public <T extends SessionUserData> T getSessionUserData() {
        // Unchecked cast to the caller's type; a mismatch shows up as a ClassCastException at the
        // call site.
        return ReflectionHelper.cast(this.sessionUserData);
    }
    /**
     * Sets the application specific session user data object
     * @param aSessionUserData the application specific session user data object
     */
    @Override
    public void setSessionUserData( SessionUserData aSessionUserData ) {
        this.sessionUserData = aSessionUserData;
    }
    /**
     * Returns the type of the used cache.
     * @return the type of the used cache.
     */
    @Override
    public WebletSessionPoolType getCacheType() {
        return cacheType;
    }

    /**
     * Stores a session specific value.
     * @param aName the name to be used
     * @param aValue the value to be stored (and replaced if already stored)
     * @return null or the previous stored value
     */
    @Override
    public <T> T putValue(String aName, Serializable aValue) {
            Serializable previousValue = null;
        if (aName != null) {
            // Reserved keys ignore the caller's value and store the predefined reserved value
            // instead, except for "idea.user.user".
            if (!forceSessionValueAssertion(aName) && ReservedSessionAttributes.isKeyReserved(aName)) {
                aValue = ReservedSessionAttributes.get(aName);
            }
            // Assertions and the store update run under one lock, so the removal of dependent user
            // values and the write are seen together.
            synchronized (values) {
                Object val = forceSessionValueAssertions(aName, aValue);
                if (logger.isDebugEnabled()) {
                    logger.debug("{} putValue name={}value={}",
                            new Object[]{StringTool.getPureClassName(this), aName, getLogstring(val)});
                }
                // A null value after the assertions means removal rather than storing null.
                if (val == null) {
                    previousValue = (Serializable) removeValue(aName);
                } else if ("rdeTimeout".equals(aName)) {
                    previousValue = Integer.toString(getTimeout());
                    try {
                        setTimeout(Integer.parseInt(val.toString()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace(Console.ignore);
                    }
                } else {
                    // Stores val, so a session-user replacement made by the assertions is what
                    // ends up in the store.
                    previousValue = values.put(aName, (Serializable) val);
                }
            }
        }
        // Unchecked cast to the caller's type.
        return (T)previousValue;
    }

    /**
     * toString of arbitrary values may throw, so logging falls back to the class name.
     */
    private String getLogstring( Object val ) {
        String logString = null;
        if ( val != null ) {
            try {
                logString = val.toString();
            }
            catch (Throwable t) {
                logger.info("",t, new Object[0]);
                logString = val.getClass().getName() + " [CANNOT TOSTRING]";
            }
        }
        return logString;
    }
    public Enumeration<String> getAttributeKeysEnumeration(boolean filteredParameters)
    {
        // Unfiltered keys are copied under the lock so the caller gets a stable snapshot.
        if ( !filteredParameters ){
            Enumeration enumeration;
            synchronized ( values ) {
                enumeration = Collections.enumeration(new HashSet<String>(this.values.keySet()));
            }
            return enumeration;
        }
        // set is derived from map it removes the reserved keys in copy
        Map<String, Serializable> tempObject;
        synchronized ( this.values ) {
            tempObject = this.values.toMap();
        }
        // The filtered variant removes the internally used parameters from a copy, leaving the
        // store untouched.
        for (int i = SessionConstants.internallyUsedParameters.length - 1; i >= 0; i--) {
            tempObject.remove(SessionConstants.internallyUsedParameters[i]);
        }
        return Collections.enumeration(tempObject.keySet());
    }
    /**
     * Get a fresh set of all fix session parameters.
     * @return a fresh set of all fix session parameters
     */
    @Override
    public Enumeration<String> getAttributeKeysEnumeration() {
        return getAttributeKeysEnumeration(true);
    }
    /**
     * Removes a session specific value.
     * @param aName the name of the value to be removed
     * @return null or the previous stored value
     */
    @Override
    public <T> T removeValue( String aName ) {
        Serializable previousValue = null;
        if ( aName != null ){
            synchronized ( values ) {
                previousValue = this.values.remove( aName );
            }
        }
        if ( logger.isDebugEnabled() && previousValue != null )
            logger.debug("{} removeValue name={}value={}", new Object[]{StringTool.getPureClassName( this ),aName, getLogstring(previousValue)});
        // Only logs; a reserved name was already removed above like any other key.
        if ( logger.isDebugEnabled() && aName != null && isSessionAttributeReserved( aName ) )
            logger.debug("{} removeValue name={}attempt to remove reserved attribute value refused", new Object[]{StringTool.getPureClassName( this ),aName});
        return (T)previousValue;
    }
    
    /**
     * Removes all session wide values with a specified prefix.
     * @param aPrefix the prefix of the values to be removed
     */
    @Override
    public void removeValues( String aPrefix ) {
        logger.debug("{} removeValues prefix={}", new Object[]{StringTool.getPureClassName( this ), aPrefix});
        if ( aPrefix != null ) {
            Iterator<String> e;
            synchronized ( values ) {
                // Keys are copied under the lock, and each removal then takes the lock again, so
                // concurrently added matching keys may survive.
                e = new HashSet<String>(values.keySet()).iterator();
            }
            while ( e.hasNext() ) {
                String key = e.next();
                if ( key.startsWith( aPrefix )) {
                    removeValue( key );
                }
            }
        }
    }
    /**
     * Returns a map containing all session values.
     * The object returned is a copy and both can be modified.
     * @return a map containing all session values.
     */
    @Override
    public Map<String, Serializable> getValues() {
        return this.values.toMap();
    }

    /**
     * Adds all values to this session.
     * @param map a map containing all values(without fix attributes).
     */
    @Override
    public void putAllValues( Map<String, Serializable> map ) {
        // Writes straight to the store, skipping reserved-key substitution, assertions and the
        // "rdeTimeout" handling of putValue.
        for(Map.Entry<String, Serializable> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns a session specific value.
     * @param aName the name of a stored value
     * @return null or the stored value for the given value
     */
    @Override
    public <T> T getValue( String aName ) {
        Serializable result;
        // "rdeTimeout" and "rdeLocale" are computed, not stored; "rdeLocale" returns only the
        // language code.
        if ("rdeTimeout".equals(aName)) {
            result = Integer.toString(getTimeout());
        } else if ("rdeLocale".equals(aName)) {
            result = getLocale().getLanguage();
        } else {
            result = forceSessionAttributeReservedValue(aName);
            // Reserved attributes never fall back to the store, even when their forced value is
            // null.
            if (result == null && !isSessionAttributeReserved(aName)) {
                result = this.values.get(aName);
            }
        }
        return (T) result;
    }
    public Object getValue(String aName, String aDefault)
    {
        Object val = getValue(aName);
        // An empty string counts as missing and yields the default.
        if(val == null || val instanceof String && val.equals(""))
        {
            val = aDefault;
        }
        return val;
    }
    /**
     * Get the Base64 encoded guid String.
     * @return the Base64 encoded guid or null
     */
    @Override
    public String getGuidString() {
        return guidString;
    }
    /**
     * Assign guid String; avoid headers with ";#;" in their value(ci).
     */
    private void forceGuidString() {
        // 30 random bytes give 40 Base64 characters with no padding.
        byte[] buf = new byte[30]/*60/2*/; 
        Base64  base64 = new Base64();
        String s;
        do {
            (GUIDUtils.getRandomGenerator()).nextBytes(buf);
            base64.setDecoded(buf);
            s = base64.getEncoded();
        } while ( s.contains( ";#;" ) );
        guidString = s;
    }
    @Override
    /**
     * Get the session id.
     * @return the session id which has been assigned or null
     */
    public String getId() {
        return sessionId;
    }
    /**
     * Set the session id.
     * @param id the session id to set (replace)
     */
    @Override
    public void setId(String id) {
        if (id != null)
        {
            this.sessionId = id;

            logger.mdcSet("session", this.sessionId);

            this.putValue("rde-rd:sid", this.sessionId);            
        }
    }
    /**
     * Get the session locale.
     * @return the session locale which has been assigned or null
     */
    @Override
    public Locale getSessionLocale() {
        return this.sessionLocale;
    }
    /**
     * Set the session locale.
     * @param sessionLocale to set (replace)
     */
    @Override
    public void setSessionLocale( Locale sessionLocale) {
        this.sessionLocale = sessionLocale;
    }
    /**
     * Returns the session variables timeout interval.
     * @return the session variables timeout interval
     */
    @Override
    public int getTimeout() {
        // The default applies only while no user is set; otherwise the user's own value wins, and
        // a negative one falls back to the admin or general total timeout.
        int timeout = defaultTimeout;
        User user = getSessionUserData().getUser();
        if ( user != null ) {
            if ( user.getSessionTimeOut() > -1 ) {
                timeout = user.getSessionTimeOut();
            
            } else if (getCacheType() == WebletSessionPoolType.IDEA) {
                // The total timeouts are in milliseconds; dividing by 60000 gives minutes, for
                // example 1800000 becomes 30.
                timeout = (int) (de.elvotec.idea.bb.base.SessionImpl.sessionAdminTotalTimeout / 60000l);
            } else {
                timeout = (int) (de.elvotec.idea.bb.base.SessionImpl.sessionTotalTimeout /60000l);
            }
        }
        return timeout;
    }
    /**
     * Set the session variables timeout interval.
     * @param timeoutInMins the timeout interval in minutes.
     */
    @Override
    public int setTimeout( int timeoutInMins ) {
        // Returns the timeout in effect before the change, which may come from the user rather
        // than the stored default.
        int oldTimeout = getTimeout();
        defaultTimeout = timeoutInMins;
        User user = getSessionUserData().getUser();
        if (user == null)  {
            logger.info("no SessionUser -> cannot set timeout properly {} for Session type={}/id={}", new Object[]{timeoutInMins, this.getClass().getSimpleName(), this.getId()});
            // without a session user, shift lastAccessedTime by the difference between the requested and the effective timeout
            lastAccessedTime = System.currentTimeMillis() + 1000l * timeoutInMins * 60l  - getTimeout()* 60000l;
        }
        else {
            // With a user, defaultTimeout is still updated but getTimeout reads the user's value.
            BAO.User().setSessionTimeOut(user, timeoutInMins);
        }
        return oldTimeout;
    }
    private void getValuesAsString(MemoryMonitorStringBuilder tempBuf) {
        try {
            if (values != null) {
                Set<String> keys;
                synchronized ( values ) {
                    keys = new HashSet<String>(values.keySet());
                }
                for (String tempKey: keys) {
                    try {
                        // Reads through getValue, so computed and reserved values are shown rather
                        // than the raw stored ones.
                        Object tempValue = getValue( tempKey );
                        tempBuf.append(" { Key = ");
                        tempBuf.append(tempKey);
                        tempBuf.append(" Value = ");
                        // A session stored in its own values prints as "this" to avoid recursing
                        // into toString.
                        if (tempValue != this) {
                            String tempString = tempValue.toString();
                            // Long values are cut to 40 characters plus "...".
                            if ( tempString.length() > 40 ) {
                                tempString = tempString.substring( 0, 40 ) + "...";
                            }
                            tempBuf.append(tempString);
                        } else  {
                            tempBuf.append("this");
                        }
                        tempBuf.append(" } ");
                    } catch ( Exception ex ) {
                        logger.info( "WebletSession.getValuesAsString", ex, new Object[]{} );
                        tempBuf.append( "VALUE EXCEPTION } " );
                        continue;
                    }
                }
            } else {
                tempBuf.append(" null ");
            }
        } catch ( Exception ex ) {
            logger.info( "WebletSession.getValuesAsString", ex, new Object[]{} );
            tempBuf.append( "NO VALUES AVAILABLE" );
        }
    }

    /**
     * Checks if this is a public id session or a local one.
     * @return true if public id false if not.
     */
    @Override
    public boolean isPublicId() {
        // True only when both this session and the current thread use a public id.
        return publicId && ThreadCenter.getThreadInfo().isPublicId();
    }

    /**
     * Sets the public id property of this session.
     * @param publicId true for a public id session
     */
    @Override
    public void setPublicId(boolean publicId) {
        this.publicId = publicId;
    }

    /**
     * Returns the current floating session key.
     * @return the current floating session key
     */
    @Override
    public String getFloatingSessionKey() {
        return floatingSessionKey;
    }

    /**
     * Sets the current floating session key.
     * @param floatingSessionKey a floating session key which enables the usage of
     * a session with a specific http author.
     */
    @Override
    public void setFloatingSessionKey(String floatingSessionKey) {
        this.floatingSessionKey = floatingSessionKey;
    }
}
