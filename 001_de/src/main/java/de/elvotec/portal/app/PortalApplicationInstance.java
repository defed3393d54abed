/*
 * Binds one session to a named portal application and forwards most queries to that application.
 * init looks the application up by name in the session's portal application data. If none is
 * registered, it builds a fresh PortalApplication. Runtime properties are layered: a lazily
 * created instance map is checked first, then the application's own store. Nearly every delegating
 * getter returns a fixed fallback when no application is bound. After init, though, the
 * application field is never null, so those fallbacks only apply to an uninitialised instance.
 */
package de.elvotec.portal.app;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.portal.PortalConstants;
import de.elvotec.portal.proxy.IPortalApplicationCookie;
import de.elvotec.portal.proxy.URLMapper;

import java.io.Serializable;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@RevisionInfo(
  revision = "$Revision: 64715 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class PortalApplicationInstance implements Serializable, IPortalApplicationInstance, XmlViewable, PortalConstants {
  private static final long serialVersionUID = -2305581089401701890L;
  /**
   * Used only by getErrorRedirectUrl to trace the URL it builds.
   */
  private static Logger portal_applicationLogger = LoggerFactory.getLogger(LoggerConstants.PORTAL_APPLICATION);
  private String name;
  private Session owner;
  private IPortalApplication portalApplication;
  /**
   * Stays null until the first setRuntimeProperty with a non-null key. It is a Hashtable, which
   * rejects null keys and values, so setRuntimeProperty filters both before touching it.
   */
  private Map runtimeProperties;
  private String servletServer;
  private String lastAuthorizationSent;

  /**
   * A session whose user data is not an AbstractSessionUserData fails here with a
   * ClassCastException, and a null session fails with a NullPointerException.
   */
  public void init(String aName, Session aSession, String aServletServer) {
    this.init();
    this.name = aName;
    this.owner = aSession;
    this.servletServer = aServletServer;
    this.portalApplication = ((AbstractSessionUserData)this.owner.getSessionUserData()).getSessionPortalApplicationData().getPortalApplication(this.name);
    // The PortalApplication built here is initialised with this name and owner, but this method
    // does not register it in the session's application data.
    if (this.portalApplication == null) {
      this.portalApplication = new PortalApplication();
      this.portalApplication.init(this.name, this.owner);
    }

  }

  /**
   * Clears the old binding so that calling init again on a reused instance drops the previous
   * application and runtime properties; servletServer is not cleared here because the public init
   * sets it right afterwards.
   */
  private void init() {
    this.name = null;
    this.owner = null;
    this.runtimeProperties = null;
    this.portalApplication = null;
    this.lastAuthorizationSent = null;
  }

  public String getName() {
    return this.name;
  }

  public Session getOwner() {
    return this.owner;
  }

  public IPortalApplication getPortalApplication() {
    return this.portalApplication;
  }

  public String getLastAuthorizationSent() {
    return this.lastAuthorizationSent;
  }

  public void setLastAuthorizationSent(String lastAuthorizationSent) {
    this.lastAuthorizationSent = lastAuthorizationSent;
  }

  public boolean isHttps() {
    return this.portalApplication != null && this.portalApplication.isHttps();
  }

  public Map getDeclaredProperties() {
    return this.portalApplication == null ? null : this.portalApplication.getDeclaredProperties();
  }

  /**
   * Without an application this returns null, not aDefault.
   */
  public String getDeclaredProperty(String aKey, String aDefault) {
    return this.portalApplication == null ? null : this.portalApplication.getDeclaredProperty(aKey, aDefault);
  }

  public String getDeclaredPropertyAsString(String aKey) {
    return this.portalApplication == null ? null : this.portalApplication.getDeclaredPropertyAsString(aKey);
  }

  public List getDeclaredPropertyAsList(String aKey) {
    return this.portalApplication == null ? null : this.portalApplication.getDeclaredPropertyAsList(aKey);
  }

  public Object getDeclaredProperty(String aKey) {
    return this.portalApplication == null ? null : this.portalApplication.getDeclaredProperty(aKey);
  }

  public boolean isAllowed(Session session) {
    boolean result = this.portalApplication != null && this.portalApplication.isAllowed(session);
    return result;
  }

  /**
   * Instance values win over application values. If the instance map holds "a"=1 and the
   * application holds "a"=2, the result is 1; a key found only in the application returns the
   * application's value; a null key returns null without consulting either store.
   */
  public Object getRuntimeProperty(String aKey) {
    Object result = null;
    if (aKey != null) {
      if (this.runtimeProperties != null) {
        result = this.runtimeProperties.get(aKey);
      }

      if (result == null && this.portalApplication != null) {
        result = this.portalApplication.getRuntimeProperty(aKey);
      }
    }

    return result;
  }

  public void removeRuntimeProperty(String aKey) {
    if (aKey != null && this.runtimeProperties != null) {
      this.runtimeProperties.remove(aKey);
    }

  }

  /**
   * Returns the previous instance-level value only, never the application's. A null value removes
   * the key instead of storing it, because Hashtable cannot hold null. A null key changes nothing
   * and returns null.
   */
  public Object setRuntimeProperty(String aKey, Object aValue) {
    Object result = null;
    if (aKey != null) {
      if (this.runtimeProperties == null) {
        this.runtimeProperties = new Hashtable();
      }

      if (aValue == null) {
        result = this.runtimeProperties.remove(aKey);
      } else {
        result = this.runtimeProperties.put(aKey, aValue);
      }
    }

    return result;
  }

  public void destroy(Session session) {
  }

  public String expandCisUrlAcronyms(InlineFunctionParser inlineFunctionParser, String appUrl) {
    return this.portalApplication == null ? null : this.portalApplication.expandCisUrlAcronyms(inlineFunctionParser, appUrl);
  }

  public void readCookies(URLConnection connection) {
    if (this.portalApplication != null) {
      this.portalApplication.readCookies(connection);
    }
  }

  public IPortalApplicationCookie addCookie(IPortalApplicationCookie aCookie) {
    return this.portalApplication == null ? null : this.portalApplication.addCookie(aCookie);
  }

  public void setCookies(URLConnection connection, Map mirror) {
    if (this.portalApplication != null) {
      this.portalApplication.setCookies(connection, mirror);
    }
  }

  /**
   * Unlike the other delegating methods, this one has no null guard and relies on init having
   * bound an application. Example: with a virtual host, servletServer S and an application URL U,
   * the result is S followed by U; otherwise it is U alone.
   */
  public String getErrorRedirectUrl(Session session, InlineFunctionParser inlineFunctionParser, String errorType) {
    String url = (this.isVirtualHost() ? this.servletServer : "") + this.portalApplication.getErrorRedirectUrl(session, inlineFunctionParser, errorType);
    portal_applicationLogger.trace("Portal Application getErrorRedirectUrl url={}", new Object[]{url});
    return url;
  }

  public Map getElementAttributeFilterMap() {
    return this.portalApplication == null ? null : this.portalApplication.getElementAttributeFilterMap();
  }

  public Map getElementContentFilterMap() {
    return this.portalApplication == null ? null : this.portalApplication.getElementContentFilterMap();
  }

  public Map getFilteredHeaders(String name) {
    return this.portalApplication == null ? null : this.portalApplication.getFilteredHeaders(name);
  }

  public Map getTagValueRules() {
    return this.portalApplication == null ? null : this.portalApplication.getTagValueRules();
  }

  public List getUrlRules() {
    return this.portalApplication == null ? null : this.portalApplication.getUrlRules();
  }

  public List getHeaderRules() {
    return this.portalApplication == null ? null : this.portalApplication.getHeaderRules();
  }

  public List getContentRules() {
    return this.portalApplication == null ? null : this.portalApplication.getContentRules();
  }

  public boolean isUrlMapperActive() {
    return this.portalApplication == null ? false : this.portalApplication.isUrlMapperActive();
  }

  public boolean isVirtualHost() {
    return this.portalApplication == null ? false : this.portalApplication.isVirtualHost();
  }

  public String getServletServer() {
    return this.servletServer;
  }

  public void initCookiesFromUserAttributes(User user) {
    if (this.portalApplication != null) {
      this.portalApplication.initCookiesFromUserAttributes(user);
    }
  }

  public Object acceptVisitor(Visitor visitor) {
    // Any visitor that is not an XmlViewableVisitor fails here with a ClassCastException.
    XmlViewableVisitor viewableVisitor = (XmlViewableVisitor)visitor;
    return viewableVisitor.visitPortalApplicationInstance(this);
  }

  /**
   * Defaults to true when no application is bound, whereas the other boolean getters default to
   * false.
   */
  public boolean showSessionIdInUrl() {
    return this.portalApplication == null ? true : this.portalApplication.showSessionIdInUrl();
  }

  /**
   * No null guard; this depends on init having bound an application, as getURLMapper does below.
   */
  public String getUrlMapperSeparator() {
    return this.portalApplication.getUrlMapperSeparator();
  }

  public URLMapper getURLMapper() {
    return this.portalApplication.getUrlMapper();
  }

  public boolean isActive() {
    return this.portalApplication == null ? false : this.portalApplication.isActive();
  }

  /**
   * Renames the application's getSubTypeDeclarationType value and falls back to 2 when unbound.
   */
  public int getSubTypeDeclarationFlag() {
    return this.portalApplication == null ? 2 : this.portalApplication.getSubTypeDeclarationType();
  }

  public int getGuessUTF_8Flag() {
    return this.portalApplication == null ? 0 : this.portalApplication.getGuessUTF_8Flag();
  }

  /**
   * Returns the instance's own map object, or null if no property was ever set.
   */
  public Map getRuntimeProperties() {
    return this.runtimeProperties;
  }

  public int getForceEncodingType() {
    return this.portalApplication == null ? 0 : this.portalApplication.getForceEncodingType();
  }

  /**
   * Falls back to -1 when unbound, while getTimeout and the int getters fall back to 0.
   */
  public long getBlobCachingTime() {
    return this.portalApplication == null ? -1L : this.portalApplication.getBlobCachingTime();
  }

  public long getTimeout() {
    return this.portalApplication == null ? 0L : this.portalApplication.getTimeout();
  }

  public int getConnectionType() {
    return this.portalApplication == null ? 0 : this.portalApplication.getConnectionType();
  }
}
