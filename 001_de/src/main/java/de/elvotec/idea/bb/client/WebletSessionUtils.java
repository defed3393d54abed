/*
 * Static helpers that build weblet URLs from a session, describe the session user as text, and
 * compute a timeout cutoff. Every public buildUrl overload funnels into the private four-argument
 * builder. That builder asks a shared helper to write the URL start and then adds the action words
 * as "/"-separated path segments. Some overloads then add a query string. config must run before
 * any buildUrl call, because the builder uses the static helper that config sets.
 */
package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Map;
import java.util.StringTokenizer;

@RevisionInfo(
        revision = "$Revision: 68750 $",
        name = "$Name: 16.0.0.687_201612052302 $" )
public class WebletSessionUtils
{
    /**
     * Shared by all callers and null until config runs, so a buildUrl call before config throws
     * NullPointerException.
     */
    private static WebletSessionHelper webletSessionHelper;

    public static void config(ServiceConfigContext context)
    {
        webletSessionHelper = DSHelperProvider.get(WebletSessionHelper.class);
    }

    /**
     * Reads the user from the session user data twice, so neither the session nor its user data
     * may be null; with no user the result is " User = {  null  } ".
     */
    public static String getUserAsString(WebletSession session)
    {
        StringBuilder tempBuf = new StringBuilder();
        tempBuf.append(" User = { ");
        if (session.getSessionUserData().getUser() != null)
            tempBuf.append((session.getSessionUserData().getUser()).toString());
        else
            tempBuf.append(" null ");
        tempBuf.append(" } ");
        return tempBuf.toString();
    }

    public static long getSessionTotalTimeoutTime(WebletSession aSession, long currentTime)
    {
        // getTimeout is treated as minutes: a timeout of 30 subtracts 30 * 60 * 1000 = 1,800,000
        // ms from currentTime.
        return currentTime - (60 * 1000 * aSession.getTimeout());
    }

    public static String buildUrl(WebletSession session, String webletName, String actionString, String[] query)
    {
        String result = buildUrl(session, webletName, actionString);
        // Unlike the String[][] and Map overloads, this one adds "?" even when the array yields an
        // empty query string.
        if (query != null)
        {
            result += "?";
            result += URIHelper.stringArrayToQueryString(query);
        }
        return result;
    }

    public static String buildUrl(WebletSession session, String webletName, String actionString, String[][] query)
    {
        String result = buildUrl(session, webletName, actionString);
        if (query != null)
        {
            String queryString = URIHelper.stringArrayToQueryString(query);
            // The length check keeps a lone "?" off the URL when the pairs produce an empty query.
            if (queryString.length() > 0)
            {
                result += "?";
                result += queryString;
            }
        }
        return result;
    }

    public static String buildUrl(WebletSession session, String webletName, String actionString, Map<String, ? extends Object> query)
    {
        String result = buildUrl(session, webletName, actionString);
        if (query != null)
        {
            String queryString = URIHelper.mapToQueryString(query);
            // Same empty-query guard as the String[][] overload, here for pairs taken from the
            // map.
            if (queryString.length() > 0)
            {
                result += "?";
                result += queryString;
            }
        }
        return result;
    }

    public static String buildUrl(WebletSession session, String webletName)
    {
        // Passing "" as the action is non-null but has no tokens, so the URL ends with a trailing
        // "/" after the helper's prefix.
        return buildUrl(session, webletName, "", true);
    }

    public static String buildUrl(WebletSession session, String webletName, boolean withSID)
    {
        return buildUrl(session, webletName, "", withSID);
    }

    public static String buildUrl(WebletSession session, String webletName, String actionString)
    {
        return buildUrl(session, webletName, actionString, true);
    }

    private static String buildUrl(WebletSession session, String webletName, String actionString, boolean withSID)
    {
        // Splits the action on spaces: "edit save" gives prefix + "/edit/save", and runs of spaces
        // collapse because StringTokenizer skips empty tokens.
        StringTokenizer actionTokens = new StringTokenizer((actionString == null ? "" : actionString), " ");
        StringBuilder result = new StringBuilder();
        webletSessionHelper.buildUrlSuffix(session, result, webletName, withSID);
        // Zero tokens means null, "" or only spaces; a non-null value is appended verbatim after
        // "/", so "" gives a trailing "/" and null gives the bare prefix.
        if (actionTokens.countTokens() == 0)
        {
            if (actionString != null)
            {
                result.append("/");
                result.append(actionString);
            }
        }
        else
        {
            while (actionTokens.hasMoreTokens())
            {
                result.append("/");
                result.append(actionTokens.nextToken());
            }
        }
        return result.toString();
    }

    /**
     * Splits a raw query on '&' and URL-encodes each name and value on its own; only the first '='
     * separates them, so "q=a=b" encodes "q" and "a=b". With a null query the URL has no "?".
     */
    public static String buildUrl(WebletSession session, String webletName, String actionString, String query)
    {
        if (query == null)
            return buildUrl(session, webletName, actionString);

        // StringTokenizer drops empty pieces, so "a=1&&b" yields two parts, and an empty query
        // leaves the URL ending in "?".
        StringTokenizer queryTokens = new StringTokenizer(query, "&");
        StringBuilder encodedQuery = new StringBuilder();
        while (queryTokens.hasMoreTokens())
        {
            String token = queryTokens.nextToken();
            int index = token.indexOf('=');
            if (index != -1)
            {
                encodedQuery.append(URIHelper.encode(token.substring(0, index)));
                encodedQuery.append('=');
                encodedQuery.append(URIHelper.encode(token.substring(index + 1)));
            }
            else
                encodedQuery.append(URIHelper.encode(token));

            // '&' is written only between parts, never after the last one.
            if (queryTokens.hasMoreTokens())
                encodedQuery.append('&');
        }
        return buildUrl(session, webletName, actionString) + "?" + encodedQuery.toString();
    }
}
