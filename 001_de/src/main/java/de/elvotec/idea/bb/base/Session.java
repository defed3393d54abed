/*
 * Keeps one user's server-side session state: a string-keyed map of serializable values, a
 * user-data wrapper, the locale, timestamps, a GUID string and a small cache, with process
 * bookkeeping left to subclasses. The value methods getValue, putValue and removeValue are the
 * main way into the map: they substitute reserved attribute values, derive the timeout and locale
 * keys, and lock the map while changing it. setAttribute and removeAttribute wrap those calls and
 * queue cluster replication records when replication applies. Timeouts come from static minute
 * settings loaded by config or reconfig, can be overridden per user, and are enforced through
 * lastAccessedTime. init must run before the value methods because it creates the map, and
 * getReinitInfo and restoreReinitInfo carry the id, locale, creation time and selected values
 * across a reinitialization.
 */
package de.elvotec.idea.bb.base;

import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.SerializableModification;

import de.elvotec.api.common.user.CoaUser;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.apiutil.common.user.CoaUserImpl;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.SmallCache;
import de.elvotec.idea.bb.cache.ons.CacheSizeAware;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.PortalConstants;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base for concrete session kinds: subclasses decide which reserved keys may be
 * overwritten and how process infos are stored. Everything else here works on the shared value map
 * and user data.
 */
@RevisionInfo(
    revision = "$Revision: 1.202 $",
    name = "$Name: 11.0.0.329_201201102318 $")
public abstract class Session extends AbstractSession implements PortalConstants, CacheSizeAware, Requestor {

    private static final long serialVersionUID = 6767508312845066969L;
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SESSION);

    public final static int TYPE_IOLETSESSION = 0;
    public final static int TYPE_WEBLETSESSION = 1;
    public final static int TYPE_COAIOLETSESSION = 2;
    public final static int TYPE_COAWEBLETSESSION = 3;
    /**
     * Static, so every session shares these settings; they hold milliseconds, while getTimeout
     * reports minutes.
     */
    public static long sessionTotalTimeout;
    public static long sessionAdminTotalTimeout;
    public static long sessionLockTimeout;

    protected String sessionId;
    /**
     * Starts as a SessionFixUserData wrapper that holds a fresh empty user, and is rewrapped the
     * same way by init and destroy; setSessionUserData can replace it with any implementation.
     */
    private SessionUserData sessionUserData;
    /**
     * Created as a Hashtable by init, but restoreReinitInfo, getAttributeKeysEnumeration and
     * setValues can install a HashMap or a caller's map instead, so its null handling depends on
     * which path ran last.
     */
    private Map<String, Serializable> values;
    private SessionThreadValues sessionThreadValues;
    protected Locale sessionLocale;
    protected long lastAccessedTime; //last time session was requested
    protected long creationTime; //time session has been created

    // mode bits: 1 = REINIT, 2 = SET_ANONYMOUS, 4 = TERMINATE
    public static String getSessionHandlingModeName(int mode) {
        // Example: mode 5 has bits 1 and 4 set, so the result is "[REINIT TERMINATE 5]"; mode 0
        // gives "[0]".
        String result = "[";
        if ((mode & 1) > 0) {
            result = result + "REINIT ";
        }
        if ((mode & 2) > 0) {
            result = result + "SET_ANONYMOUS ";
        }
        if ((mode & 4) > 0) {
            result = result + "TERMINATE ";
        }
        return result + mode + "]";
    }

    /**
     * Transient, so it is not serialized with the session; destroy drops it.
     */
    protected transient AbstractCoaSession wrapperSession = null;
    private String guidString;
    private boolean markedAsInvalid = false;//flag marking the session to be invalidated
    /**
     * Time of the last replication in epoch milliseconds; doReplicate compares it against a
     * five-minute window.
     */
    private long lastSessionReplication;
    /**
     * Reset to zero by replicated(); doReplicate skips the time window once it reaches 256.
     */
    private int totalModifications;
    private SmallCache scopeSessionCache;

    //=============================================================================================
    public static void config(ServiceConfigContext context) {
        // Both entry points share one loader, so a reconfig simply overwrites the three static
        // timeouts for all sessions.
        internConfig(context);
    }

    public static void reconfig(ServiceConfiguration context) {
        internConfig(context);
    }

    //=============================================================================================
    private static void internConfig(ServiceConfiguration context) {
        int minuteInMSec = 60000;
        //session timeout configuration
        sessionLockTimeout = minuteInMSec * Integer.parseInt(context.getProperty("reddot.idea.masterservlet.sessiontimeout.lock", "15"));
        sessionTotalTimeout = minuteInMSec * Integer.parseInt(context.getProperty("reddot.idea.masterservlet.sessiontimeout.total", "60"));
        sessionAdminTotalTimeout = minuteInMSec * Integer.parseInt(context.getProperty("reddot.idea.masterservlet.sessionadmintimeout.total", "60"));
    }

    /**
     * The sessionUserData parameter is wrapped and assigned to the sessionUserData field here.
     */
    public Session(SessionUserData sessionUserData) {

        // A fresh user is created and wrapped around the given data. init repeats this wrapping,
        // so a session that is constructed and then initialized ends up with two layers.
        User user = BAO.User().newUser();
        this.sessionUserData = new SessionFixUserData(user, sessionUserData);
    }

    public <T extends SessionUserData> T getSessionUserData() {
        return ReflectionHelper.cast(sessionUserData);
    }

    public void setSessionUserData(SessionUserData sessionUserData) {
        this.sessionUserData = sessionUserData;
    }

    public ParameterHandler getUserParameterHandler() {
        // When replication applies, the handler is decorated with a key made of the session id and
        // the USER source. setAttribute uses the same key shape with the SESSION source.
        ParameterHandler result = sessionUserData.getUserParameterHandler();
        if (isClusterReplicatable()) {
            ClusterReplicationKey clusterReplicationKey = new ClusterReplicationKey(sessionId, AttributeConstants.Source.USER.name());
            result = ClusterReplicationUtils.decorate(clusterReplicationKey, result);
        }
        return result;
    }

    public Map<String, Serializable> getValuesTable() {
        // Returns a detached HashMap copy, so changes to the result do not reach the session; use
        // getValues for the live map.
        Map<String, Serializable> table = new HashMap<String, Serializable>(values);
        return table;
    }

    public void setValuesTable(Map<String, Serializable> table) {
        // Copies into a Hashtable, which rejects null keys and values, so the given map must
        // contain no nulls.
        values = new Hashtable<String, Serializable>(table);
    }

    public SessionThreadValues getSessionThreadValues() {
        return sessionThreadValues;
    }

    public void setSessionThreadValues(SessionThreadValues sessionThreadValues) {
        this.sessionThreadValues = sessionThreadValues;
    }

    //INIT
    public void init(String aSessionId, Locale aLocale) {
        // The map must exist before the putValue and removeValue calls below, which lock on it.
        values = new Hashtable<String, Serializable>();
        sessionId = aSessionId;

        User user = BAO.User().newUser();
        sessionUserData = new SessionFixUserData(user, sessionUserData);
        // Thread values are bound to this session instance and recreated on every init.
        sessionThreadValues = new SessionThreadValues(this);
        // Tags this thread's log context with the session id; setId and restoreReinitInfo refresh
        // the tag when the id changes.
        logger.mdcSet("session", sessionId);
        // The id is also stored as a value, so it goes through putValue's reserved-key
        // substitution like any other value.
        putValue("rde-rd:sid", sessionId);
        guidString = null;
        creationTime = System.currentTimeMillis();
        // -1 makes isNew() return true until one of the updateLastAccessedTime methods runs.
        lastAccessedTime = -1L; //never accessed
        if (aLocale == null) {
            sessionLocale = LocaleUtils.getDefaultLocale();
        } else {
            sessionLocale = aLocale;
        }
        removeValue("rdeFloatingSessionKey");
    }/*init*/

    /**
     * Subclasses override this to name the value keys that survive a reinitialization; the base
     * returns null, so only the id, locale and creation time are carried.
     */
    public String[] getReinitValueKeys() {
        return null;
    }

    public Map<String, Object> getReinitInfo(Map<String, Object> reinitInfo) {
        logger.trace("Session getReinitInfo sessionId={}", sessionId);
        if (reinitInfo == null) {
            reinitInfo = new HashMap<String, Object>();
        }
        // These three keys must match the ones restoreReinitInfo reads back; the creation time is
        // autoboxed to a Long here and unboxed there.
        reinitInfo.put("weblet-session-field-sid", sessionId);
        reinitInfo.put("weblet-session-field-locale", sessionLocale);
        reinitInfo.put("weblet-session-field-created", creationTime);
        // Only the keys listed by getReinitValueKeys are copied, and keys whose value is missing
        // or null are skipped by copyReference.
        copyReinitReferences(reinitInfo, values, getReinitValueKeys());
        return reinitInfo;
    }

    private void copyReinitReferences(Map<String, ? extends Object> dest, Map<String, ? extends Object> source, String[] keys) {
        // A null key array copies nothing, which is the base-class case.
        if (keys != null) {
            for (int i = 0, size = keys.length; i < size; i++) {
                copyReference(dest, source, keys[i]);
            }
        }
    }

    private void copyReference(Map dest, Map source, String key) {
        Object value = source.get(key);
        if (value != null) {
            dest.put(key, value);
        }
    }

    public void restoreReinitInfo(Map<String, Object> reinitInfo) {
        logger.trace("Session restoreReinitInfo sessionId={}", sessionId);
        // The id, locale and creation time are replaced from the map, overwriting whatever init
        // set.
        sessionId = (String) reinitInfo.get("weblet-session-field-sid");
        logger.mdcSet("session", sessionId);
        sessionLocale = (Locale) reinitInfo.get("weblet-session-field-locale");
        creationTime = (Long) reinitInfo.get("weblet-session-field-created");
        // If init never ran, a plain HashMap is created so the listed values can be copied in.
        if (values == null) {
            values = new HashMap<String, Serializable>();
        }
        copyReinitReferences(values, reinitInfo, getReinitValueKeys());
    }//restoreReinitInfo

    //RESET
    public void destroy() {
        // Bit 4 is the TERMINATE mode from getSessionHandlingModeName; the mode is only logged in
        // destroy.
        destroy(4);
    }

    public void destroy(int mode) {
        logger.trace("Session destroy sessionId={} mode={}", sessionId, mode);
        // log out every LivelinkSession stored in the values
        final Iterator<Serializable> elements = values.values().iterator();
        while (elements.hasNext()) {
            final Serializable element = elements.next();
            String classname = "LivelinkSession";
            // Each value whose runtime class name contains the fixed substring gets its own
            // no-argument logout method called by reflection. getDeclaredMethod only finds a
            // method declared on that exact class, not one it inherits. Any failure is logged at
            // info level and the loop moves on to the next value.
            if ((element.getClass().getName().indexOf(classname) != -1)) {
                try {
                    Method m = element.getClass().getDeclaredMethod("logout");
                    ReflectionHelper.invoke("Session.destroy", m, element);
                } catch (Exception ex) {
                    logger.info("Session.destroy: invoke LivelinkSession.logout {}", ex, element);
                }

            }
        }

        // Clearing the values also drops the stored session id and flags, but sessionId itself
        // stays set, so getId keeps returning it after destroy.
        values.clear();

        if (scopeSessionCache != null) {
            scopeSessionCache.clear();
        }
        // The user is reset to a fresh empty one, wrapped around the previous data the same way
        // init does it.
        User user = BAO.User().newUser();
        sessionUserData = new SessionFixUserData(user, sessionUserData);

        wrapperSession = null;
        logger.debug("Session destroy sessionId={} mode={} done", sessionId, mode);
    }

    @Override
    public String getId() {
        return sessionId;
    }

    public void setId(String id) {
        // A null id is ignored, so the current id, the log tag and the stored value stay as they
        // were.
        if (id != null) {
            sessionId = id;
            logger.mdcSet("session", sessionId);
            putValue("rde-rd:sid", sessionId);
        }
    }

    @Override
    public String getLogin() {
        User user = sessionUserData.getUser();
        if (user == null) {
            return null;
        }
        return user.getLogin();
    }

    //getter
    public long getCreationTime() {
        return creationTime;
    }

    /*******************************************************/
    /********         VALUE ACCESS METHODS              ****/
    /******************************************************/
    //METH putValue
    public Serializable putValue(String aName, Serializable aValue) {
        Serializable previousValue = null;
        if (aName != null) {
            // Unless the subclass allows writing this key, a reserved key has its given value
            // replaced by the reserved value before storing.
            if (!forceSessionValueAssertion(aName) && ReservedSessionAttributes.isKeyReserved(aName)) {
                aValue = ReservedSessionAttributes.get(aName);
            }

            synchronized (values) {
                // Hook for subclasses. Its result decides whether the key is removed, and it is the
                // stored value.
                Object val = forceSessionValueAssertions(aName, aValue);
                if (logger.isDebugEnabled()) {
                    logger.debug("{} putValue name={}value={}", StringTool.getPureClassName(this), aName, getLogstring(val));
                }

                // A null result removes the key, which also keeps null values out of a
                // Hashtable-backed map.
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
                    previousValue = values.put(aName, (Serializable) val);
                }
            }
        }
        return previousValue;
    }

    public Object forceSessionValueAssertions(String aName, Object aValue) {
        return aValue; /* for extended classes */
    }

    /**
     * getValue calls this first, so a subclass can override it to make any key resolve to a fixed
     * value.
     */
    protected Serializable forceSessionAttributeReservedValue(String name) {
        return ReservedSessionAttributes.get(name);
    }

    protected boolean isSessionAttributeReserved(String name) {
        return ReservedSessionAttributes.isKeyReserved(name);
    }

    /**
     * Subclasses return true for reserved keys that may be written with the caller's own value
     * instead of the reserved one.
     */
    public abstract boolean forceSessionValueAssertion(String aName);

    //METH removeValue
    @SuppressWarnings("unchecked")
    public <T> T removeValue(String aName) {
        Serializable previousValue = null;
        if (aName != null) {
            synchronized (values) {
                // The key is removed even when it is reserved; the second debug message below only
                // reports the attempt.
                previousValue = values.remove(aName);
            }
        }
        if (logger.isDebugEnabled() && previousValue != null) {
            logger.debug("{} removeValue name={}value={}", StringTool.getPureClassName(this), aName, getLogstring(previousValue));
        }
        if (logger.isDebugEnabled() && aName != null && isSessionAttributeReserved(aName)) {
            logger.debug("{} removeValue name={}attempt to remove reserved attribute value refused", StringTool.getPureClassName(this), aName);
        }
        return (T) previousValue;
    }

    //METH removeValues
    public void removeValues(String aPrefix) {
        logger.debug("{} removeValues prefix={}", StringTool.getPureClassName(this), aPrefix);
        if (aPrefix != null) {
            // Iterates over a snapshot of the keys so that removeValue can change the map during
            // the loop without breaking the iterator.
            Iterator<String> e = new HashSet<String>(values.keySet()).iterator();
            while (e.hasNext()) {
                String key = e.next();
                if (key.startsWith(aPrefix)) {
                    removeValue(key);
                }
            }

        }
    }

    /**
     * Returns the live map, not a copy; code that changes it bypasses the reserved-key checks and
     * the lock used by putValue.
     */
    public Map<String, Serializable> getValues() {
        return values;
    }

    public void setValues(Map<String, Serializable> aValues) {
        values = aValues;
    }

    //METH getValue
    @SuppressWarnings("unchecked")
    public <T> T getValue(String aName) {
        Serializable result = null;
        if ("rdeTimeout".equals(aName)) {
            // rdeTimeout is not stored in values, it is derived from the current timeout
            result = Integer.toString(getTimeout());
        } else if ("rdeLocale".equals(aName)) {
            // Only the language part of the effective locale is returned; for example, a German
            // locale with a country gives "de".
            result = getLocale().getLanguage();
        } else {
            // A reserved key always resolves through ReservedSessionAttributes; the map is read
            // only when the key is not reserved, so a reserved key with no reserved value yields
            // null.
            result = forceSessionAttributeReservedValue(aName);
            if (result == null && !isSessionAttributeReserved(aName)) {
                result = values.get(aName);
            }
        }
        return (T) result;
    }

    //METH getValue(String aNme, String aDefault)
    public Object getValue(String aName, String aDefault) {
        Object val = getValue(aName);
        // An empty string counts as missing, so the default is also returned for "".
        if (val == null
                || (val instanceof String && val.equals(""))) {
            val = aDefault;
        }
        return val;
    }

    //METH getValueAsInt(String aName)
    public int getValueAsInt(String aName) {
        return getValueAsInt(aName, -1);
    }

    //METH getValueAsInt(String aName, int defaultValue)
    public int getValueAsInt(String aName, int defaultValue) {
        int result = defaultValue;
        Object value = getValue(aName);
        // Converts the value's string form, and BasicStringTool.toInt falls back to the default
        // when it cannot convert; the one-argument overload uses -1 as that default.
        if (value != null) {
            result = BasicStringTool.toInt(value.toString(), defaultValue);
        }
        return result;
    }

    //METH getValuesList
    @SuppressWarnings("unchecked")
    public <T> List<T> getValuesList(String aPrefix) {
        logger.debug("{} getValuesList prefix={}", StringTool.getPureClassName(this), aPrefix);
        // The result stays null, not an empty list, when the prefix is null or no key matches.
        // Values are in the map's iteration order.
        List<Serializable> list = null;
        if (aPrefix != null) {
            Iterator<String> e = values.keySet().iterator();
            while (e.hasNext()) {
                String key = e.next();
                if (key.startsWith(aPrefix)) {
                    if (list == null) {
                        list = new ArrayList<Serializable>();
                    }
                    list.add(values.get(key));
                }
            }
        }
        return (List<T>) list;
    }

    public void setLocale(Locale aLocale) {
        // This only sets the fallback: getLocale prefers the rdeSessionLocale attribute and the
        // logged-in user's stored locale over it.
        sessionLocale = aLocale;
        logger.trace("Setting locale {}", LocaleUtils.toString(sessionLocale));
    }

    //METH getLocale
    @Override
    public Locale getLocale() {
        Locale result = null;
        // The lookup order is a non-empty rdeSessionLocale attribute, then the locale stored for a
        // user with a non-empty login, then sessionLocale, then the platform default.
        final String rdeSessionLocale = (String) getAttribute("rdeSessionLocale");
        if (rdeSessionLocale != null && rdeSessionLocale.length() > 0) {
            result = LocaleUtils.toLocale(rdeSessionLocale);
        }

        if (result == null) {
            User user = sessionUserData.getUser();
            if (user != null && user.getLogin() != null && (user.getLogin().length() > 0)) {
                result = BAO.User().getLocale(user);
            }

            if (result == null) {
                result = sessionLocale;
                if (result == null) {
                    result = LocaleUtils.getDefaultLocale();

                }
            }
        }

        return result;
    }

    //METH getGuiLocale
    public Locale getGuiLocale() {
        Locale result = null;

        User user = sessionUserData.getUser();
        // Unlike getLocale, this ignores the session attribute and sessionLocale: it uses the
        // user's GUI locale or the default.
        if (user != null && user.getLogin() != null && (user.getLogin().length() > 0)) {
            result = BAO.User().getGuiLocale(user);
        }

        if (result == null) {
            result = LocaleUtils.getDefaultLocale();
        }

        return result;
    }

    //METH getGuiLocaleString
    public String getGuiLocaleString() {
        // Formats the effective locale from getLocale, not getGuiLocale, and uses "en" when
        // formatting yields null.
        String result = LocaleUtils.toString(getLocale());
        if (result == null) {
            result = "en";
        }
        return result;
    }

    //METH getCoaUser
    @Override
    public CoaUser getCoaUser() {
        User user = sessionUserData.getUser();
        // A new wrapper is built on every call, so callers should not compare results by identity.
        return user == null ? null : new CoaUserImpl(user);
    }

    public boolean isRedDotSession() {
        // Each flag accessor pair below works the same way: setting true stores Boolean.TRUE,
        // setting false removes the key, and the getter treats any other stored value, including
        // the string "true", as false.
        return Boolean.TRUE.equals(getValue("rde-rd:xmaps.reddot"));
    }

    public void setRedDotSession(boolean flag) {
        if (flag) {
            putValue("rde-rd:xmaps.reddot", Boolean.TRUE);
        } else {
            removeValue("rde-rd:xmaps.reddot");
        }
    }

    public boolean isPreviewSession() {
        return Boolean.TRUE.equals(getValue("rde-rd:xmaps.preview"));
    }

    public void setPreviewSession(boolean flag) {
        if (flag) {
            putValue("rde-rd:xmaps.preview", Boolean.TRUE);
        } else {
            removeValue("rde-rd:xmaps.preview");
        }
    }

    public void setExternPreviewSession(boolean flag) {
        if (flag) {
            putValue("rde-rd:xmaps.externpreview", Boolean.TRUE);
        } else {
            removeValue("rde-rd:xmaps.externpreview");
        }
    }

    public boolean isExternPreviewSession() {
        return Boolean.TRUE.equals(getValue("rde-rd:xmaps.externpreview"));
    }

    public boolean isPreviewRunning() {
        return Boolean.TRUE.equals(getValue("rde-rd:xmaps.preview.running"));
    }

    public void setPreviewRunning(boolean flag) {
        if (flag) {
            putValue("rde-rd:xmaps.preview.running", Boolean.TRUE);
        } else {
            removeValue("rde-rd:xmaps.preview.running");
        }
    }

    public void setPreviewUrl(String url) {
        // A null url removes the entry instead of storing null; the preview and admin session id
        // setters below follow the same rule.
        if (url != null) {
            putValue("rde-rd:xmaps.preview.url", url);
        } else {
            removeValue("rde-rd:xmaps.preview.url");
        }

    }

    public String getPreviewUrl() {
        return (String) getValue("rde-rd:xmaps.preview.url");
    }

    public void setPreviewSid(String sid) {
        if (sid != null) {
            putValue("rdePreviewSessionId", sid);
        } else {
            removeValue("rdePreviewSessionId");
        }
    }

    public String getPreviewSid() {
        return (String) getValue("rdePreviewSessionId");
    }

    public void setAdminSid(String sid) {
        if (sid != null) {
            putValue("rdeAdminSessionId", sid);
        } else {
            removeValue("rdeAdminSessionId");
        }
    }

    public String getAdminSid() {
        return (String) getValue("rdeAdminSessionId");
    }

    public void log() {
        // An access time of -1 (never accessed) is printed as a date just before the epoch.
        logger.debug("{}:  sessionId={} user={} lastAccessedTime={}", StringTool.getPureClassName(this), sessionId, (sessionUserData.getUser() == null ? "none" : sessionUserData.getUser().getLogin()),
                new Date(lastAccessedTime).toString());
        logValues();

    }

    public void logValues() {
        logger.debug("{} VALUES  size={}", StringTool.getPureClassName(this), values.size());
        logger.debug("{}-- ", values);

    }

    public void updateLastAccessedTime() {
        lastAccessedTime = System.currentTimeMillis();
    }

    public void updateLastAccessedTime(long time) {
        // Example: with lastAccessedTime 1000 and a clock reading of 5000, a time of 3000 is
        // accepted, while 500 (older) and 6000 (in the future) are ignored, as are negative times.
        if (time > -1
                && time > lastAccessedTime
                && time <= System.currentTimeMillis()) {
            lastAccessedTime = time;
        }
    }

    public boolean isNew() {
        return (lastAccessedTime == -1);
    }

    //getter
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public abstract Map<String, ProcessInfo> getProcessInfos();

    public abstract ProcessInfo getFirstProcessInfo();

    public abstract Map<String, ProcessInfo> forceProcessInfos();

    public abstract ProcessInfo forceProcessKey(String key);

    public abstract void setProcessInfos(Map<String, ProcessInfo> processInfos);

    @Override
    public Session getRealSession() {
        return this;
    }

    @Override
    public Serializable setAttribute(String name, Serializable value) {
        // The previous value from putValue is what the replication check compares against.
        Serializable result = putValue(name, value);

        if (isClusterReplicatable() && ClusterReplicationUtils.isActive()) {
            // A modification is queued only when the new value is not deep-equal to the previous
            // one. The value's hash code is recorded in the user data before the SESSION-keyed
            // record is added.
            if (!ClusterReplicationUtils.equalsDeep(result, value)) {
                sessionUserData.putSerializableHashCode(name, ClusterReplicationUtils.hashCode(value));
                SerializableModification serializableModification = new SerializableModification(new ClusterReplicationKey(getId(),
                        AttributeConstants.Source.SESSION.name()), name, value);
                ClusterReplicationUtils.addModitification(serializableModification);
            }
        }
        return result;
    }

    @Override
    public Serializable getAttribute(String name) {
        return (Serializable) getValue(name);
    }

    @Override
    public Serializable removeAttribute(String name) {
        Serializable result = (Serializable) removeValue(name);
        // A removal record with a null value is queued only when a value was actually removed.
        if (isClusterReplicatable() && result != null && ClusterReplicationUtils.isActive()) {
            sessionUserData.removeSerializableHashCode(name);
            SerializableModification serializableModification = new SerializableModification(new ClusterReplicationKey(getId(),
                    AttributeConstants.Source.SESSION.name()), name, null);
            ClusterReplicationUtils.addModitification(serializableModification);
        }
        return result;
    }

    public void invalidate() {
        markAsInvalid();
    }

    public void markAsInvalid() {
        // Setting the flag also stops replication, because isClusterReplicatable checks
        // isMarkedAsInvalid.
        markedAsInvalid = true;
        // The timestamp is written only once, so repeated calls keep the time of the first mark.
        if (getAttribute("rde-rd:toBeInvalidated") == null) {
            putValue("rde-rd:toBeInvalidated", System.currentTimeMillis());
        }
    }

    public boolean isMarkedAsInvalid() {
        // True if either the in-memory flag or the stored timestamp is present; after a reinit
        // that restores values, the timestamp alone can carry the mark.
        return markedAsInvalid || (getAttribute("rde-rd:toBeInvalidated") != null);
    }

    public long getInvalidationMarkTime() {
        long result = -1L;
        // Returns -1 when no timestamp is stored, even if only the in-memory flag is set.
        Long l = (Long) getAttribute("rde-rd:toBeInvalidated");
        if (l != null) {
            result = l.longValue();
        }
        return result;
    }

    @Override
    public CisResourceBundle getResourceBundle(Locale aLocale) {
        CisResourceBundle result = null;
        if (aLocale == null) {
            aLocale = getLocale();
        }
        // Any failure while loading the bundle is logged and gives null, so callers must handle a
        // null bundle.
        try {
            result = CisResourceBundle.getBundle(aLocale);
        } catch (Exception ex) {
            logger.log("", ex);
            result = null;
        }
        return result;
    }

    @Override
    public CisResourceBundle getResourceBundle() {
        // The no-argument form uses the GUI locale, while a null argument to the other form falls
        // back to getLocale.
        return getResourceBundle(getGuiLocale());
    }

    public Enumeration<String> getAttributeKeysEnumeration(boolean filteredParameters) {
        if (values == null) {
            values = new HashMap<String, Serializable>();
        }
        if (!filteredParameters) {
            // The unfiltered form enumerates the live key set, so changing the map during
            // enumeration can break it.
            return Collections.enumeration(values.keySet());
        } else {
            // The filtered form strips the internally used parameter names from a copy, leaving
            // the session's map untouched.
            Map<String, Object> tempObject = new HashMap<String, Object>(values);
            for (int i = SessionConstants.internallyUsedParameters.length - 1; i >= 0; i--) {
                tempObject.remove(SessionConstants.internallyUsedParameters[i]);
            }
            return Collections.enumeration(tempObject.keySet());
        }
    }

    @Override
    public Enumeration<String> getAttributeKeysEnumeration() {
        return getAttributeKeysEnumeration(true);
    }

    /************************ PRIVATE METHODS *******************************/
    private String getLogstring(Object val) {
        String logString = null;
        if (val != null) {
            try {
                logString = val.toString();
            } catch (Throwable t) {//for val types without correct toString method
                logger.log("", t);
                logString = val.getClass().getName() + " [CANNOT TOSTRING]";
            }
        }
        return logString;
    }

    public String getReadableBestId() {
        return StringTool.getPureClassName(this) + " [SID=" + getId() + "]";
    }

    public void report() {
        if (logger.isDebugEnabled()) {
            logger.debug("Monitor {}", getReadableBestId());
        }
    }

    /*******************************************************/
    /********         TIMEOUT SETUP METHODS             ****/
    /******************************************************/
    public int getTimeout() {
        int timeout;
        User user = sessionUserData.getUser();

        // A user's own timeout of 0 or more wins; -1 means unset. Otherwise administrators get the
        // admin setting and everyone else the total setting. With the default 3600000 ms, 3600000
        // / 60000 gives 60 minutes.
        if (user != null && user.getSessionTimeOut() > -1) {
            timeout = user.getSessionTimeOut();
        } else if (user != null && BAO.User().isIdeaAdministrator(user)) {
            timeout = (int) (sessionAdminTotalTimeout / 60000L);
        } else {
            timeout = (int) (sessionTotalTimeout / 60000L);
        }
        return timeout;
    }

    //METH setTimeout
    public int setTimeout(int timeoutInMins) {
        int oldTimeout = getTimeout();
        User user = sessionUserData.getUser();
        if (user != null) {
            // The new minutes are stored on the user, so the next getTimeout returns them.
            BAO.User().setSessionTimeOut(user, timeoutInMins);
        } else {
            logger.info("no SessionUser -> cannot set timeout properly {}", timeoutInMins);
            // Without a user nothing can hold the value, so the expiry is moved instead by
            // shifting lastAccessedTime.
            disposeAfterPeriod(timeoutInMins * 60);
        }
        // Records the requested minutes as a session value in both cases, and the value stays in
        // the map after the call.
        putValue("rde-rd:timeoutToBeSet", Integer.toString(timeoutInMins));
        return oldTimeout;
    }

    //METH disposeAfterPeriod
    public void disposeAfterPeriod(long seconds) {
        User user = sessionUserData.getUser();
        if (user != null) {
            // Clearing the user's own timeout to -1 makes getTimeout fall back to the configured
            // minutes, which the shift below is computed from.
            BAO.User().setSessionTimeOut(user, -1);
        }

        long timeOut = getTimeout();
        // lastAccessedTime is set so that lastAccessedTime plus the timeout lands the given number
        // of seconds from now. Example: with 600 seconds and a 60-minute timeout, it becomes now +
        // 600000 - 3600000, which is 3000000 ms in the past.
        lastAccessedTime = System.currentTimeMillis() + (1000 * seconds) - (timeOut * 60000L);
    }

    public abstract boolean hasActiveProcess();

    public abstract ProcessInfo removeProcessInfo(String key);

    public IoletResponseImpl handleRequest(IoletRequestImpl request) throws Exception {
        return (IoletResponseImpl) executeIoletRequest(request);
    }

    public IoletResponseImpl handleRequestUnsynchronized(IoletRequestImpl request) throws Exception {
        return (IoletResponseImpl) executeIoletRequestUnsynchronized(request);
    }

    public String getGuidString() {
        return guidString;
    }

    public String getGuidStringDecoded() {
        String result = null;
        if (guidString != null) {
            try {
                Base64 base64 = new Base64(guidString);
                // The decoded bytes are turned into a String with the platform default charset; a
                // decoding failure is logged and yields null.
                result = new String(base64.getDecoded());
            } catch (Exception ex) {
                logger.log("", ex);//guid decoding failed
            }
        }
        return result;
    }

    public void setGuidString(String guidString) {
        this.guidString = guidString;
    }

    public boolean isServiceSession() {
        // Whether a value counts as positive is decided by BasicStringTool.isPositive;
        // setServiceSession stores the string "true". Service sessions are excluded from
        // replication.
        return BasicStringTool.isPositive((Object) getValue("multiplicity"));
    }

    public void setServiceSession(boolean serviceSession) {
        if (serviceSession) {
            putValue("multiplicity", "true");
        } else {
            removeValue("multiplicity");
        }
    }

    @Override
    public long getCacheSize(CacheEntry entry) {
        // rough estimate: 317 bytes per attribute plus the session cache size
        long result = 0;
        if (values != null) {
            // Example: 10 stored values and a cache of size 40 give 10 * 317 + 40 = 3210.
            result += values.size() * 317;
        }
        if (getCache() != null) {
            result += getCache().size();
        }
        return result;
    }

    public String getFloatingSessionKey() {
        return (String) getValue("rdeFloatingSessionKey");
    }

    public void registerThread(Thread thread) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void unregisterThread(Thread thread) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isClusterReplicatable() {
        // Replication needs active cluster replication and user data that allows it. Service
        // sessions, sessions marked invalid and both kinds of preview session are excluded.
        return ClusterReplicationUtils.isActive() && sessionUserData.isClusterReplicatable()
                && !isServiceSession() && !isMarkedAsInvalid() && !isExternPreviewSession() && !isPreviewSession() && ClusterReplicationUtils.isActive();
    }

    public void replicated() {
        lastSessionReplication = System.currentTimeMillis();
        totalModifications = 0;
    }

    public void markToReplicate() {
        // Moves the last replication six minutes back, past the five-minute window in doReplicate,
        // so the next check returns true if the session is replicatable.
        lastSessionReplication = System.currentTimeMillis() - BasicStringTool.Times.MIN.getValue() * 6L;
    }

    public boolean doReplicate() {
        boolean result = isClusterReplicatable();
        // A replicatable session is replicated once 256 modifications have built up or five
        // minutes have passed since the last replication. Example: 10 modifications and a
        // replication two minutes ago give false.
        if (result && totalModifications < 256
                && lastSessionReplication + (BasicStringTool.Times.MIN.getValue() * 5L) > System.currentTimeMillis()) {
            result = false;
        }
        return result;
    }

    @Override
    public SmallCache getCache() {
        return scopeSessionCache;
    }

    public void setCache(SmallCache scopeSessionCache) {
        // The cache is cleared by destroy but kept as the same instance; getCacheSize adds its
        // size.
        this.scopeSessionCache = scopeSessionCache;
    }
}/*session*/
