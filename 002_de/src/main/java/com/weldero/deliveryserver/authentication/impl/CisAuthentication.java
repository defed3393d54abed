/*
 * Authenticates a request from a cookie chosen by the project given in the "rdeProjectID" request
 * parameter. That project's cookie configuration supplies a cookie name pattern, which an inline
 * function parser built from the session and request expands. The matching cookie's accepted value
 * is split at "~~~" into a name and a Base64-encoded password. The last value processed is kept in
 * the session so that an unchanged cookie is not parsed again. On success the status becomes PIPE
 * and post-authentication data for cookie authentication is put into the session; the method
 * always returns the status currently held by the object.
 */
package com.weldero.deliveryserver.authentication.impl;

import com.weldero.deliveryserver.authentication.api.Authentication;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.CookieConfiguration;
import de.elvotec.idea.bb.attr.CookieConstants;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import javax.servlet.http.Cookie;

/**
 * Class allowing sso between the CPS and the CIS. If user is already authorized, method will
 * just remember the authentication name and password.
 * 
 */
@RevisionInfo(revision = "$Revision: 67532 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CisAuthentication extends Authentication implements CookieConstants
{
  
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.USER);
  
  /**
   * Session attribute key under which the last processed cookie value is stored; comparing against
   * it lets a repeated identical cookie leave the status untouched.
   */
  private static final String COOKIEVALUE = "cisauthentication.cookievalue";
  
  @Override  
  public AuthenticationConstants.AuthenticationStatus authenticate(final WebletSession pWebletSession, final WebletRequest pWebletRequest,
                                           final WebletResponse pWebletResponse)
  {
    
    // Without this parameter no cookie is examined, and the status returned is whatever the object
    // already held.
    final String authProject = pWebletRequest.getParameter("rdeProjectID");
    
    if (!StringUtils.isEmptyString(authProject))
    {
      final Cookie[] cookies = pWebletRequest.getHttpServletRequest().getCookies();
      
      // The servlet API returns null rather than an empty array when the request carries no
      // cookies, so both cases are guarded.
      if ((cookies != null) && (cookies.length > 0))
      {
        final InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(pWebletSession,
            pWebletRequest));
        
        final CookieConfiguration cookieConfiguration = CookieHandler.getCookieConfiguration(authProject);
        // An empty pattern means this project has no cookie-based authentication, and the request
        // is skipped.
        String cookieNameBase = cookieConfiguration.getNamepatternAuthCookie();
        
        logger.trace("NamepatternAuthCookie={}", cookieNameBase);
        
        if (!StringUtils.isEmptyString(cookieNameBase))
        {
          // Expansion can produce an empty string, so the result is checked again before any
          // cookie is compared.
          cookieNameBase = inlineFunctionParser.replaceInlineExpression(cookieNameBase);
          
          logger.trace("after replace NamepatternAuthCookie={}", cookieNameBase);
          
          if (!StringUtils.isEmptyString(cookieNameBase))
          {
            final DigestHandler dh = DigestHandler.newInstance();
            
            for (final Cookie cookie : cookies)
            {
              logger.trace("cookie.name={}", cookie.getName());
              
              // Only an exact name match counts, and the break at the end of this block stops the
              // loop at the first matching cookie, whatever the outcome.
              if (cookieNameBase.equals(cookie.getName()))
              {
                // A null result means the cookie value was not accepted, and the cookie is then
                // ignored without changing the status.
                final String cookieValue = CookieHandler.getAcceptedValue(cookie, dh);
                
                logger.trace("cookie found: {}", cookieNameBase);
                
                if (cookieValue != null)
                {
                  final String previousCookieValue = (String) pWebletSession.getAttribute(COOKIEVALUE);
                  
                  logger.trace("previous cookie value present: {}", previousCookieValue != null);
                  
                  // When the value equals the stored one, nothing below runs, so the status from
                  // the earlier call is returned again.
                  if (!cookieValue.equals(previousCookieValue))
                  {
                    pWebletSession.setAttribute(COOKIEVALUE, cookieValue);
                    
                    // indexOf finds the first separator, so "alice~~~c2VjcmV0" gives name "alice"
                    // and encoded password "c2VjcmV0"; a name cannot contain "~~~", but the
                    // password part may.
                    final int index = cookieValue.indexOf("~~~");
                    
                    // A value without a separator is still stored in the session, but the status
                    // stays unchanged.
                    if (index != -1)
                    {
                      setAuthName(cookieValue.substring(0, index));
                      setAuthPassword(cookieValue.substring(index + "~~~".length()));
                      
                      if (!StringUtils.isEmptyString(getAuthName()) && !StringUtils.isEmptyString(getAuthPassword()))
                      {
                        try
                        {
                          final Base64 base64 = new Base64(getAuthPassword());
                          // The decoded bytes become a String using the platform default charset.
                          setAuthPassword(new String(base64.getDecoded()));
                          setStatus(AuthenticationConstants.AuthenticationStatus.PIPE);
                          
                          logger.trace("cookie authentication ok.");
                          
                          // A null directory service selects the standard directory; the empty
                          // MapParameterHandler gives no user registration settings, and the
                          // parser and constraints controller are left null.
                          final PostAuthenticationData authenticationData = new PostAuthenticationData(null,
                              "auth_type", "COOKIE", new MapParameterHandler(), null, null);
                          pWebletSession.putValue("sso.connector.postauthentication", authenticationData);
                          break;
                        }
                        catch (final Exception ex)
                        {
                          // Any exception while decoding or storing the data marks the attempt as
                          // failed and ends the loop.
                          logger.info("CisAuthentication.authenticate: {}", ex, getAuthName());
                          setStatus(AuthenticationConstants.AuthenticationStatus.FAILED);
                          break;
                        }
                      }
                      
                      // Reached only when the name or the password is empty after splitting, for
                      // example for the value "~~~abc".
                      logger.trace("name or password is empty: name={}, value=", getAuthName());
                      setStatus(AuthenticationConstants.AuthenticationStatus.FAILED);
                    }
                  }
                }
                
                break;
              }
            }
          }
        }
      }
      else
      {
        logger.trace("no cookies");
      }
    }
    
    // The status lives in the object, so a PIPE from an earlier call is returned again when this
    // call changes nothing.
    return getStatus();
  }

  @Override
  public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias()
  {
    // Reports the CPS cookie method as the kind of authentication this class performs.
    return AuthenticationConstants.AuthenticationMethod.CPS_COOKIE;
  }
}
