/*
 * Records a session's navigation URLs (last, first, home, current and repeat) as session
 * attributes and works out the locale for a request. The static serverInfo must be set by config
 * before setDefaultHomeURL runs, because that method reads the absolute prefix from it. The other
 * methods use only the request and session passed in. Requests that carry rdeStandardPropertyPage
 * leave every stored URL unchanged.
 */
package de.elvotec.idea.bb.iolet.support;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Request utilities maintaining the master servlet URLs and locale of a session.
 */

@RevisionInfo(revision = "$Revision: 65570 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class RequestUtils
{
    // set by config()
    private static ServerInfo serverInfo;

    private RequestUtils() {}

    public static void config(ServiceConfigContext context)
    {
        // The field is static, so one config call serves all sessions; a later call replaces the
        // value for all of them.
        serverInfo = context.getService(ServerInfo.class);
    }

    /**
     * An rdeLocale parameter takes precedence; a missing or empty one, or a null conversion
     * result, falls back to the session locale, and the result is null when there is no session
     * either.
     */
    public static Locale getEffectiveLocale(ParameterHandler requestParameters, Session session)
    {
        Locale effectiveLocale = null;

        // If the request carries a non-empty rdeLocale parameter, build this locale.
        if (null != requestParameters)
        {
            String effectiveLocaleString;
            if ((effectiveLocaleString = requestParameters.getParameter("rdeLocale")) != null)
            {
                if (effectiveLocaleString.length() > 0)
                {
                    effectiveLocale = LocaleUtils.toLocale(effectiveLocaleString, null);
                }
            }
        }

        // if our locale is still null, because we have no rdeLocaleString, get the one of the actual session
        if (effectiveLocale == null && session != null)
        {
            effectiveLocale = session.getLocale();
        }
        return effectiveLocale;
    }

    public static void setLastURL(WebletSession session, DSWebletRequest req)
    {
        HttpServletRequest request = req.getHttpServletRequest();
        // Without a Referer header the stored last URL stays as it is.
        String referrer = request.getHeader("Referer");

        if (referrer != null)
        {
            // The retain flag suppresses one update: it is removed and the old last URL is kept,
            // so the next request with a Referer records again.
            if ((String)session.getValue("xchange.retain.lasturl") != null)
            {
                session.removeValue("xchange.retain.lasturl");
            }
            else
            {
                if (null == req.getParameter("rdeStandardPropertyPage"))
                {
                    session.setAttribute("rde-rd:idea.masterservlet.lasturl", referrer);
                }
            }
        }
    }

    public static void setFirstURL(DSWebletRequest req, WebletSession session)
    {
        if (null == req.getParameter("rdeStandardPropertyPage"))
        {
            String webletName = req.getWebletName();
            String queryRemainder = req.getQueryRemainder();
            String queryString = req.getQueryString();

            // Overwrites any earlier first URL on every request that is not for a property page.
            session.setAttribute("rde-rd:idea.masterservlet.firsturl", WebletSessionUtils.buildUrl(session, webletName,
                    queryRemainder, queryString));
        }
    }

    public static void setDefaultHomeURL(WebletSession session, WebletRequest req)
    {
        String oldHomeUrl = (String)session.getValue("rde-rd:idea.masterservlet.homeurl");

        // The home URL is written only while none is stored, so the first qualifying request fixes
        // it, e.g. prefix + "/xchg/" + the session id.
        if ((null == req.getParameter("rdeStandardPropertyPage")) && (StringUtils.isEmptyString(oldHomeUrl)))
        {
            session.setAttribute("rde-rd:idea.masterservlet.homeurl", serverInfo.getRdeAbsolutePrefix()
                    + "/xchg/" + session.getId());
        }
    }

    public static void setCurrentURL(WebletSession session, WebletRequest request)
    {
        DSWebletRequest req = (DSWebletRequest)request;
        String webletName = req.getWebletName();

        // Requests to the xbcr weblet leave both the current and the repeat URL untouched.
        if (!("xbcr".equals(webletName)))
        {
            if (null == req.getParameter("rdeStandardPropertyPage"))
            {
                // current url
                String url = WebletSessionUtils.buildUrl(session, webletName, req.getQueryRemainder()) + "?"
                        + req.getQueryString();

                // set currenturl
                session.setAttribute("rde-rd:idea.masterservlet.currenturl", url);

                // build the repeat url by removing the rdeLocaleAttr parameters and leaving it open for
                // further parameters
                int queryStart = url.indexOf('?');
                if (-1 == queryStart)
                {
                    url += "?";
                }
                else
                {
                    int index = 0;
                    while (-1 != index)
                    {
                        // Each pass cuts from the text rdeLocaleAttr through the next '&', or to
                        // the end of the string, until no match is left. For example,
                        // "x?a=1&rdeLocaleAttr=de&b=2" becomes "x?a=1&b=2".
                        index = url.indexOf("rdeLocaleAttr", queryStart);
                        if (-1 != index)
                        {
                            int ampIndex = url.indexOf('&', index);
                            if (-1 == ampIndex)
                            {
                                // no other parameter exists
                                url = url.substring(0, index);
                            }
                            else
                            {
                                // other parameter exists - thus consider previous parameter
                                url = url.substring(0, index) + url.substring(ampIndex + 1);
                            }
                        }
                    }

                    // A trailing '?' or '&' lets callers append parameters directly. Continuing
                    // the example, "x?a=1&b=2" becomes "x?a=1&b=2&", while "x?rdeLocaleAttr=de"
                    // reduces to "x?" and stays that way.
                    if (!(url.endsWith("?") || url.endsWith("&")))
                    {
                        url += "&";
                    }
                }

                session.setAttribute("rde-rd:idea.masterservlet.repeaturl", url);
            }
        }
    }

}
