package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.project.CommonProjectConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Wraps a servlet Cookie together with the cookie received in the request. Flags record which
 * attributes were set explicitly, so later code can tell explicit values from defaults.
 */
@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CookieWrapper implements CookieConstants, CommonProjectConstants {

    // *************************************************************************
    // Private properties
    // *************************************************************************

    /** The cookie maintained by this wrapper.*/
    private Cookie cookie;

    /** The cookie sent by the client.*/
    private Cookie requestCookie;

    /** Indicates, whether the associated cookie is sent by the client. */
    private boolean cookieSentByClient;

    /** Indicates, whether a cookie helper is attached, that uses the
        CookieConstants#COOKIE_NAME_SEP for usage.
    */
    private boolean liveServerAttributeCookie;

    /** Indicates, whether a cookie that contains credentials for valid
    	authentication by CIS is maintained.
    */
    private boolean liveServerAuthenticationCookie;

    private String project;

    private boolean givenName;
    private boolean givenValue;
    private boolean givenPath;
    private boolean givenDomain;
    private boolean givenMaxAge;
    private boolean givenVersion;
    private boolean givenComment;
    private boolean givenHttpOnly;
    private boolean givenSecure;

    private String acceptedValue;

    /** Cookie with signature at the end? */
    private boolean sign;

    // *************************************************************************
    // Constructors
    // *************************************************************************

    /**
     * Instances are created by the newInstance factory methods.
     */
    private CookieWrapper ()
    {
        super();
    }

    /**
     * Wraps an existing cookie. The request cookie is remembered only when aCookieSentByClient is
     * true.
     */
    public static CookieWrapper newInstance (
        final Cookie aCookie,
        final boolean aCookieSentByClient
    )
    {
        final CookieWrapper result = new CookieWrapper();
        result.init(aCookie, null, aCookieSentByClient);
        return result;
    }

    /**
     * Creates a fresh cookie with this name and an empty value. It is never marked as sent by the
     * client.
     */
    public static CookieWrapper newInstance (final String name)
    {
        final CookieWrapper result = new CookieWrapper();
        result.init(null, name, false);
        return result;
    }

    /**
     * The signing setting is read from the CookieHandler singleton each time a wrapper is
     * initialised, so later changes to that setting affect only new wrappers.
     */
    private void init (
        final Cookie aCookie,
        final String name,
        final boolean aCookieSentByClient
    )
    {

        sign = CookieHandler.getInstance().isCookieSign();
        this.setCookieSentByClient(aCookieSentByClient);
        if (aCookie != null && this.isCookieSentByClient())
            this.requestCookie = aCookie;
        else
            this.requestCookie = this.cookie;
        this.cookie = aCookie;
        // A new cookie is created only when none was supplied. When both are null the cookie stays
        // null, and getName and getValue return null.
        if (this.cookie == null && name != null) {
            this.newCookie(name);
            this.givenName = true;
        }
        liveServerAttributeCookie = false;
        initGivenFlags();
        project = null;

    }  /*init*/

    private void initGivenFlags ()
    {
        this.givenName = false;
        this.givenValue = false;
        this.givenPath = false;
        this.givenDomain = false;
        this.givenMaxAge = false;
        this.givenVersion = false;
        this.givenComment = false;
        this.givenHttpOnly = false;
        this.givenSecure = false;
    }  /*initGivenFlags*/


    /**
     * Stops at the first wrapper sent by the client. A null or empty map, and null lists, count as
     * no such cookie.
     */
    public static boolean hasCookieSentByClient (final Map<String, List<CookieWrapper>> cookieMap)
    {
        boolean result = false;
        if (cookieMap != null && !cookieMap.isEmpty()) {
            for (final List<CookieWrapper> itemList : cookieMap.values()) {
                if (itemList != null) {
                    for (final CookieWrapper item : itemList)
                    {
                        if (item.isCookieSentByClient())
                        {
                            result = true;
                            break;
                        }
                    }
                    if (result)
                        break;
                }
            }
        }
        return result;
    }
    // *************************************************************************
    // General methods
    // *************************************************************************
    public void newCookie ()
    {
        this.newCookie(null, null);
    }  /*newCookie*/
    
    public void newCookie (final String name)
    {
        this.newCookie(name, null);
    }  /*newCookie*/
    
    /**
     * A null name reuses the current cookie's name, or "rdeNoName" if there is none. The cookie is
     * always replaced, so domain, path, max age and other settings on the previous cookie are lost
     * and their flags reset. A null value becomes "" and is not marked as given.
     */
    public void newCookie (String name, final String value)
    {
        if (name == null) {
            if (cookie != null)
                name = cookie.getName();
            else
                name = "rdeNoName";
        }
        this.initGivenFlags();
        this.givenName = true;
        this.givenValue = value != null;
        this.cookie = new Cookie(name, givenValue ? value : "");
    }

    /**  Access the name of the cookie to be composed.
     */
    public String getName () 
    {
        // Returns null when no cookie exists yet.
        String result = null;
        if (this.cookie != null)
            result = this.cookie.getName();
        return result;
    }  /*getName*/
    
    /**
     * Like the other setters, this first creates a fresh cookie when no name is marked as given,
     * which discards any cookie held so far.
     */
    public void setValue (final String value) 
    {
        if (! this.givenName)
            this.newCookie();
        this.cookie.setValue(value);
        this.givenValue = true;
    }  /*setValue*/
    
    public String getValue ()
    {
        String result = null;
        if (this.cookie != null)
            result = this.cookie.getValue();
        return result;
    }  /*getValue*/
    
    public void setMaxAge (final int maxAge) 
    {
    	if (! this.givenName)
    		this.newCookie();
        this.cookie.setMaxAge (maxAge);
        this.givenMaxAge = true;
    }  /*setMaxAge*/

    public int getMaxAge ()
    {
        // Returns -1 when there is no cookie, which is the same as the servlet default for a
        // cookie that lasts only for the browser session.
        int result = -1;
        if (this.cookie != null)
            result = this.cookie.getMaxAge();
        return result;
    }  /*getMaxAge*/
    
    public void setDomain (final String domain) 
    {
        if (! this.givenName)
            this.newCookie();
        this.cookie.setDomain(domain);
        this.givenDomain = true;
    }  /*setDomain*/
    
    public void setPath (final String path) {
        if (! this.givenName)
            this.newCookie();
        this.cookie.setPath(path);
        this.givenPath = true;
    }  /*setPath*/
    
    public void setHttpOnly (final boolean httpOnly) {
        if (! this.givenName)
            this.newCookie();
        this.cookie.setHttpOnly(httpOnly);
        this.givenHttpOnly = true;
    }  /*setHttpOnly*/

    public boolean isHttpOnly () {
        return this.cookie != null && this.cookie.isHttpOnly();
    }

    public boolean isGivenHttpOnly () {
        return this.givenHttpOnly;
    }

    public void setSecure (final boolean secure) {
        if (! this.givenName)
            this.newCookie();
        this.cookie.setSecure(secure);
        this.givenSecure = true;
    }  /*setSecure*/

    public boolean isSecure () {
        return this.cookie != null && this.cookie.getSecure();
    }

    public boolean isGivenSecure () {
        return this.givenSecure;
    }

    public void setVersion (final int version) {
        if (! this.givenName)
            this.newCookie();
        this.cookie.setVersion(version);
        this.givenVersion = true;
    }  /*setVersion*/
    
    public void setComment (final String comment) {
        if (! this.givenName)
            this.newCookie();
        this.cookie.setComment(comment);
        this.givenComment = true;
    }  /*setComment*/
    
    // *************************************************************************
    // Getter / Setter methods
    // *************************************************************************
    
    /**
     * Returns the cookie, that is maintained by this <code>CookieWrapper</code>
     * instance.
     * @return the contained cookie.
     */
    public Cookie getCookie() 
    {
        return cookie;
    }

    /**
     * Sets the cookie, that is maintained by this <code>CookieWrapper</code>
     * instance.
     * @param cookie the cookie to set.
     */
    public void setCookie(Cookie cookie)
    {
        this.cookie = cookie;
    }

    /**
     * Return a flag, indicating whether or not the cookie has been sent by the
     * client with the current HTTP request.
     */
    public boolean isCookieSentByClient ()
    {
        return cookieSentByClient;
    }

    /**
     * Returns the givenComment.
     * @return the givenComment
     */
    public boolean isGivenComment()
    {
        return givenComment;
    }

    /**
     * Sets the givenComment.
     * @param givenComment the givenComment to set
     */
    public void setGivenComment(boolean givenComment)
    {
        this.givenComment = givenComment;
    }

    /**
     * Returns the givenDomain.
     * @return the givenDomain
     */
    public boolean isGivenDomain()
    {
        return givenDomain;
    }

    /**
     * Sets the givenDomain.
     * @param givenDomain the givenDomain to set
     */
    public void setGivenDomain (final boolean givenDomain)
    {
        this.givenDomain = givenDomain;
    }

    /**
     * Returns the givenMaxAge.
     * @return the givenMaxAge
     */
    public boolean isGivenMaxAge()
    {
        return givenMaxAge;
    }

    /**
     * Sets the givenMaxAge.
     * @param givenMaxAge the givenMaxAge to set
     */
    public void setGivenMaxAge(boolean givenMaxAge)
    {
        this.givenMaxAge = givenMaxAge;
    }

    /**
     * Returns the givenName.
     * @return the givenName
     */
    public boolean isGivenName()
    {
        return givenName;
    }

    /**
     * Sets the givenName.
     * @param givenName the givenName to set
     */
    public void setGivenName(boolean givenName)
    {
        this.givenName = givenName;
    }

    /**
     * Returns the givenPath.
     * @return the givenPath
     */
    public boolean isGivenPath()
    {
        return givenPath;
    }

    /**
     * Sets the givenPath.
     * @param givenPath the givenPath to set
     */
    public void setGivenPath(boolean givenPath)
    {
        this.givenPath = givenPath;
    }

    /**
     * Returns the givenValue.
     * @return the givenValue
     */
    public boolean isGivenValue()
    {
        return givenValue;
    }

    /**
     * Sets the givenValue.
     * @param givenValue the givenValue to set
     */
    public void setGivenValue(boolean givenValue)
    {
        this.givenValue = givenValue;
    }

    /**
     * Returns the givenVersion.
     * @return the givenVersion
     */
    public boolean isGivenVersion()
    {
        return givenVersion;
    }

    /**
     * Sets the givenVersion.
     * @param givenVersion the givenVersion to set
     */
    public void setGivenVersion(boolean givenVersion)
    {
        this.givenVersion = givenVersion;
    }

    /**
     * Returns the liveServerAttributeCookie.
     * @return the liveServerAttributeCookie
     */
    public boolean isLiveServerAttributeCookie()
    {
        return liveServerAttributeCookie;
    }

    /**
     * Sets the liveServerAttributeCookie.
     * @param liveServerAttributeCookie the liveServerAttributeCookie to set
     */
    public void setLiveServerAttributeCookie(final boolean liveServerAttributeCookie)
    {
        this.liveServerAttributeCookie = liveServerAttributeCookie ;
    }


    /**
     * Returns the requestCookie.
     * @return the requestCookie
     */
    public Cookie getRequestCookie()
    {
        return requestCookie;
    }

    /**
     * Returns the liveServerAuthenticationCookie.
     * @return the liveServerAuthenticationCookie
     */
    public boolean isLiveServerAuthenticationCookie()
    {
        return liveServerAuthenticationCookie;
    }

    /**
     * Sets the liveServerAuthenticationCookie.
     * @param liveServerAuthenticationCookie the liveServerAuthenticationCookie to set
     */
    public void setLiveServerAuthenticationCookie(final boolean liveServerAuthenticationCookie)
    {
        this.liveServerAuthenticationCookie = liveServerAuthenticationCookie ;
    }


    public String getProject()
    {
        return project;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    public String getAcceptedValue()
    {
        return this.acceptedValue;
    }

    public void setAcceptedValue(final String acceptedValue)
    {
        this.acceptedValue = acceptedValue;
    }

    public boolean isSign()
    {
        return sign;
    }

    public void setSign(boolean sign)
    {
        this.sign = sign;
    }
 
    /**
     * Reads every field from the cookie, so the cookie must not be null.
     */
    @Override
    public String toString ()
    {
        final StringBuilder sb = new StringBuilder("Cookie:");
        sb.append(" name=");
            sb.append(this.cookie.getName());
        sb.append(" domain=");
            sb.append(this.cookie.getDomain());
        sb.append(" maxAge=");
            sb.append(this.cookie.getMaxAge());
        sb.append(" secure=");
            sb.append(this.cookie.getSecure());
        sb.append(" version=");
            sb.append(this.cookie.getVersion());
        sb.append(" value=");
            sb.append(this.cookie.getValue());
        sb.append(" path=");
            sb.append(this.cookie.getPath());
        sb.append(" comment=");
            sb.append(this.cookie.getComment());
        sb.append(" sign=");
            sb.append(sign);
        sb.append("; acceptedValue=").append(this.acceptedValue);
        return sb.toString();
    }

    /**
     * Changing this afterwards does not update requestCookie, which is set only at initialisation.
     */
    public void setCookieSentByClient (final boolean cookieSentByClient)
    {
        this.cookieSentByClient = cookieSentByClient;
    }

}  /*class CookieWrapper*/
