/*
 * Base behaviour shared by sessions: creation and access time tracking, configured total timeouts,
 * locale and resource-bundle lookup, attribute access with cluster replication, and invalidation
 * marking. Storage and identity come from inherited calls such as putValue, getValue, removeValue,
 * getId and getSessionUserData, which this class combines. When the session is replicatable and
 * replication is active, attribute writes and removals also update a hash kept in the user data
 * and queue a SerializableModification keyed by the session id and the SESSION source. isNew
 * depends on init having set lastAccessedTime to -1.
 */
package de.elvotec.idea.bb.base;

import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.model.SerializableModification;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.user.CoaUser;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.user.CoaUserImpl;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.idea.util.i18n.CisResourceBundleImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.PortalConstants;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.Serializable;
import java.util.Locale;

@RevisionInfo(
    revision = "$Revision: 68595 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public abstract class SessionImpl implements PortalConstants, Session
{
  private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.SESSION);

  /**
   * Total timeouts in milliseconds, shared by all sessions. They stay zero until config or
   * reconfig runs.
   */
  public static long sessionTotalTimeout = 0;
  public static long sessionAdminTotalTimeout = 0;

  private static final long     serialVersionUID = 1L;

  protected long     lastAccessedTime;
  protected long     creationTime;


  /**
   * Both entry points delegate to internConfig, so a reconfiguration simply overwrites the two
   * static timeouts.
   */
  public static void config(ServiceConfigContext context)
  {
    internConfig(context);
  }

  public static void reconfig(ServiceConfiguration context)
  {
    internConfig(context);
  }

  private static void internConfig(ServiceConfiguration context) {

    int minuteInMSec = 60000;
    // Properties are given in minutes with a default of 60, which gives 3,600,000 ms. The product
    // is computed in int before widening to long, so values above 35791 minutes wrap around, and a
    // non-numeric value throws NumberFormatException.
    sessionTotalTimeout =  minuteInMSec * Integer.parseInt(context.getProperty("reddot.idea.masterservlet.sessiontimeout.total",      "60"));
    sessionAdminTotalTimeout =  minuteInMSec * Integer.parseInt(context.getProperty("reddot.idea.masterservlet.sessionadmintimeout.total",      "60"));
  }

  public ParameterHandler getUserParameterHandler() {

    ParameterHandler result = getSessionUserData().getUserParameterHandler();

    // For replicatable sessions the handler is wrapped by ClusterReplicationUtils.decorate under a
    // key of the session id and the USER source, which keeps it apart from SESSION-source
    // attribute replication.
    if(SessionUtils.isClusterReplicatable(this)) {
      ClusterReplicationKey clusterReplicationKey = new ClusterReplicationKey(getId(), AttributeConstants.Source.USER.name());
      result = ClusterReplicationUtils.decorate(clusterReplicationKey, result);
    }

    return result;
  }

  /**
   * Both parameters are ignored here. The value -1 marks the session as never accessed; isNew
   * checks for it, and the first accepted updateLastAccessedTime call replaces it.
   */
  public void init(WebletSessionPoolType cacheType, String aSessionId)
  {
    creationTime     = System.currentTimeMillis();
    lastAccessedTime = (- 1);
  }

  public void destroy()
  {
    destroy(4);
  }

  /**
   * At this level destroying only logs the session id and mode, and no state is released.
   */
  public void destroy(int mode)
  {
    logger.trace("Session destroy sessionId={} mode={}", getId(), mode);

    logger.debug("Session destroy sessionId={} mode={} done", getId(), mode);
  }

  public String getLogin()
  {
    User user = this.getSessionUserData().getUser();
    if (user == null)
    {
      return null;
    }
    return user.getLogin();
  }

  public long getCreationTime()
  {
    return this.creationTime;
  }


  /**
   * Returns the value unchanged.
   */
  public Object forceSessionValueAssertions(String aName, Object aValue)
  {
    return aValue;
  }

  /**
   * Returns the reserved value for the given attribute name.
   */
  protected Serializable forceSessionAttributeReservedValue(String name)
  {
    return ReservedSessionAttributes.get(name);
  }

  /**
   * Checks for a name key if it's reserved.
   */
  protected boolean isSessionAttributeReserved(String name)
  {
    return ReservedSessionAttributes.isKeyReserved(name);
  }

  /**
   * forces the PropertyValueAssertation
   */
  public abstract boolean forceSessionValueAssertion(String name);

  /**
   * The Locale would be found this way:<br>
   * <ul>
   * <li>sessionKey - <code>rdeSessionLocale</code> -  i.e. your application wants to set a special locale which has to live for a session</li>
   * <li>from the logged in user ( i.e. internal users have language attributes</li>
   * <li>from the session - <code>getSessionLocale()</code> -  i.e. the session has a language set already</li>
   * <li>from the servers default language</li>
   * </ul>
   *
   * @return The found Locale for the session
   */
  @Override
  public Locale getLocale()
  {
    Locale result = null;

    //
    // Search in session keys
    //

    String rdeSessionLocale = (String) getAttribute("rdeSessionLocale");
    // A non-empty rdeSessionLocale attribute takes priority and skips every later lookup.
    if (rdeSessionLocale != null && rdeSessionLocale.length() > 0)
    {
      result = LocaleUtils.toLocale(rdeSessionLocale);
    }

    //
    // Search in userdata keys
    //

    if (result == null)
    {
      User user = getSessionUserData().getUser();
      // Only a user with a non-empty login is consulted. Their rde.locale parameter goes to the
      // BAO lookup together with the user, and a null result falls through to the session locale.
      if (user != null && user.getLogin() != null && user.getLogin().length() > 0)
      {
        String localeString = getSessionUserData().getUserParameterHandler().getParameter("rde.locale");
        result = BAO.User().getLocale(user, localeString);
      }

      //
      // Search in session
      //

      if (result == null)
      {
        result = getSessionLocale();

        //
        // Use server default
        //

        if (result == null)
        {
          result = LocaleUtils.getDefaultLocale();
        }
      }
    }
    return (result);
  }


  /**
   * @see SessionImpl#getLocale()
   */
  public Locale getGuiLocale()
  {
    // Unlike getLocale, session attributes and the session locale are never consulted here: the
    // result is the user's GUI locale or else the server default.
    Locale result = null;

    //
    // Search in userdata keys
    //

    User user = getSessionUserData().getUser();
    if (user != null && user.getLogin() != null && user.getLogin().length() > 0)
    {
      result = BAO.User().getGuiLocale(user);
    }

    //
    // Use server default
    //

    if (result == null)
    {
      result = LocaleUtils.getDefaultLocale();
    }
    return (result);
  }

  /**
   * Retrieves from the session {@link #getGuiLocale()} the session's descriptive locale (m-m-c) string
   *
   * @return The descriptive string, never <code>null</code>
   */
  public String getGuiLocaleString()
  {
    String result = LocaleUtils.toString(getGuiLocale());
    return (result);
  }

  /**
   * Builds a new CoaUserImpl wrapper on each call, and returns null when no user is attached.
   */
  public CoaUser getCoaUser() {
    User user = getSessionUserData().getUser();
    return ( user == null ? null :
             (CoaUser) new CoaUserImpl(user)
           );
  }


  public void updateLastAccessedTime()
  {
    this.lastAccessedTime = System.currentTimeMillis();
  }

  public void updateLastAccessedTime(long time)
  {
    // A time is accepted only if it is non-negative, later than the stored time, and not in the
    // future. For example, with a last access of 1000 and a current time of 5000, 3000 is taken,
    // while 500 or 6000 are ignored.
    if (time > - 1 && time > this.lastAccessedTime && time <= System.currentTimeMillis())
    {
      this.lastAccessedTime = time;
    }
  }


  public boolean isNew()
  {
    // Stays true until an update call records a real access time.
    return (this.lastAccessedTime == (- 1));
  }


  public long getLastAccessedTime()
  {
    return this.lastAccessedTime;
  }

  @Override
  public Serializable setAttribute(String name, Serializable value)
  {
    Serializable result = (Serializable)putValue(name, value);

    // Replication happens only when the new value differs deeply from the previous one, so storing
    // an equal value again queues nothing. The value's hash is stored in the user data before the
    // modification is queued.
    if (SessionUtils.isClusterReplicatable(this) && ClusterReplicationUtils.isActive() && !ClusterReplicationUtils.equalsDeep(result, value)) {
        getSessionUserData().putSerializableHashCode(name, ClusterReplicationUtils.hashCode(value));
        SerializableModification serializableModification = new SerializableModification(new ClusterReplicationKey(getId(), AttributeConstants.Source.SESSION.name()), name, value);
        ClusterReplicationUtils.addModitification(serializableModification);
    }

    return result;
  }

  public Serializable getAttribute(String name)
  {
    return (Serializable)getValue(name);
  }

  @Override
  public Serializable removeAttribute(String name)
  {
     Serializable result = (Serializable) removeValue(name);

     // Only a removal that actually found a value is replicated, and it is queued as a
     // modification with a null value.
     if(SessionUtils.isClusterReplicatable(this) && result != null && ClusterReplicationUtils.isActive()) {
         getSessionUserData().removeSerializableHashCode(name);
         SerializableModification serializableModification = new SerializableModification(new ClusterReplicationKey(getId(), AttributeConstants.Source.SESSION.name()), name, null);
         ClusterReplicationUtils.addModitification(serializableModification);
     }

     return result;
  }

  public void invalidate() {
    // Only the first call stores a timestamp, so repeated calls keep the original marking time.
    // The marker is written with putValue, which bypasses the replication in setAttribute, and
    // isMarkedAsInvalid reads the same key.
    if (getAttribute("rde-rd:toBeInvalidated") == null) {
      putValue("rde-rd:toBeInvalidated", System.currentTimeMillis());
    }
  }

  /**
   * @see Session#getResourceBundle(java.util.Locale)
   */
  public CisResourceBundle getResourceBundle(Locale aLocale)
  {
    // A null locale falls back to getLocale, while the no-argument overload passes getGuiLocale
    // instead.
    if (aLocale == null)
    {
      aLocale = getLocale();
    }
    CisResourceBundle result;
    try
    {
      result = CisResourceBundleImpl.getBundle(aLocale);
    } catch (Exception ex)
    {
      // A failure to load the bundle is logged at info level and yields null, so callers can
      // receive a null bundle.
      logger.info("", ex);
      result = null;
    }
    return (result);
  }

  /**
   * @see Session#getResourceBundle()
   */
  public CisResourceBundle getResourceBundle() {
    return ( getResourceBundle( getGuiLocale()) );
  }

  public String getReadableBestId() {
    return ( StringTool.getPureClassName(this) + " [SID=" + getId() + "]" );
  }

  public IoletResponse handleRequest(IoletRequest request) throws Exception {
    return ( executeIoletRequest(request) );
  }


  public long getCacheSize() {
    // Each stored value counts a fixed 317 and each cache entry counts 1. For example, 10 values
    // and 5 cache entries give 3175.
    long result = 0;
    if (getValues() != null)
      result += getValues().size() * 317; // rough estimate per value
    if (getCache() != null)
      result += getCache().size();
    return result;
  }

  public void registerThread(Thread thread) {
      // Both thread registration methods always throw at this level.
      throw new UnsupportedOperationException("Not supported yet.");
  }

  public void unregisterThread(Thread thread) {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  public Requestor.RequestorType getRequestorType() {
    return getSessionUserData().getRequestorType();
  }

  public boolean isMarkedAsInvalid() {
      // Reads the marker set by invalidate, so the session counts as invalid from the first
      // invalidate call onward.
      return (getAttribute("rde-rd:toBeInvalidated") != null);
  }
}
