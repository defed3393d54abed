/*
 * Describes an application definition that can be shared by several sessions. It exposes declared
 * properties, cookie handling against a URLConnection, filter and rule tables, URL-mapper settings
 * and connection tuning values. PortalApplicationInstance holds one of these per session and
 * forwards almost every call to it. Where the instance has no application, it supplies its own
 * fallback values instead.
 */
package de.elvotec.portal.app;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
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
public interface IPortalApplication extends XmlViewable {
  /**
   * PortalApplicationInstance calls this with its own name and owner session, but only when the
   * session data has no application registered under that name.
   */
  void init(String name, Session owner);

  String getName();

  Session getOwner();

  boolean isActive();

  Map<String, Object> getDeclaredProperties();

  String getDeclaredProperty(String key, String defaultValue);

  String getDeclaredPropertyAsString(String key);

  List getDeclaredPropertyAsList(String key);

  Object getDeclaredProperty(String key);

  void initCookiesFromUserAttributes(User user);

  boolean isAllowed(Session session);

  void destroy(Session session);

  String expandCisUrlAcronyms(InlineFunctionParser inlineFunctionParser, String appUrl);

  void readCookies(URLConnection connection);

  IPortalApplicationCookie addCookie(IPortalApplicationCookie cookie);

  /**
   * The optional mirror map receives a copy of the header that was set;
   * PortalApplicationUtils.setCookies shows this pattern with the "Cookie" header.
   */
  void setCookies(URLConnection connection, Map<String, String> mirror);

  String getErrorRedirectUrl(Session session, InlineFunctionParser inlineFunctionParser, String errorType);

  Map getElementAttributeFilterMap();

  Map getElementContentFilterMap();

  Map getFilteredHeaders(String name);

  Map getTagValueRules();

  List getUrlRules();

  List getHeaderRules();

  List getContentRules();

  boolean isUrlMapperActive();

  boolean isVirtualHost();

  boolean isHttps();

  Object getRuntimeProperty(String key);

  /**
   * PortalApplicationInstance asks this store only after its own runtime map has no value for the
   * key.
   */
  Object setRuntimeProperty(String key, Object value);

  boolean showSessionIdInUrl();

  void sendLogoutUrl(InlineFunctionParser inlineFunctionParser);

  void flushCookiesToSessionUser();

  String getUrlMapperSeparator();

  URLMapper getUrlMapper();

  /**
   * PortalApplicationInstance exposes this value as getSubTypeDeclarationFlag and returns 2 when
   * it has no application.
   */
  int getSubTypeDeclarationType();

  int getGuessUTF_8Flag();

  int getForceEncodingType();

  long getBlobCachingTime();

  long getTimeout();

  int getConnectionType();
}
