/*
 * Describes the per-session view of a portal application. It pairs the shared IPortalApplication
 * with the owning session, a servlet server string, the last authorization sent, and runtime
 * properties that can shadow the application's own. init binds the instance to its application.
 * Most other members answer from that application, so init has to come first.
 */
package de.elvotec.portal.app;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.portal.proxy.IPortalApplicationCookie;
import de.elvotec.portal.proxy.URLMapper;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;

@RevisionInfo(
  revision = "$Revision: 64715 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public interface IPortalApplicationInstance extends XmlViewable {
  /**
   * In PortalApplicationInstance this call resets all earlier state and resolves the shared
   * application through the session's user data.
   */
  void init(String name, Session session, String servletServer);

  boolean isAllowed(Session session);

  void destroy(Session session);

  IPortalApplicationCookie addCookie(IPortalApplicationCookie cookie);

  String getName();

  Session getOwner();

  boolean isActive();

  IPortalApplication getPortalApplication();

  /**
   * Only stored and returned by PortalApplicationInstance; what is written here is decided by the
   * caller.
   */
  String getLastAuthorizationSent();

  void setLastAuthorizationSent(String lastAuthorizationSent);

  boolean isHttps();

  Map getDeclaredProperties();

  String getDeclaredProperty(String key, String defaultValue);

  String getDeclaredPropertyAsString(String key);

  List getDeclaredPropertyAsList(String key);

  Object getDeclaredProperty(String key);

  /**
   * In PortalApplicationInstance this returns only the instance-level entries, not those of the
   * shared application.
   */
  Map getRuntimeProperties();

  Object getRuntimeProperty(String key);

  Object setRuntimeProperty(String key, Object value);

  /**
   * Removes only the instance-level entry, so a value with the same key in the shared application
   * becomes visible again through getRuntimeProperty.
   */
  void removeRuntimeProperty(String key);

  String expandCisUrlAcronyms(InlineFunctionParser inlineFunctionParser, String appUrl);

  void setCookies(URLConnection connection, Map mirror);

  void readCookies(URLConnection connection);

  Map getElementAttributeFilterMap();

  Map getElementContentFilterMap();

  Map<String, String> getFilteredHeaders(String name);

  List getHeaderRules();

  List getUrlRules();

  Map getTagValueRules();

  boolean isUrlMapperActive();

  String getUrlMapperSeparator();

  URLMapper getURLMapper();

  List getContentRules();

  boolean isVirtualHost();

  String getServletServer();

  boolean showSessionIdInUrl();

  int getSubTypeDeclarationFlag();

  int getGuessUTF_8Flag();

  int getForceEncodingType();

  long getBlobCachingTime();

  long getTimeout();

  int getConnectionType();

  /**
   * PortalApplicationInstance puts the servlet server in front of the application's URL when the
   * application is a virtual host.
   */
  String getErrorRedirectUrl(Session session, InlineFunctionParser inlineFunctionParser, String errorType);
}
