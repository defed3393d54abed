/*
 * Authenticates a user by a login name and a Base64-encoded password taken from a project's
 * authentication cookie, and reports the status PIPE for the shared Authenticator flow. The cookie
 * name comes from the project's CookieConfiguration pattern, expanded by an inline function parser
 * built from the session and request. Each accepted cookie value is remembered in the session, so
 * the same value is processed only once per session. On success it stores a PostAuthenticationData
 * that asks for the session attribute auth_type=COOKIE after login.
 */
package com.weldero.deliveryserver.authentication;

import com.weldero.deliveryserver.authentication.AuthenticationConstants.AuthenticationMethod;
import com.weldero.deliveryserver.authentication.AuthenticationConstants.AuthenticationStatus;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.CookieConfiguration;
import de.elvotec.idea.bb.attr.CookieConstants;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import javax.servlet.http.Cookie;

/**
 * Authentication by the login name and the Base64 encoded password held
 * in the project's authentication cookie.
 */
@RevisionInfo(revision = "$Revision: 1.4.2.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CisAuthentication extends Authentication implements CookieConstants {

  /**
   * Logger for this class
   */
  private static Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.USER);

  /**
   * Session attribute key holding the last cookie value this class processed.
   */
  private static final String COOKIEVALUE = "cisauthentication.cookievalue";

  /**
   * Authenticates the user by the credentials in the configured authentication cookie
   * 
   * @return the authentication status
   */
  @Override
  public AuthenticationStatus authenticate(final WebletSession session,
      final WebletRequestImpl request) {
    // Without an rdeProjectID parameter, without cookies, or with an empty or empty-expanding name
    // pattern, no field is set and the status the object already had is returned.
    final String authProject = request.getParameter("rdeProjectID");
    if (!StringUtils.isEmptyString(authProject)) {
      final Cookie cookies[] = request.getHttpServletRequest().getCookies();
      if ((cookies != null) && (cookies.length > 0)) {
        final InlineFunctionParser inlineFunctionParser = InlineFunctionUtils
            .createInlineFunctionParser(
                new BasicInlineFunctionParserDatas(session, request));
        final CookieConfiguration cookieConfiguration = CookieHandler
            .getCookieConfiguration(authProject);
        String cookieNameBase = cookieConfiguration.getNamepatternAuthCookie();

        if (!StringUtils.isEmptyString(cookieNameBase)) {
          cookieNameBase = inlineFunctionParser.replaceInlineExpression(cookieNameBase);
          if (!StringUtils.isEmptyString(cookieNameBase)) {
            for (int i = 0; i < cookies.length; i++) {
              if (cookieNameBase.equals(cookies[i].getName())) {
                // Only the first cookie with the expanded name is used, because every path below
                // ends the loop. A null accepted value also ends the search.
                final String cookieValue = CookieHandler.getAcceptedValue(cookies[i]);
                if (cookieValue == null) {
                  break;
                }

                final String previousCookieValue = (String) session.getAttribute(COOKIEVALUE);
                // the same cookie value was already processed in this session
                if (cookieValue.equals(previousCookieValue)) {
                  break;
                }
                // The value is recorded before it is parsed, so a malformed value, or one that
                // fails to decode, is not retried on later requests that carry the same value.
                session.setAttribute(COOKIEVALUE, cookieValue);

                authentication: {
                  // get the username and password
                  final int index = cookieValue.indexOf("~~~");
                  // The value is split at the first "~~~": "user1~~~abc~~~d" gives the name
                  // "user1" and the raw password "abc~~~d" before decoding. A value without the
                  // separator leaves the status unchanged.
                  if (index != -1) {
                    setAuthName(cookieValue.substring(0, index));
                    setAuthPassword(cookieValue.substring(index + 3));
                    
                    // An empty name or password part, as in "~~~abc", sets FAILED.
                    if (StringUtils.isEmptyString(getAuthName())
                        || StringUtils.isEmptyString(getAuthPassword())) {
                      setStatus(AuthenticationStatus.FAILED);
                      break authentication;
                    }
                    try {
                      final Base64 base64 = new Base64(getAuthPassword());
                      // The decoded bytes are turned into a String with the platform default
                      // charset.
                      setAuthPassword(new String(base64.getDecoded()));
                      
                      // PIPE is one of the two statuses that tryAuthentication treats as success.
                      setStatus(AuthenticationStatus.PIPE);
                      final PostAuthenticationData authenticationData = 
                          new PostAuthenticationData(null, "auth_type", 
                          "COOKIE", new MapParameterHandler(), null, null);
                      session.putValue("sso.connector.postauthentication", authenticationData);
                    } catch (final Exception ex) {
                      // A decoding failure is logged with the login name and turns the status into
                      // FAILED.
                      logger.log("CisAuthentication.authenticate: {}", ex, new Object[] { getAuthName() });
                      setStatus(AuthenticationStatus.FAILED);
                    }
                    break authentication;
                  }
                }
                break;
              }
            }
          }
        }
      }
    }
    return getStatus();
  }

  @Override
  public AuthenticationMethod getAuthenticationMethodAlias() {
    // tryAuthentication passes this alias to the permission check and the login parameters, and
    // stores it as the session's txAuthMethod.
    return AuthenticationMethod.CPS_COOKIE;
  }

}
