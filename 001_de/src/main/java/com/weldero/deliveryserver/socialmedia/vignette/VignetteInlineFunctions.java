/*
 * Provides template helper functions that sign request URLs for a remote collaboration service,
 * read values from query strings, and translate login names between the local and remote user
 * namespaces. All state is static and is set by config: the registry service and secure random
 * source used for signing, plus two login maps filled from one configured mapping string. The
 * instance methods read that shared state, so config must run before any of them is called.
 * Signing appends a username, a random nonce, a GMT timestamp and a Base64 SHA-1 digest of nonce,
 * timestamp and shared key to the URL, plus domain, site and realm values.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.socialmedia.SocialMediaVersionUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * Inline Functions for Vignette. This includes functions to create vignette URLs
 */
@ReflectionMarker(caller = "InlineFunctionResult.invoke")
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VignetteInlineFunctions {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);

    /**
     * Read by the three-argument vgnSignRequest, so it stays null until config runs.
     */
    private static RegistryService registryService;
    /**
     * Source of the nonce bytes, obtained once in config and shared by every signing call.
     */
    private static SecureRandom random;
    private static final int NONCE_LENGTH = 16;
    /**
     * Inverse views of the same mapping, rebuilt together by internConfig; if several entries
     * share a key or value, the later entry wins in the matching map.
     */
    private static final Map<String, String> dsToVignetteUser = new HashMap<>();
    private static final Map<String, String> vignetteToDsUser = new HashMap<>();


    /**
     * config the function
     * @param context ServiceConfigContext
     */
	public static void config(ServiceConfigContext context){
        registryService = context.getService(RegistryService.class);
        try {
            // Obtained once here rather than per request, so every signature draws its nonce from
            // the same generator.
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ex) {
            logger.fatal("VignetteInlineFunctions - java.security.SecureRandom.getInstance(\"SHA1PRNG\")", ex);
        }
        internConfig(context);
	}

    private static void internConfig(ServiceConfiguration context) {
        // Both maps are cleared before refilling, so a reconfig drops pairs removed from the
        // property instead of keeping stale ones.
        dsToVignetteUser.clear();
        vignetteToDsUser.clear();
        
        // Pairs are split on ';' or ',' and each pair reads local=remote, e.g. "a=b;c=d" maps a to
        // b and c to d, and back again; the default maps anonymous to itself.
        String mapping = context.getProperty("reddot.liveserver.vignette.user.mapping", "anonymous=anonymous");
        for (String  token : mapping.split("[;,]")) {
            String[] pair = token.split("[=]");
            // Tokens without exactly one '=', such as "a" or "a=b=c", are skipped silently.
            if ( pair != null && pair.length == 2 ) {
                dsToVignetteUser.put(pair[0], pair[1]);
                vignetteToDsUser.put(pair[1], pair[0]);
            }
        }
    }
    
    /**
    * reconfig to function
    *
    * @param context ServiceConfiguration
    */
    public static void reconfig(ServiceConfiguration context) {
        internConfig(context);
    }
    
	/**
	 * calculate the request security to call the vignette service
	 * @param username the username
	 * @param sharedKey the shared key
	 * @param url the request URL
	 * @return the signed request
	 */
	public String vgnSignRequest(
			String url,
            String username,
			String sharedKey
			) {
        // Null registry values become empty strings so the encode calls in the six-argument
        // overload never receive null.
        String domain = registryService.getParameterHandler("reddot.sc_medias").getParameter("user_domain");
        if (domain == null) {
            domain =  "";
        }
        String site   = SocialMediaVersionUtils.getDefaultSite();
        if (site == null) {
            site =  "";
        }
        String authRealm = registryService.getParameterHandler("reddot.sc_medias").getParameter("userauthrealm");
        if ( authRealm == null) {
            authRealm = "";
        }
        String result = vgnSignRequest(url, username, sharedKey, domain, site, authRealm);
        return result;
    }
	
	/**
	 * calculate the request security to call the vignette service
	 * @param username the username
	 * @param sharedKey the shared key
	 * @param url the request URL
     * @param domain vignette domain
     * @param site vignette site
     * @param authRealm vignette authrealm
	 * @return the signed request
	 */
	public String vgnSignRequest(
			String url,
            String username,
			String sharedKey,
            String domain,
            String site,
            String authRealm
			) {
        // The timestamp is GMT at second precision with a literal Z suffix; a new formatter per
        // call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        String time = sdf.format(new Date());
        
        // Sixteen fresh random bytes per call are Base64 encoded into the nonce; the digest
        // decodes them back, so the hash covers the raw bytes while the URL carries their text
        // form.
        byte[] nonceValue = new byte[NONCE_LENGTH];
        random.nextBytes(nonceValue);

        Base64 base64 = new Base64();
        base64.setDecoded(nonceValue);
        String nonce = base64.getEncoded();
        String algorithm = "SHA-1";

        // The result starts as the unchanged URL, so on a caught exception the caller still gets
        // the URL plus whatever parameters were appended before the failure; a failure inside the
        // digest step leaves it bare.
        StringBuilder result = new StringBuilder(url);
        try {
            String digestHash = doPasswordDigest(nonce, time, sharedKey);
            // Picks the separator: "/p" becomes "/p?vign-security-username=...", while "/p?a=1"
            // becomes "/p?a=1&vign-security-username=...".
            if (url.indexOf('?') == -1) {
                result.append("?");
            } else {
                result.append("&");
            }

            result.append("vign-security-username=").append(URLEncoder.encode(username, "UTF-8"));
            result.append("&vign-security-nonce=").append(URLEncoder.encode(nonce, "UTF-8"));
            result.append("&vign-security-timestance=").append(URLEncoder.encode(time, "UTF-8"));
            result.append("&vign-security-hash=").append(URLEncoder.encode(digestHash, "UTF-8"));
            result.append("&vign-security-algorithm=").append(URLEncoder.encode(algorithm, "UTF-8"));
            
            // URLs for the social networking management page get no domain or site parameters;
            // every other URL carries each value twice, under a plain and an id-suffixed name.
            if (!url.contains("ManageSocialNetworking")) {
                result.append("&domain=").append(URLEncoder.encode(domain, "UTF-8"));
                result.append("&domainid=").append(URLEncoder.encode(domain, "UTF-8"));
    
                result.append("&site=").append(URLEncoder.encode(site, "UTF-8"));
                result.append("&siteid=").append(URLEncoder.encode(site, "UTF-8"));
            }
            
            // The realm is sent only when configured, since a missing value was turned into an
            // empty string by the caller above.
            if ( !BasicStringTool.isEmptyString(authRealm)) {
                result.append("&authrealm=").append(URLEncoder.encode(authRealm, "UTF-8"));
            }
        } catch (NoSuchAlgorithmException ex) {
            logger.critical("VignetteInlineFunctions -NoSuchAlgorithmException 'SHA-1'", ex);
        } catch (UnsupportedEncodingException ex) {
            logger.critical("VignetteInlineFunctions -UnsupportedEncodingException 'UTF-8'", ex);
        }
        return result.toString();
    }

    /**
     * Concatenates the decoded nonce bytes, then the UTF-8 timestamp, then the UTF-8 shared key,
     * in that order, hashes them with SHA-1 and returns the Base64 text of the 20-byte digest.
     */
    private static String doPasswordDigest(String nonce, String created, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException{
        Base64 base64 = new Base64();
        base64.setEncoded(nonce);
        byte[] nonceBytes = base64.getDecoded();
        byte[] createdBytes = created.getBytes("UTF-8");
        byte[] passwordBytes = password.getBytes("UTF-8");
        
        // Sized exactly to the three parts, so the three copy loops fill it with no gap; e.g. 16
        // nonce bytes, a 20-byte timestamp and an 8-byte key give 44 bytes.
        byte[] combined = new byte[nonceBytes.length + createdBytes.length + passwordBytes.length];

        int count = 0;
        for (int i = 0; i < nonceBytes.length; i++) {
            combined[count++] = nonceBytes[i];
        }

        for (int i = 0; i < createdBytes.length; i++) {
            combined[count++] = createdBytes[i];
        }

        for (int i = 0; i < passwordBytes.length; i++) {
            combined[count++] = passwordBytes[i];
        }

        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.reset();
        sha.update(combined);
        base64.setDecoded(sha.digest());
        String passwdDigest = base64.getEncoded();
        
        return passwdDigest;
    }
    
	/**
	 * extract the parameter value from a querystring
	 * @param query the parameter query
	 * @param name the parameter name
	 * @return the parameter value
	 */
	public String vgnGetRequestParameter(
			String query,
            String name
			) {
        
        String result = "";
        // A null query yields the empty string; otherwise the result is whatever the parameter
        // handler holds for the name.
        if (query != null) {
            WebletRequestParameterHandler rph = new WebletRequestParameterHandler();
            URL.queryString2ParameterHandler(query, rph);
            
            result = rph.getParameter(name);
        }
        return result;
    }

	/**
	 * extract the objectid from a vignette querystring
	 * @param query the parameter query
     * @return the objectoid
	 */
	public String vgnGetObjectOid(
			String query
			) {
        
        String result = "";
        if (query != null) {
            WebletRequestParameterHandler rph = new WebletRequestParameterHandler();
            URL.queryString2ParameterHandler(query, rph);
            
            // Two-step lookup: apptypes names the parameter that holds the object id, so
            // "apptypes=blog&blog=42" yields "42"; an empty or missing apptypes leaves the empty
            // string.
            String type = rph.getParameter("apptypes");
            if ( !BasicStringTool.isEmptyString(type)) {
                result = rph.getParameter(type);
            }
        }
        return result;
    }
    
	/**
	 * maps a ds logginame to a vignette logginame
     * @param dsLogin the ds loginname
     */
	public String mapDsToVignetteUser(String dsLogin) {
        // Unmapped logins pass through unchanged, so only configured pairs are rewritten.
        String result = dsLogin;
        String mappedUser = dsToVignetteUser.get(dsLogin);
        
        if (mappedUser != null) {
            result = mappedUser;
        }
        return result;
    }
    
	/**
	 * maps a vignette username to a ds username
     * @param vignetteLogin the vignette loginname
     */
	public String mapVignetteToDsUser(String vignetteLogin) {
        // Same pass-through rule in the reverse direction, using the inverse map built from the
        // same property.
        String result = vignetteLogin;
        String mappedUser = vignetteToDsUser.get(vignetteLogin);
        
        if (mappedUser != null) {
            result = mappedUser;
        }
        return result;
    }
    
	/**
	 * looks for current rdpuser
	 * @param name not used
	 * @param session Weblet- oder IOletSession
     */
	public String getCollabUserLogin(String name, Session session) {
        // The name argument is ignored; the login is taken from the session alone.
        String result = VignetteSocialMediaUtils.getCollabUserLogin(session);
        return result;
    }
    
}
