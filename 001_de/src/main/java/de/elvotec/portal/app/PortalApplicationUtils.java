/*
 * Builds a single Cookie request header from a map of portal cookies and sets it on a
 * URLConnection. Each cookie renders itself through toURLConnectionHeader using its display flags,
 * and the parts are joined with ';' in the map's iteration order. The joined text passes through
 * URIHelper.validateHeaderValue before it is set. The same value is also copied into an optional
 * mirror map.
 */
package de.elvotec.portal.app;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.proxy.IPortalApplicationCookie;

import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

@RevisionInfo(
  revision = "$Revision: 68750 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class PortalApplicationUtils {
  private static Logger logger = LoggerFactory.getLogger(LoggerConstants.PORTAL_APPLICATION);

  private PortalApplicationUtils() {
  }

  /**
   * A null cookies map leaves the connection untouched. An empty map still sets the header, to
   * whatever validateHeaderValue returns for the empty builder.
   */
  public static void setCookies(URLConnection connection, Map<String, IPortalApplicationCookie> cookies, boolean cookiedollars, Map<String, String> mirror) {
    if (cookies != null) {
      String name = "Cookie";
      StringBuilder sb = new StringBuilder();
      boolean first = true;

      IPortalApplicationCookie cookie;
      // first is cleared in the loop's update step, so only the cookie rendered first gets no
      // leading ';'.
      for(Iterator iterator = cookies.values().iterator(); iterator.hasNext(); first = false) {
        cookie = (IPortalApplicationCookie)iterator.next();
        // With cookiedollars set, bit 8 is ORed into the cookie's own display flags, which changes
        // the cookie object itself and not just this rendering. The flag is written only when the
        // bit is still clear.
        if ((cookie.getURLConnectionHeaderDisplayFlags() & 8) == 0 && cookiedollars) {
          cookie.setURLConnectionHeaderDisplayFlags(cookie.getURLConnectionHeaderDisplayFlags() | 8);
        }

        if (!first) {
          sb.append(';');
        }

        sb.append(cookie.toURLConnectionHeader(cookie.getURLConnectionHeaderDisplayFlags()));
        logger.trace("Portal Application setCookies to header cookie length={}", new Object[]{sb.length()});
      }

      String value = URIHelper.validateHeaderValue(sb.toString());
      connection.setRequestProperty(name, value);
      // The mirror records the exact validated value under "Cookie", so callers can see what was
      // sent.
      if (mirror != null) {
        mirror.put(name, value);
      }
    }

  }
}
