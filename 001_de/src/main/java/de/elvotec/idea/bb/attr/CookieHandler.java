/*
 * Reads, writes, signs and deletes HTTP cookies for weblet sessions, and decides which
 * authentication methods a user may use for a project. Cookies are kept grouped by name as lists
 * of CookieWrapper in a map: buildCookieMap builds one from the raw request cookies, and the
 * request's own map, read through getCookieMap, is changed by addCookieNameAttributes, the
 * auth-cookie helpers, markAsDeleted and forceCookieWrapperForWriting. writeCookiesToResponse then
 * fills in defaults, signs attribute and authentication values and adds the changed wrappers to
 * the response. Attribute cookies carry a project marker segment followed by attribute segments,
 * which readCookiesFromRequest parses back into user parameters when the per-project cookie flags
 * allow it. Project configurations and server data come from static fields that config sets, so
 * the static helpers need the service configured first.
 */
package de.elvotec.idea.bb.attr;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;
import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.WebletHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.Service;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Helper for writing and reading cookies.
 */

@RevisionInfo(revision = "$Revision: 68739 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CookieHandler extends BasicCookieHandler implements Service, MessageListener {

  /**
   * Three loggers split user, general and cookie output; several trace calls build their text only
   * after isTraceEnabled, so the string work is skipped when tracing is off.
   */
  private static final Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

  private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  private static final Logger cookiesLogger = LoggerFactory.getLogger(LoggerConstants.COOKIES);

  public static final String FAKE_SAPSSO_KEYNAME = "reddot.authentication.fakesapsso";

  public static final String AUTH_COOKIE_MODE = "AUTH_COOKIE_MODE";

  public static final String AUTH_COOKIE_EXPIRE = "expire";

  public static final String AUTH_COOKIE_WRITE = "write";

  public static final String AUTH_COOKIE_PATH_WEBLET = "rde-rd:cookie-path-weblet";

  /**
   * Set in config and used by start and stop to register and unregister this instance for cluster
   * messages.
   */
  private ClusterCommunicationService dsClusterCommunicationService;

  /**
   * Static and set by config, so the static helpers that read it, such as getCookiePathDefault,
   * need config to have run first.
   */
  private static ServerInfo serverInfo;

  /**
   * Static source of CookieConfigurations; getCookieConfiguration reads it, so every flag or
   * configuration lookup depends on config having set it.
   */
  private static DBDataStore dataStore;

  // characters that are written unencoded into signed cookie values
  private static final BitSet allowedCookieValueCharacters = new BitSet();

  static {
    // BitSet.set(from, to) excludes the upper bound, so each range here stops one below its second
    // argument; the two single set calls below add those end values.
    allowedCookieValueCharacters.set(97, 122);
    allowedCookieValueCharacters.set(65, 90);
    allowedCookieValueCharacters.set(126);
    allowedCookieValueCharacters.set(35);
    allowedCookieValueCharacters.set(122);
    allowedCookieValueCharacters.set(90);
  }

  public void init(ServiceInitContext initcontext) {
    // empty
  }

  public static String getInfo() {
    return "CookieHandler $Revision: 68739 $";
  }

  /**
   * Reads all accepted cookies from the request. Inserts all reddot
   * administration cookies defined as LiveServer cookies to the session.
   * 
   * @param aSession
   *          The session for which the cookies are to be read
   * @param request
   *          The request that contains cookies
   * @return number of cookies read (negative: cookies not read)
   */
  public static int readCookiesFromRequest(WebletSession aSession, WebletRequest request, WebletInterface aCurrentWeblet) {
    // The cast requires a DSWebletRequest; any other WebletRequest implementation throws
    // ClassCastException here.
    DSWebletRequest aRequest = (DSWebletRequest)request;
    // -1 stays the result for a subordinate caller, meaning nothing was read; otherwise counting
    // starts at 0 and, when cookies exist, rises by one for each cookie looped over, whether or
    // not its value was accepted or parsed.
    int result = -1;
    Cookie[] cookies = null;
    if (!aRequest.isCallerSubordinary()) {
      cookies = aRequest.getHttpServletRequest().getCookies();
      result = 0;
      if (cookiesLogger.isTraceEnabled()) {
        String text = "CookieHandler readCookiesFromRequest cookies="
          + (cookies == null ? "none" : Integer.toString(cookies.length));
        cookiesLogger.trace("{}", new Object[] { text });
      }
      if (cookies != null) {
        // Collects attribute values across all cookies of the request; a later cookie with the
        // same attribute name replaces the earlier entry, and the values reach the session user
        // only after the loop.
        Map<String, String> cookieAttributes = new HashMap<String, String>();
        DigestHandler dh = DigestHandler.newInstance();
        for (int i = 0; i < cookies.length; i++) {
          Cookie currentCookie = cookies[i];
          // Reset for each cookie: the first segment of every cookie must be the project marker
          // with a permitted project before any later segment is collected.
          boolean projectChecked = false;
          String cookieValue = null;
          try {
            currentCookie.getName();
            // getAcceptedValue is inherited; a null result or an exception leaves cookieValue
            // null, so the cookie is counted but not parsed.
            cookieValue = getAcceptedValue(currentCookie, dh);
          }
          catch (Exception ex) {
            logLogger.info("", ex, new Object[] {});
          }
          if (cookiesLogger.isTraceEnabled()) {
            logCookie(currentCookie, Integer.toString(i));
          }
          // Example: "#~#~#rdeproject~~~P1#~#~#color~~~red~~~blue" gives a first segment named
          // rdeproject with values "~~~P1", checked below, and then color with values
          // "~~~red~~~blue", which is collected.
          if (cookieValue != null) {
            int lenAttrSep = "#~#~#".length();
            // A value without the "#~#~#" separator yields no segments, and text before the first
            // separator is ignored.
            int attributeStartIndex = cookieValue.indexOf("#~#~#");
            while (attributeStartIndex != -1) {
              attributeStartIndex += lenAttrSep;
              int attributeEndIndex = cookieValue.indexOf("#~#~#", attributeStartIndex);
              String cisAttrNameValues;
              String cisAttrName;
              String cisAttrValues;
              if (attributeEndIndex > -1) {
                cisAttrNameValues = cookieValue.substring(attributeStartIndex, attributeEndIndex);
              }
              else {
                cisAttrNameValues = cookieValue.substring(attributeStartIndex);
              }
              // The end index is -1 for the last segment, so assigning it here ends the while loop
              // after that segment is handled.
              attributeStartIndex = attributeEndIndex;
              int valueStartIndex = cisAttrNameValues.indexOf("~~~");
              if (valueStartIndex > -1) {
                cisAttrName = cisAttrNameValues.substring(0, valueStartIndex);
                // The values part keeps its leading "~~~"; setCookieAttributeToSessionUser looks
                // for that separator to find the first value, and the project check strips it off.
                cisAttrValues = cisAttrNameValues.substring(valueStartIndex);
              }
              else {
                cisAttrName = cisAttrNameValues;
                // A segment without "~~~" gets an empty values string, from which
                // setCookieAttributeToSessionUser stores nothing.
                cisAttrValues = "";
              }
              if (projectChecked) {
                // The project marker itself is never put into the map; only segments after an
                // accepted marker are.
                cookieAttributes.put(cisAttrName, cisAttrValues);
                if (cookiesLogger.isTraceEnabled()) {
                  String text = "current Cookie[" + i + "] cis attribute name=" + cisAttrName + " values='"
                    + cisAttrValues + "'";
                  cookiesLogger.trace("{}", new Object[] { text });
                }
              }
              else {
                // Bit 4 of the status flag, computed for the session user (null is allowed) and
                // the project id after the separator, permits reading attribute cookies. Any other
                // first segment, or that bit unset, stops parsing this cookie so nothing from it
                // is collected.
                if ("rdeproject".equals(cisAttrName)
                  && (4 & getCookieStatusFlag(aSession.getSessionUserData()
                    .getUser(), cisAttrValues.substring("~~~".length()))) != 0) {
                  projectChecked = true;
                }
                else {
                  break;
                }
              }
            }
          }
          result++;
        }
        // Called even when nothing was collected; an empty map stores no parameters.
        setCookieAttributeToSessionUser(aSession, cookieAttributes);
      }
    }
    return result;
  }

  /**
   * The weblet's configured session id source picks either a cookie name or a request header;
   * without a source the weblet's CPS cookie name is used. A missing header value, or no weblet at
   * all, falls back to a cookie lookup, using the static default cookie name when none was chosen;
   * the cookie name matches case-insensitively.
   */
  public static String getSessionIdFromRequest(DSWebletRequest request) {
    String result = null;
    if (cookiesLogger.isTraceEnabled()) {
      cookiesLogger.trace("getSessionIdFromCookie hasCookies={}", new Object[] { (request.getHttpServletRequest()
        .getCookies() != null) });
    }
    String sessionIdCookieName = null;
    if (request.getRequestData().getWeblet() != null) {
      WebletInterface weblet = request.getRequestData().getWeblet();
      NameBean sessionIdSource = weblet.getSessionIdSource();
      if (sessionIdSource != null) {
        switch (sessionIdSource.getSource()) {
          case COOKIE:
            sessionIdCookieName = sessionIdSource.getAttributeName();
            break;
          case REQUESTHEADER:
            result = request.getHttpServletRequest().getHeader(sessionIdSource.getAttributeName());
            break;
          // Other sources leave both the cookie name and the result null, so the static default
          // cookie name is used below.
          default:
            break;
        }
      }
      else {
        sessionIdCookieName = weblet.getCpsSessionIdCookieName(request);
      }
    }
    if (result == null) {
      // Without any request cookies the result stays null, including when a header was the source
      // and was absent.
      if (request.getHttpServletRequest().getCookies() != null) {
        if (sessionIdCookieName == null) {
          sessionIdCookieName = WebletHelper.getCpsSessionIdCookieNameStatic(request);
        }
        result = getCookieValue(request, sessionIdCookieName, true);
      }
    }
    return result;
  }

  /**
   * Looks the login up through the user iolet, computes the combined cookie flags for user and
   * project, and maps the method to a rule. An exception anywhere in lookup or flag calculation is
   * traced and the answer stays false.
   */
  public static boolean isAuthenticationMethodAllowed(String login, String prjId,
    AuthenticationConstants.AuthenticationMethod authMethod,
    WebletSession session, boolean createUser) {
    boolean allowed = false;

    Object obj = null;
    User user = null;

    try {
      IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUser", login);
      IoletResponse response = session.executeIoletRequest(request);
      obj = response.getValue();
      if (obj instanceof User) {
        // A response value that is not a User leaves user null, and getCookieStatusFlag then uses
        // only the project's configured flags.
        user = (User)obj;
      }
      int flag = getCookieStatusFlag(user, prjId);

      // Example with flag 0x0A: CPS_COOKIE gives 0x0A & 2 = 2, allowed; the ticket and SSO methods
      // give 0x0A & 8 = 8, allowed. With flag 0x01 both are refused unless createUser is true for
      // the ticket and SSO group. EXTERNAL and CAP_TICKET ignore the flags.
      switch (authMethod){
        case EXTERNAL:
        case CAP_TICKET:
          allowed = true;
          break;
        case CPS_COOKIE:
          allowed = (flag & 2) > 0;
          break;
        case SAP_TICKET:
        case SSOTICKET:
        case SSO_OTDS:
        case SSO_COOKIE:
          allowed = createUser || (flag & 8) > 0;
          break;
        default:
          allowed = false;
          break;
      }
    }
    catch (Exception e) {
      userLogger.trace("authenticaationMethodAllowed...", e, new Object[] {});
    }
    cookiesLogger
      .debug(
        "CookieHandler isAuthenticationMethodAllowed login={} project={} authMethod={} allowed={} repositoryObject={}",
        new Object[] { login, prjId, authMethod, allowed, (obj == null ? "none" : obj.getClass().getName()) });
    return allowed;
  }

  /**
   * Splits each collected values string on "~~~" and stores the parts as user parameters. The
   * first part replaces any existing parameter of that name and later parts are added, so
   * "~~~red~~~blue" leaves red then blue; "~~~" alone stores one empty value, and "" stores
   * nothing. Without a session user nothing is stored.
   */
  private static void setCookieAttributeToSessionUser(WebletSession aSession, Map<String, String> cookieAttributes) {
    if (cookieAttributes == null) {
      return;
    }

    if (aSession.getSessionUserData().getUser() == null) {
      return;
    }

    int lenAttrValueSep = "~~~".length();
    for (Map.Entry<String, String> entry : cookieAttributes.entrySet()) {
      String attributeName = entry.getKey();
      String attributeValues = entry.getValue();
      int valueCount = 0;
      int valueStartIndex = attributeValues.indexOf("~~~");
      while (valueStartIndex != -1) {
        valueStartIndex += lenAttrValueSep;
        int valueEndIndex = attributeValues.indexOf("~~~", valueStartIndex);
        String attributeValue;
        if (valueEndIndex > -1) {
          attributeValue = attributeValues.substring(valueStartIndex, valueEndIndex);
        }
        else {
          attributeValue = attributeValues.substring(valueStartIndex);
        }
        // The end index is -1 after the last value, which ends the inner loop.
        valueStartIndex = valueEndIndex;
        cookiesLogger.trace("setCookieAttributeToSessionUser name={} value='{}'", new Object[] { attributeName,
          attributeValue });
        try {
          ParameterHandler userParameterHandler = aSession.getUserParameterHandler();
          // valueCount is counted per attribute, so the first value of each attribute replaces
          // whatever the parameter held before instead of appending to it.
          if (valueCount == 0) {
            userParameterHandler.setParameter(attributeName, attributeValue);
          }
          else {
            userParameterHandler.addParameter(attributeName, attributeValue);
          }
          valueCount++;
        }
        catch (Exception ex) {
          // A failure for one value is logged and the rest continue; valueCount is not increased,
          // so the next value again uses setParameter.
          logLogger.error("setCookieAttributeToSessionUser name={}", ex, new Object[] { attributeName });
        }
      }
    }
  }

  public static CookieConfiguration getCookieConfiguration(String aProjectId) {
    // Null or unknown project ids map to the master key, so they share one configuration; the
    // returned configuration comes straight from the data store's cache for that key.
    String cacheKey = getCookieConfigurationCacheKey(aProjectId);
    CookieConfigurations projectCookieConfigurationCache =
      dataStore.get(CookieConfigurations.class);
    CookieConfiguration cookieConfiguration = projectCookieConfigurationCache.get(cacheKey);
    return cookieConfiguration;
  }

  public static int getCookieStatusFlag(User user, String projectId) {
    CookieConfiguration cookieConfiguration = getCookieConfiguration(projectId);
    // Starts from the project's configured flags; for a real, non-anonymous user, bits 1, 2, 4 and
    // 8 are then copied from the user's own flags while every other bit keeps the configured
    // value. Example: configured 0x0F with user flags 0x05 gives 0x05; user flags 0x85 leave 0x0F.
    int result = cookieConfiguration.getCookieHandlingFlags();
    if (user != null && !"anonymous".equals(user.getLogin())) {
      int userFlags = BAO.User().getCookieStatusFlags(user);
      // user flags replace the configured flags unless bit 0x80 is set
      if ((userFlags & 0x80) == 0) {
        result = replaceFlag(result, userFlags, 4);
        result = replaceFlag(result, userFlags, 1);
        result = replaceFlag(result, userFlags, 2);
        result = replaceFlag(result, userFlags, 8);
      }
    }
    if (cookiesLogger.isTraceEnabled()) {
      String text = "CookieHandler getCookieStatus user=" + (user == null ? "none" : user.getLogin()) + " project="
        + projectId + " result=" + result;
      cookiesLogger.trace("{}", new Object[] { text });
    }
    return result;
  }

  /**
   * Copies one bit, which flagpos must hold alone, from sourceFlags into destFlags. Example: dest
   * 0x05, source 0x02, flagpos 4: the source lacks bit 4, so the result is 0x05 & ~4 = 0x01.
   */
  private static int replaceFlag(final int destFlags, final int sourceFlags, final int flagpos) {
    if ((sourceFlags & flagpos) > 0) {
      return destFlags | flagpos;
    }
    else {
      return destFlags & (~flagpos);
    }
  }

  /**
   * Returns null when the project's configuration does not allow a session id cookie, even if a
   * name pattern is configured.
   */
  public static String getSessionIdCookieNamePattern(String project) {
    CookieConfiguration cookieConfiguration = getCookieConfiguration(project);
    String result = null;
    if (cookieConfiguration.isAllowCookieSessionId()) {
      result = cookieConfiguration.getNamepatternSessionIdCookie();
    }
    return result;
  }

  /**
   * Writes a session id cookie for each configured domain and path pair, only for non-subordinate
   * callers, sessions with a public id, a non-null id and a configured name pattern. Domain and
   * path may contain inline expressions that are resolved against this session and request.
   */
  public static void writeSessionIdCookieToResponse(WebletSession session, DSWebletRequest request,
    DSWebletResponse response, CookieConfiguration cookieConfiguration) {
    if (!request.isCallerSubordinary() && session.isPublicId()) {
      String sessionId = session.getId();
      if (sessionId != null && cookieConfiguration.getNamepatternSessionIdCookie() != null) {
        String cookieName = cookieConfiguration.getNameSessionIdCookie(session, request);
        InlineFunctionParser inlineFunctionParser = InlineFunctionUtils
          .createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(session, request));
        Iterator<String[]> iter = cookieConfiguration.getDomainPathIterator();
        while (iter.hasNext()) {
          // Replaced domain and path are stored in the array returned by BasicStringTool.copy, not
          // in the pair the iterator handed out.
          String[] domainPath = BasicStringTool.copy(iter.next());
          Cookie sessionIdCookie = new Cookie(cookieName, sessionId);
          // A null domain leaves the cookie without a domain attribute; the path is always
          // resolved and set.
          if (domainPath[0] != null) {
            domainPath[0] = inlineFunctionParser.replaceInlineExpression(domainPath[0]);
            sessionIdCookie.setDomain(domainPath[0]);
          }
          domainPath[1] = inlineFunctionParser.replaceInlineExpression(domainPath[1]);
          sessionIdCookie.setPath(domainPath[1]);
          // Max age -1 makes it a browser-session cookie that is not stored persistently; version
          // 0 selects the original Netscape cookie format.
          sessionIdCookie.setMaxAge(-1);
          sessionIdCookie.setVersion(0);
          sessionIdCookie.setHttpOnly(cookieConfiguration.isSessionIdCookieHttpOnly());
          sessionIdCookie.setSecure(cookieConfiguration.isSessionIdCookieSecure());

          // If the request already carries this cookie name (the closest path match when several
          // exist) with the same session id, nothing is written for this pair.
          Cookie givenCookie = getCookie(request, cookieName, domainPath[1], domainPath[0]);
          if (givenCookie != null && givenCookie.getValue().equals(sessionIdCookie.getValue())) {
            continue;
          }
          // A secure cookie on a non-HTTPS request is not added to the response; only a warning is
          // logged.
          if (cookieConfiguration.isSessionIdCookieSecure() && !request.isHttpsProtocol()) {
            logLogger.warn("Blocked! Can not write sid cookie with secure flag outside secure connection.",
              new Object[] {});
          }
          else {
            response.getHttpServletResponse().addCookie(sessionIdCookie);
          }
          cookiesLogger
            .trace(
              "CookieHandler writeSessionIdCookieToResponse cookie written  domain={} path={} name={} value={}",
              new Object[] { sessionIdCookie.getDomain(), sessionIdCookie.getPath(),
                sessionIdCookie.getName(), sessionIdCookie.getValue() });
        }
      }
    }
  }

  /**
   * Returns -1 when the caller is subordinate, the suffix is "xbcr", the session id is not public,
   * or the cookie map is null or empty; otherwise the number of wrappers that passed the write
   * filter. Bit 1 of cookieHandlingFlag writes the session id cookie and bit 2 the authentication
   * cookie.
   */
  public static int writeCookiesToResponse(WebletSession session, WebletRequest req,
    DSWebletResponse response, String pathSuffix,
    int cookieHandlingFlag) {
    DSWebletRequest request = (DSWebletRequest)req;
    int result = -1;
    if (!request.isCallerSubordinary()) {
      if ("xbcr".equals(pathSuffix)) {
      } //do nothing
      else if (session.isPublicId()) {
        String cookieProject = request.getParameter("rdeProjectID");
        // An empty project parameter is treated as missing, so the master configuration is used.
        if (cookieProject != null && cookieProject.length() == 0) {
          cookieProject = null;
        }
        CookieConfiguration cookieConfiguration = getCookieConfiguration(cookieProject);
        if (cookiesLogger.isTraceEnabled()) {
          String text =
            "CookieHandler writeCookiesToResponse pathSuffix=" + pathSuffix + " cookieHandlingFlag="
              + cookieHandlingFlag + " cookieProject=" + cookieProject;
          cookiesLogger.trace("{}", new Object[] { text });
        }
        if ((cookieHandlingFlag & 1) != 0) {
          writeSessionIdCookieToResponse(session, request, response, cookieConfiguration);
        }
        Map<String, List<CookieWrapper>> cookieMap = request.getCookieMap();
        boolean doWriteAuthCookie = (cookieHandlingFlag & 2) != 0;
        if (doWriteAuthCookie) {
          // A secure authentication cookie is not prepared on plain HTTP; otherwise it is added
          // unless BasicStringTool.isNegative reports the session's authentication-cookie value as
          // negative.
          if (cookieConfiguration.isAuthenticationCookieSecure() && !request.isHttpsProtocol()) {
            logLogger
              .warn("Blocked! Can not write authentication cookie {} with secure flag outside secure connection.",
                new Object[] { cookieProject });
          }
          else if (!BasicStringTool.isNegative(session.getValue("rdeUserAuthenticationCookie"))) {
            addAuthCookieToCookieMap(session, request, cookieMap, cookieConfiguration, pathSuffix);
          }
        }
        // Deletion runs after the write step, so when both touch the same cookie name the zero max
        // age set for deletion is what reaches the response.
        String deleteAuthCookieForUser = request.getParameter("rdedeleteauthcookie");
        if (deleteAuthCookieForUser != null) {
          deleteAuthCookieFromCookieMap(session, request, cookieMap, cookieConfiguration, pathSuffix,
            deleteAuthCookieForUser);
        }
        if (cookieMap != null && !cookieMap.isEmpty()) {
          result = 0;
          DigestHandler dh = DigestHandler.newInstance();
          for (Map.Entry<String, List<CookieWrapper>> entry : cookieMap.entrySet()) {
            String cookieName = entry.getKey();
            List<CookieWrapper> nameList = entry.getValue();
            if (nameList != null) {
              // cookieSize sums only signed or attribute values and restarts for each cookie name.
              int cookieSize = 0;
              for (CookieWrapper cookieWrapper : nameList) {
                // The user-guid cookie is never written here, and a wrapper is written only when
                // it has a given value or an explicit max age of 0.
                if (cookieWrapper != null
                  && (!"rde-userguid".equals(cookieName) && (cookieWrapper.isGivenValue() || (cookieWrapper
                    .isGivenMaxAge() && cookieWrapper.getMaxAge() == 0)))) {
                  Cookie cookie = cookieWrapper.getCookie();
                  // Unset attributes get defaults: max age from getCookieMaxAgeSecsDefault,
                  // HttpOnly and secure from the project configuration, path from
                  // getCookiePathDefault for the wrapper's own project, and version 0.
                  if (!cookieWrapper.isGivenMaxAge()) {
                    int maxAgeSecsDefault =
                      getCookieMaxAgeSecsDefault(session, request, cookieProject, cookieConfiguration);
                    cookie.setMaxAge(maxAgeSecsDefault);
                  }
                  if (!cookieWrapper.isGivenHttpOnly()) {
                    cookie.setHttpOnly(cookieConfiguration.isHttpOnly());
                  }
                  else {
                    cookie.setHttpOnly(cookieWrapper.isHttpOnly());
                  }
                  if (!cookieWrapper.isGivenSecure()) {
                    cookie.setSecure(cookieConfiguration.isSecure());
                  }
                  else {
                    cookie.setSecure(cookieWrapper.isSecure());
                  }
                  if (!cookieWrapper.isGivenPath()) {
                    String pathDefault =
                      getCookiePathDefault(session, request, cookieWrapper.getProject(), cookieConfiguration);
                    cookie.setPath(pathDefault);
                  }
                  if (!cookieWrapper.isGivenVersion()) {
                    cookie.setVersion(0);
                  }
                  if (cookieWrapper.isLiveServerAttributeCookie()
                    || cookieWrapper.isLiveServerAuthenticationCookie()) {
                    String cookieValue = cookie.getValue();
                    // A signed value becomes a fixed prefix, the HMAC of the plain value under the
                    // configured digest seed, and the value encoded by encodeToHexHex with
                    // allowedCookieValueCharacters.
                    if (cookieWrapper.isSign()) {
                      cookieValue =
                        "rde1601cookie"
                          + dh.createHMacDigestString(DigestHandler.Algorithm.DEFAULT, cookieValue,
                            getCookieValueDigestSeed())
                          + BasicStringTool.encodeToHexHex(cookieValue, allowedCookieValueCharacters, '.', false);
                    }
                    cookieSize += cookieValue.length();
                    // A value over 2048 characters is not set, so the cookie keeps its previous
                    // value, yet its length still counts toward cookieSize.
                    if (cookieValue.length() > 2048) {
                      cookiesLogger
                        .warn(
                          "CookieHandler.writeCookiesToResponse: cookie value too large size={}.",
                          new Object[] { cookieValue.length() });
                    }
                    else {
                      cookie.setValue(cookieValue);
                    }
                  }
                  // Once the running total for this name exceeds 8192, this wrapper and any later
                  // one under the same name are not added to the response, though each still
                  // counts in result.
                  if (cookieSize > 8192) {
                    cookiesLogger
                      .warn(
                        "CookieHandler.writeCookiesToResponse: total cookie value too large size={}.",
                        new Object[] { cookieSize });
                  }
                  else {
                    if (cookie.getSecure() && !request.isHttpsProtocol()) {
                      logLogger
                        .warn(
                          "Blocked! Can not write cookie {}:{}/{} with secure flag outside secure connection.",
                          new Object[] { cookieProject, cookie.getPath(), cookie.getName() });
                    }
                    else {
                      response.getHttpServletResponse().addCookie(cookie);
                    }
                  }
                  if (cookiesLogger.isTraceEnabled()) {
                    String text =
                      "  write cookie name='" + cookie.getName() + "' value='" + cookie.getValue() + "' path='"
                        + cookie.getPath() + "' maxAge=" + cookie.getMaxAge();
                    cookiesLogger.trace("{}", new Object[] { text });
                  }
                  // result counts the wrapper whether or not it was actually added to the
                  // response.
                  result++;
                }
              }
            }
          }
        }
        cookiesLogger.trace("CookieHandler writeCookiesToResponse result={}", new Object[] { Integer.valueOf(result) });
      }
    }
    return result;
  }

  private static void addAuthCookieToCookieMap(WebletSession session, DSWebletRequest request,
    Map<String, List<CookieWrapper>> cookieMap,
    CookieConfiguration cookieConfiguration, String pathSuffix) {
    // A null login makes handleAuthCookieToCookieMap take the login from the session user, and
    // only after the alias marker was set.
    handleAuthCookieToCookieMap(session, request, cookieMap, cookieConfiguration, pathSuffix, null);
  }

  private static void deleteAuthCookieFromCookieMap(WebletSession session, DSWebletRequest request,
    Map<String, List<CookieWrapper>> cookieMap,
    CookieConfiguration cookieConfiguration, String pathSuffix, String loginForAuthCookieDeletion) {
    // Passing a login makes the handler set max age 0 on the auth cookie and remove the alias
    // marker from the session.
    handleAuthCookieToCookieMap(session, request, cookieMap, cookieConfiguration, pathSuffix, loginForAuthCookieDeletion);
  }

  private static void handleAuthCookieToCookieMap(WebletSession session, DSWebletRequest request,
    Map<String, List<CookieWrapper>> cookieMap,
    CookieConfiguration cookieConfiguration, String pathSuffix, String loginForAuthCookieDeletion) {
    // For deletion the given login is used directly; for writing, the login comes from the session
    // user and only when the session has the pathSuffix alias with "-auth" marked as read. Null,
    // empty or anonymous logins produce no cookie.
    String login = loginForAuthCookieDeletion;
    if ((login == null) && session.hasToReadCookiesForWebletAlias(pathSuffix + "-auth")) { //check marker of cookie Weblet
      User user = session.getSessionUserData().getUser();
      if (user != null) {
        login = user.getLogin();
      }
    }
    if ((login != null) && (login.length() > 0) && !"anonymous".equals(login)) {
      if (loginForAuthCookieDeletion == null) { //remember that the authentication cookie was written for this alias
        session.addCookieWebletAliasesRead(pathSuffix + "-auth");
      }
      else { //don't create for a site where authentication cookie is deleted in the same request
        session.removeCookieWebletAliasesRead(pathSuffix + "-auth");
      }
      InlineFunctionParser inlineFunctionParser = InlineFunctionUtils
        .createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(session, request));
      String cookieName = cookieConfiguration.getNamepatternAuthCookie();
      cookieName = inlineFunctionParser.replaceInlineExpression(cookieName);
      // By default the value is the login, "~~~" and the session GUID; when LDAP data sits in the
      // session, the second part becomes the Base64 form of a digest over that data, the login and
      // the second LDAP value, taken from the platform-default bytes of the digest string.
      String cookieValue = login + "~~~" + session.getGuidString(); //alternative
      if (!BasicStringTool.isEmptyString((String)session.getValue("rdeLdapAuthData"))) {
        DigestHandler dh = DigestHandler.newInstance();
        String value =
          dh.createDigestString(
            DigestHandler.Algorithm.DEFAULT,
            (String)session.getValue("rdeLdapAuthData"), login,
            (String)session.getValue("rdeLdapAuthData2"));
        Base64 b64 = new Base64();
        b64.setDecoded(value.getBytes());
        cookieValue = login + "~~~" + b64.getEncoded();
      }
      // An existing wrapper under this name is reused, so the cookie is overwritten rather than
      // duplicated; a path already given on it is kept.
      CookieWrapper cookieWrapper = forceCookieWrapperForWriting(cookieMap, cookieName);
      cookieWrapper.setLiveServerAuthenticationCookie(true);
      cookieWrapper.setHttpOnly(cookieConfiguration.isAuthenticationCookieHttpOnly());
      cookieWrapper.setSecure(cookieConfiguration.isAuthenticationCookieSecure());
      cookieWrapper.setValue(cookieValue);
      //test Max Age
      if (loginForAuthCookieDeletion != null) {
        // A zero max age makes the browser delete the cookie; when writing, an explicit max age
        // already on the wrapper wins over the configured one.
        cookieWrapper.setMaxAge(0);
      }
      else if (!cookieWrapper.isGivenMaxAge()) {
        int maxAge = cookieConfiguration.getMaxAgeAuthCookie();
        cookieWrapper.setMaxAge(maxAge);
      }
      if (!cookieWrapper.isGivenPath()) {
        String cookiePath = cookieConfiguration.getPathAuthCookie();
        cookiePath = inlineFunctionParser.replaceInlineExpression(cookiePath);
        cookieWrapper.setPath(cookiePath);
      }
    }
  }

  /**
   * Uses the project's auth cookie name and path after inline replacement.
   * forceCookieWrapperForWriting makes sure a wrapper exists, so markAsDeleted has one to clear
   * even when the browser sent no such cookie; a null request does nothing.
   */
  public static void expireAuthCookie(WebletSession session, DSWebletRequest request, String project) {
    if (request != null) {
      Map<String, List<CookieWrapper>> cookieMap = request.getCookieMap();
      CookieConfiguration cookieConfiguration = getCookieConfiguration(project);
      InlineFunctionParser inlineFunctionParser = InlineFunctionUtils
        .createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(session, request));
      String cookieName = cookieConfiguration.getNamepatternAuthCookie();
      cookieName = inlineFunctionParser.replaceInlineExpression(cookieName);
      String cookiePath = cookieConfiguration.getPathAuthCookie();
      cookiePath = inlineFunctionParser.replaceInlineExpression(cookiePath);
      forceCookieWrapperForWriting(cookieMap, cookieName);
      markAsDeleted(cookieMap, cookieName, cookiePath);

    }
  }

  /**
   * Path precedence: request parameter, session value, configuration of the given project, the
   * passed configuration, then the absolute prefix if the request URL contains it, else "/". Only
   * paths taken from a configuration go through inline replacement; parameter and session values
   * are used as they are.
   */
  private static String getCookiePathDefault(WebletSession session, DSWebletRequest request, String project,
    CookieConfiguration cookieConfiguration) {
    boolean doParseInline = false;
    String path = request.getParameter("rdeCookiePathDefault");
    if (path == null || path.length() == 0) {
      path = (String)session.getValue("rdeCookiePathDefault");
    }
    if (path == null || path.length() == 0) {
      CookieConfiguration cc = getCookieConfiguration(project);
      path = cc.getPath();
      doParseInline = true;
    }
    if (path == null || path.length() == 0) {
      path = cookieConfiguration.getPath();
      doParseInline = true;
    }
    if (path == null || path.length() == 0) {
      doParseInline = false;
      // Inline parsing is switched off here so the absolute prefix is used literally.
      String url = request.getHttpServletRequest().getRequestURL().toString();
      //important: absprefix (not weblet prefix)
      String absPrefix = serverInfo.getRdeAbsolutePrefix();
      int prefixIndex = url.indexOf(absPrefix);
      if (prefixIndex != -1) {
        path = absPrefix;
      }
    }
    if (doParseInline) {
      InlineFunctionParser inlineFunctionParser = InlineFunctionUtils
        .createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(session, request));
      path = inlineFunctionParser.replaceInlineExpression(path);
    }
    if (path == null || path.length() == 0) {
      path = "/";
    }
    return path;
  }

  /**
   * -2 serves as the "not given" marker because -1 (session cookie) and 0 (delete) are meaningful
   * max ages. Example: no parameter and no session value give -1; a parameter of 3600 gives 3600.
   */
  public static int getCookieMaxAgeSecsDefault(Session session, DSWebletRequest request, String project,
    CookieConfiguration cookieConfiguration) {
    int result = request.getParameterAsInt("rdeCookieMaxAgeDefault", -2);
    if (result == -2) { //not given
      result = SessionUtils.getValueAsInt(session, "rdeCookieMaxAgeDefault", -2);
    }
    if (result == -2) { //not available
      result = -1; //default = session cookie
    }
    return result;
  }

  /**
   * Returns the total number of attributes, including nested children at any depth, that were
   * written into cookie values.
   */
  public static int addCookieNameAttributes(Map<String, List<CookieWrapper>> cookieMap, String projectId,
    Attributes attrs, int maxAgeSecs) {
    int count = 0;
    Iterator<Attribute> attrIterator = BAO.Attributes().attributeIterator(attrs);
    while (attrIterator.hasNext()) {
      Attribute current = attrIterator.next();
      count += addCookieNameAttributes(cookieMap, projectId, current, maxAgeSecs);
    }
    return count;
  }

  /**
   * Each attribute with a cookie name is appended to that cookie's value; a wrapper not yet
   * holding attribute data starts with the project marker segment, which readCookiesFromRequest
   * requires first. Example for project P1 and attribute path a with values x and y:
   * "#~#~#rdeproject~~~P1#~#~#a~~~x~~~y".
   */
  public static int addCookieNameAttributes(Map<String, List<CookieWrapper>> cookieMap, String projectId, Attribute attr,
    int maxAgeSecs) {
    int count = 0;
    if (BAO.Attribute().hasCookieName(attr)) {
      CookieWrapper cookieWrapper = forceCookieWrapperForWriting(cookieMap, attr.getCookieName());
      if (cookieWrapper != null) {
        StringBuilder cookieValue = new StringBuilder("");
        if (cookieWrapper.isLiveServerAttributeCookie()) {
          cookieValue.append(cookieWrapper.getValue());
        }
        else {
          cookieValue.append("#~#~#").append("rdeproject").append("~~~")
            .append(projectId);
        }
        String attrID = BAO.Attribute().getPath(attr);
        cookieValue.append("#~#~#").append(attrID);
        Iterator<String> valueIter = BAO.Attribute().getValueIterator(attr);
        if (!valueIter.hasNext()) {
          // An attribute without values still ends in "~~~", which the reader turns into one empty
          // value.
          cookieValue.append("~~~");
        }
        while (valueIter.hasNext()) {
          String value = valueIter.next();
          cookieValue.append("~~~");
          cookieValue.append(value);
        }
        cookieWrapper.setValue(cookieValue.toString());
        // Every write resets the max age, so when several attributes share one cookie the last
        // call's maxAgeSecs applies.
        cookieWrapper.setMaxAge(maxAgeSecs);
        cookieWrapper.setLiveServerAttributeCookie(true);
        count++;
        cookiesLogger
          .debug(
            "CookieHandler addCookieNameAttributes  cookieName={} attribute={} value={}",
            new Object[] { cookieWrapper.getName(), attrID, cookieWrapper.getValue() });
      }
    }
    // Children are visited whether or not the parent has a cookie name; a null child iterator ends
    // this branch of the recursion.
    Iterator<Attribute> iter = BAO.Attribute().getChildIterator(attr);
    if (iter != null) {
      while (iter.hasNext()) {
        Attribute att = iter.next();
        count += addCookieNameAttributes(cookieMap, projectId, att, maxAgeSecs);
      }
    }
    return count;
  }

  /**
   * indent is printed as the label inside the brackets, such as the cookie's index or the caller's
   * name.
   */
  public static void logCookie(Cookie currentCookie, String indent) {
    cookiesLogger
      .trace(
        "current Cookie[{}]  cookieName={} value={} maxAge={} secure={} domain={} path={} version={} comment={}",
        new Object[] { indent, currentCookie.getName(), currentCookie.getValue(),
          Integer.valueOf(currentCookie.getMaxAge()), Boolean.valueOf(currentCookie.getSecure()),
          currentCookie.getDomain(), currentCookie.getPath(), Integer.valueOf(currentCookie.getVersion()),
          currentCookie.getComment() });
  }

  /**
   * Groups request cookies by their name after decodeFromHexHex, keeping every cookie that shares
   * a name, for example one per path, in the same list. A wrapper also receives the accepted value
   * when getAcceptedValue returns one. Any exception is logged and the map built so far is
   * returned; no cookies give an empty map.
   */
  public static Map<String, List<CookieWrapper>> buildCookieMap(WebletRequest request) {
    Map<String, List<CookieWrapper>> cookieMap = new HashMap<String, List<CookieWrapper>>();
    try {
      Cookie[] cookies = request.getHttpServletRequest().getCookies();
      if (cookies != null) {
        DigestHandler dh = DigestHandler.newInstance();
        for (Cookie currentCookie : cookies) {
          String cookieName = currentCookie.getName();
          if (cookieName != null) {
            cookieName = BasicStringTool.decodeFromHexHex(cookieName);

            List<CookieWrapper> cookieNameList = cookieMap.get(cookieName);
            if (cookieNameList == null) {
              cookieNameList = new ArrayList<CookieWrapper>(3);
              cookieMap.put(cookieName, cookieNameList);
            }
            CookieWrapper cookieWrapper = CookieWrapper.newInstance(currentCookie, true);
            String cookieValue = getAcceptedValue(currentCookie.getValue(), dh);
            if (cookieValue != null) {
              cookieWrapper.setAcceptedValue(cookieValue);
            }

            cookieNameList.add(cookieWrapper);
            cookiesLogger.trace("CookieHandler buildCookieMap  putCookie={}", new Object[] { cookieWrapper });
          }
        }
      }

    }
    catch (Exception ex) {
      cookiesLogger.error("CookieHandler buildCookieMap", ex, new Object[] {});

    }
    return cookieMap;
  }

  /**
   * A single cookie under the name is returned whatever its path; among several, the one whose
   * path shares the longest leading run of characters with path wins, and the first one wins a tie
   * because the comparison is strict.
   */
  public static Cookie getCookie(DSWebletRequest request, String cookieName, String path, String domain) {
    Cookie result = null;
    if (cookieName != null) {
      Map<String, List<CookieWrapper>> cookieMap = request.getCookieMap();
      if (cookieMap != null) {
        List<CookieWrapper> cookieNameList = cookieMap.get(cookieName);
        if (cookieNameList != null && !cookieNameList.isEmpty()) {
          if (cookieNameList.size() == 1) {
            CookieWrapper cookieWrapper = cookieNameList.get(0);
            if (cookieWrapper != null) {
              result = cookieWrapper.getCookie();
            }
          }
          else {
            int itemValue = 0;
            for (CookieWrapper cookieWrapper : cookieNameList) {
              if (cookieWrapper != null) {
                Cookie currentCookie = cookieWrapper.getCookie();
                if (currentCookie != null) {
                  int myItemValue = getMatchValue(path, currentCookie.getPath());
                  if (result == null || myItemValue > itemValue) {
                    result = currentCookie;
                    itemValue = myItemValue;
                  }
                }
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Counts matching leading characters. Example: "/a/b" against "/a/c" gives 3; a null reference
   * against "/x" gives -2, so shorter paths rank higher then; a null item gives 0.
   */
  private static int getMatchValue(String ref, String item) {
    int result = 0;
    if (ref == null) {
      if (item != null) {
        result = -1 * item.length();
      }
    }
    else if (item != null) {
      int len = Math.min(ref.length(), item.length());
      for (int i = 0; i < len; i++) {
        if (ref.charAt(i) == item.charAt(i)) {
          result++;
        }
        else {
          break;
        }
      }
    }
    return result;
  }

  /**
   * Scans the raw request cookies, not the cookie map, and returns the first match; later cookies
   * of the same name are ignored. A null name or no cookies give null.
   */
  public static String getCookieValue(WebletRequest request, String cookieName, boolean caseInsensitive) {
    String result = null;
    Cookie[] cookies = request.getHttpServletRequest().getCookies();
    if (cookies != null && (cookieName != null)) {
      for (Cookie currentCookie : cookies) {
        String currentName = currentCookie.getName();
        if ((caseInsensitive && cookieName.equalsIgnoreCase(currentName))
          || (!caseInsensitive && cookieName.equals(currentName))) {
          result = currentCookie.getValue();
          if (cookiesLogger.isTraceEnabled()) {
            logCookie(currentCookie, "getCookieValue");
          }
          break;
        }
      }
    }
    return result;
  }

  /**
   * The pattern is null when the project disallows session id cookies; the result is whatever
   * replaceCookieNamePatterns makes of it for this session and request.
   */
  public static String getSessionIdCookieNameDeclared(String prjID, WebletSession session, WebletRequest request) {
    String cookieNamePattern = getSessionIdCookieNamePattern(prjID);
    String result = CookieConfiguration.replaceCookieNamePatterns(cookieNamePattern, prjID, session, request);
    cookiesLogger.debug("getCpsSessionIdCookieNameDeclared project={} name={}", new Object[] { prjID, result });
    return result;
  }

  /**
   * A null or unknown project falls back to the user configuration prefix; otherwise the prefix is
   * built from the project id.
   */
  public static String getRegistryAttributePrefix(String prjID) {
    String registryPrefix;
    if (prjID == null || !ProjectPropertyUtils.projectExists(prjID)) {
      registryPrefix = "reddot.idea.configuration.user";
    }
    else {
      registryPrefix = "reddot.xmaps.projects." + prjID;
    }
    return registryPrefix;
  }

  /**
   * Same fallback as getRegistryAttributePrefix: null or unknown projects share the master
   * configuration entry.
   */
  public static String getCookieConfigurationCacheKey(String aProjectId) {
    String cacheKey = aProjectId;
    if (aProjectId == null || !ProjectPropertyUtils.projectExists(aProjectId)) {
      cacheKey = "RDEMASTER";
    }
    return cacheKey;
  }

  /**
   * Deletes the cookies of every path under this name and leaves their paths unchanged.
   */
  public static void markAsDeleted(Map<String, List<CookieWrapper>> cookieMap, String cookieName) {
    markAsDeleted(cookieMap, cookieName, null);
  }

  /**
   * Sets max age 0 and an empty value on each wrapper under the name; a non-null path replaces the
   * wrapper's path so the deletion targets that path. A null map or an unknown name does nothing.
   */
  public static void markAsDeleted(Map<String, List<CookieWrapper>> cookieMap, String cookieName, String cookiePath) {
    if (cookieMap != null) {
      List<CookieWrapper> wrappers = cookieMap.get(cookieName);
      if (wrappers != null) {
        Iterator<CookieWrapper> iter = wrappers.iterator();
        while (iter.hasNext()) {
          CookieWrapper wrapper = iter.next();
          wrapper.setMaxAge(0);
          wrapper.setValue("");
          if (cookiePath != null) {
            wrapper.setPath(cookiePath);
          }
        }
      }
    }

  }

  /**
   * Returns the wrapper to change for a name, creating the list and a new wrapper named through
   * convertToRfc2109Name when none exist, while the map key stays the name as passed. One wrapper
   * is reused; with several, the first attribute-cookie wrapper wins, else the first in the list.
   * cookieMap must not be null.
   */
  public static CookieWrapper forceCookieWrapperForWriting(Map<String, List<CookieWrapper>> cookieMap,
    String cookieName) {
    CookieWrapper cookieWrapper = null;
    List<CookieWrapper> cookieNameList = cookieMap.get(cookieName);
    if (cookieNameList == null) {
      cookieNameList = new ArrayList<CookieWrapper>(3);
      cookieMap.put(cookieName, cookieNameList);
    }
    if (cookieNameList.isEmpty()) {
      cookieWrapper = CookieWrapper.newInstance(BasicStringTool.convertToRfc2109Name(cookieName));
      cookieNameList.add(cookieWrapper);
    }
    else if (cookieNameList.size() == 1) {
      cookieWrapper = cookieNameList.get(0);
    }
    else {
      //search RLE cookie as best path
      int indexBestPath = 0; //existing best path
      for (CookieWrapper wrapper : cookieNameList) {
        if (wrapper != null && wrapper.isLiveServerAttributeCookie()) {
          cookieWrapper = wrapper;
          break;
        }
      }
      if (cookieWrapper == null) {
        cookieWrapper = cookieNameList.get(indexBestPath);
      }
    }
    return cookieWrapper;
  }

  /**
   * Only RPC notifications are handled, by invoking them on this instance through
   * ClusterCommunicationUtils; every other type gets the ignore result.
   */
  public NotificationResult handleNotification(Notification notification) {
    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
    if (notification.getType() == Notification.NotificationType.RPC) {
      RPCMessage rCPMessage = (RPCMessage)notification;
      result = ClusterCommunicationUtils.invoke(rCPMessage, this, cookiesLogger);
    }
    return result;
  }

  /**
   * Services must be set before internConfig and before any static helper runs; serverInfo and
   * dataStore are static, so the most recently configured instance's services serve all static
   * calls.
   */
  public void config(ServiceConfigContext context) {
    dsClusterCommunicationService = (ClusterCommunicationService)context.getService(DSClusterCommunicationService.class);
    serverInfo = context.getService(ServerInfo.class);
    dataStore = context.getService(DBDataStore.class);
    internConfig(context);
  }

  /**
   * Registration only happens when config found the cluster service; otherwise this handler
   * receives no notifications.
   */
  public void start() {
    if (dsClusterCommunicationService != null) {
      dsClusterCommunicationService.registerMessageListener(this);
    }
  }

  public void stop() {
    if (dsClusterCommunicationService != null) {
      dsClusterCommunicationService.unregisterMessageListener(this);
    }
  }

  public void destroy() {
    // empty
  }

  public MessageListener.Priority getPriority() {
    return MessageListener.Priority.COOKIEHANDLER;
  }

  /**
   * Reapplies only the signing settings; the service references from config are kept.
   */
  public void reconfig(ServiceConfiguration context) {
    internConfig(context);
  }

  /**
   * Signing is on unless the property says otherwise, and the HMAC seed falls back to a built-in
   * default when the property is unset.
   */
  private void internConfig(ServiceConfiguration context) {
    setCookieSign(BasicStringTool.isPositive(context.getProperty("reddot.cookie-sign", "true")));
    setCookieValueDigestSeed(context.getProperty("reddot.cookie.value.digest.seed", "CHANGE_ME_COOKIE_DIGEST_SEED"));
  }

}
