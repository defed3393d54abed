package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;

/**
 * All constants for the cookie are declared within this class
 *
 */
@RevisionInfo(revision = "$Revision: 1.19 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface CookieConstants {

    /**
     * 24*60*60*10 = 864000 seconds, which is ten days and fits easily in an int.
     */
    public static final int AUTH_COOKIE_MAXAGE_DEFAULT = 24*60*60*10;  //10 Tage
	public static final String ATTR_COOKIE_PATH_DEFAULT = "rdeCookiePathDefault";
	public static final String ATTR_COOKIE_MAXAGE_DEFAULT = "rdeCookieMaxAgeDefault";

    // Parameter KEYS
    public static final String PARAM_COOKIE_PROJECTDEF =
        "xmaps.project.cookie_projectdef";

    /**
     * The remaining PARAM_ keys name the project flags that switch the individual cookie kinds on
     * or off.
     */
    public static final String PARAM_COOKIE_DYNAMENT =
        "xmaps.project.cookie_dynament_flag";

    public static final String PARAM_COOKIE_SESSIONID =
        "xmaps.project.cookie_sessionid";
    
    public static final String PARAM_COOKIE_CIS_AUTH =
        "xmaps.project.cookie_auth_flag";

    public static final String PARAM_COOKIE_SSO_AUTH =
        "xmaps.project.cookie_sso_auth_flag";
    
    
    /**
     * Name of the session entry under which the cookies are kept.
     */
    public static final String SESSION_COOKIES = "idea.cookies";
    public static final String XML_ELEMENT_COOKIE = "xmaps.xml.element.cookie";
    public static final String NO_COOKIE_ELEMENT = "no.cookie.element";

    /**
     * The three separators share the "~" character. COOKIE_ATTRIBUTE_VALUE_SEP is three tildes and
     * COOKIE_ATTRIBUTE_SEP alternates "#~", so parsers must not treat them as interchangeable.
     */
    public static final String COOKIE_NAME_SEP = "~";
    public static final String COOKIE_ATTRIBUTE_VALUE_SEP = "~~~";
    public static final String COOKIE_ATTRIBUTE_SEP = "#~#~#";

    //Prefix for cookie for user authentication created by CIS
    public static final String COOKIE_NAME_CIS_AUTHENTICATION = "reddot.cis.user.";
    
    //Cookie for SAP Single-Sign-On credentials
    public static final String COOKIE_NAME_SAPSSO_AUTHENTICATION= "MYSAPSSO2";
  
    //Non-cookie value for "phantom" authentication cookie
    public static final String COOKIE_NO_AUTHENTICATION = "txNoCookieAuth";    
    
    //name of the cookie attribute for cookie deletion on login page
    public static final String RDE_DELETE_AUTHCOOKIE = "rdedeleteauthcookie";
    
    //Prefix for each cookie managed by the cookie helper.
    public static final String RDE_COOKIE_PREFIX = "rde#";

    // the different cookie keys
    public static final String COOKIE_DISABLED_KEY       = "disabled";
	/**
	 * Keys that select a cookie's role. The integer flags that follow are distinct bits (1, 2, 4,
	 * 8, 128) meant to be combined with OR, and COOKIE_FLAG_ALL (255) includes
	 * COOKIE_FLAG_AS_IN_PROJECT.
	 */
	public static final String COOKIE_ENABLED_KEY        = "enabled";
	public static final String COOKIE_IDENTIFICATION_KEY = "identify";
    public static final String COOKIE_AUTHENTICATION_KEY = "authenticate";
    public static final String COOKIE_SESSIONID_KEY      = "sessionid";
    public static final String COOKIE_PROJECT_DEFAULT_KEY= "projectdefault";
 
    /** Used to represent no additional cookies. */
    public static final int COOKIE_FLAG_NONE       =   0;	
    /** Used to identify the session id cookie. */
    public static final int COOKIE_FLAG_SESSIONID  =   1;
    /** Used to identify used authentication cookie by CIS. */    
    public static final int COOKIE_FLAG_CISAUTHENTICATION  =   2;
    /** Dynament with own cookie. */
    public static final int COOKIE_FLAG_DYNAMENT  =  4;
    /** Used to identify used authentication cookie by SAP SSO. */       
    public static final int COOKIE_FLAG_SSOAUTHENTICATION  =   8;
    /** Used to represent all additional cookies. */
    public static final int COOKIE_FLAG_ALL        = 255;
         
	/** Cookies are handled as configured in the current project's cookie configuration. */
	public static final int COOKIE_FLAG_AS_IN_PROJECT    = 128;

}
