/*
 * Holds one CMS single-sign-on connector read from a configuration attribute and checks login
 * tickets against its private keys. init reads the connector settings and builds one PrivateKey
 * per child of the privateKeys folder, so it must run before the getters return configured values.
 * PrivateKey.validateAgainst splits a ticket into fields using the key's parameter pattern and
 * checks the timestamp age against the key's validity window. It then compares the ticket's hash
 * with an MD5 digest built from the key's digest pattern, the fields and the hidden key. The
 * connector's digest encoding is shared by all its keys.
 */
package com.weldero.deliveryserver.authentication.sso;

import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicDigestHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class CmsSSOConnector implements CmsSSOConstants{
    /**
     * userLogger receives init and ticket traces, the expired-ticket message and digest failures;
     * logLogger only receives timestamp parse errors.
     */
    private static Logger userLogger = LoggerFactory.getLogger(BasicLoggerConstants.USER);
    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);


    /**
     *        JAPI definition
     *        name        desc
     *        requestParamName
     *      attribute        digestEncoding
     *      folder        privateKeys
     *            folder    privateKey(no attrs!)<br>
     *                attribute        parameterPattern<br>
     *                attribute        digestPattern<br>
     *                attribute        tsValidityDurationSec<br>
     *                attribute        hiddenKey<br>

     */
    private String name;
    private String description;
    private String encoding;
    private boolean active;
    private String requestParameterName;
    /**
     * Filled by init in the order of the privateKeys folder's children and never cleared, so
     * calling init again on the same object appends a second set of keys.
     */
    private List<PrivateKey> privateKeys = new ArrayList<PrivateKey>();
    private String directoryService;
    private ConstraintsController constraintsController;
    private ParameterHandler configuration;



    /**
     * Returns true only if reading every setting finished without throwing. Any Throwable is
     * logged at trace level and gives false, and fields assigned before the failure keep their new
     * values.
     */
    public boolean init(Attribute attr) {
        //1. Get data from attribute
        boolean result = false;
        try {
            name = attr.getName();
            configuration = new AttributeParameterHandler(attr, AttributeConstants.Source.USER);
            userLogger.trace("Initialising SSO Connector={}", new Object[] {name});
            description = configuration.getParameter("description");

            active = BasicStringTool.isPositive(configuration.getParameter("active"));
            requestParameterName = configuration.getParameter("requestParamName");
            directoryService = configuration.getParameter("directoryservice");
            encoding = configuration.getParameter("digestEncoding");
            // Each child of this privateKeys folder becomes one PrivateKey.
            Attribute pKeys = BAO.Attribute().getAttributeByNameNoEx(attr, "privateKeys");

             Iterator<Attribute> it = pKeys.childsIterator();
             while (it.hasNext()) {
               Attribute pKey = it.next();
               privateKeys.add(new PrivateKey(pKey));
             }

            // The controller is built once here and cached, whereas
            // ExternalAuthenticationConfiguration builds a new one on every call.
            constraintsController = ConstraintsController.newInstance(new SubTreeParameterHandler(configuration, "ds-constraints"));
            result = true;
        } catch (Throwable th) {
            userLogger.trace("Unexpected Throwable in init(attr:UserAttribute)",th, new Object[] {});
        }
        return result;
    }

    public boolean isActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getRequestParameterName() {
        return requestParameterName;
    }

  public String getDirectoryService() {
    return directoryService;
  }

    /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
    @Override
    public int hashCode() {
        // Hash and equality depend on the name alone (and the exact class for equals), so two
        // connectors with the same attribute name are equal whatever their other settings.
        final int prime = 31;
        int result = 1;
        result = prime * result
                    + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CmsSSOConnector other = (CmsSSOConnector) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * Inner, non-static class, so each key uses its connector's digest encoding and byte
     * conversion when building the digest.
     */
    @RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
    public class PrivateKey{
        /**
         * Window in seconds that the absolute age of the ticket timestamp must stay under.
         */
        int validityTime;
        String parameterPattern;
        String digestPattern;
        /**
         * Set by each validateAgainst call from the parsed ticket before any check. After a failed
         * validation getLoginName still returns the name found in the ticket, or null if the
         * pattern has no login token.
         */
        String loginName;
        Password hiddenKey;

        PrivateKey(Attribute pKey){
            ParameterHandler handler = new AttributeParameterHandler(pKey, AttributeConstants.Source.USER);
            // tsValidityDurationSec takes precedence. Only when it is empty is tsValidityDuration
            // read, in hours, so a value of 2 gives 7200 seconds.
            String sec = handler.getParameter("tsValidityDurationSec");
            if (StringUtils.isEmptyString(sec)){
               validityTime = StringUtils.toInt(handler.getParameter("tsValidityDuration"), 1)*3600; //1 hour default
            }else{
                validityTime = StringUtils.toInt(sec, 3600);    // 1 hour default
            }

            parameterPattern = handler.getParameter("parameterPattern");
            digestPattern = handler.getParameter("digestPattern");
            //If the key attribute is missing, hiddenKey==null
            Attribute keyAttr = BAO.Attribute().getAttributeByNameNoEx(pKey, "hiddenKey");
            // A key without a hiddenKey child still works; validateAgainst then substitutes an
            // empty string for [#Key#].
            hiddenKey = keyAttr ==null?null :new Password(keyAttr);
        }

        /**
         * Returns the ticket's login name only when the ticket fits the pattern, lies within the
         * validity window, has a non-empty login and carries the matching digest; otherwise
         * returns null.
         */
        public String validateAgainst(String requestParameter, Session session) {
            String result = null;
            String digestToMatch = digestPattern;
            String timestamp = null;
            String timeBias = null;
            String md5Hash = null;

            // split drops trailing empty fields, so a parameter ending in | yields fewer parts
            // than the pattern and is rejected by the length check.
            String[] parameterParts = requestParameter.split("\\|");
            String[] patternParts = parameterPattern.split("\\|");

            if (parameterParts.length!= patternParts.length){
                return result;
            }

            // Maps each pattern token to the field at the same position. For example, pattern
            // [#LoginName#]|[#MD5Hash#] with parameter user1|ab12 gives LoginName user1 and
            // MD5Hash ab12. A token repeated in the pattern keeps its last field.
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i< parameterParts.length; i++){
                map.put(patternParts[i], parameterParts[i]);
            }
            loginName = map.get("[#LoginName#]");
            timestamp = map.get("[#Timestamp#]");
            timeBias = map.get("[#TimeBias#]");
            md5Hash = map.get("[#MD5Hash#]");
            if (userLogger.isTraceEnabled()){
                userLogger.trace("loginName {}", new Object[] {loginName});
                userLogger.trace("timestamp {}", new Object[] {timestamp});
                userLogger.trace("timeBias {}", new Object[] {timeBias});
                userLogger.trace("md5Hash {}", new Object[] {md5Hash});
            }

            //Check timeout first!!!
            if (Math.abs(getTimestampValidity(timestamp, timeBias))<validityTime){
                // Every pattern token found in the digest pattern is replaced by its field value,
                // in the map's iteration order, and [#Key#] is filled in last.
                Iterator entries = map.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    String key = (String)entry.getKey();
                    String value =(String) entry.getValue();
                      digestToMatch = BasicStringTool.replace(digestToMatch, key, value);
                }

                 String hiddenKeyStr = "";
                if (hiddenKey !=null){
                    hiddenKeyStr = hiddenKey.getDecryptedPassword();
                }

                 digestToMatch = BasicStringTool.replace(digestToMatch, "[#Key#]", hiddenKeyStr);
                 // A digest mismatch or an empty login returns null without setting
                 // rdeSSOAuthenticationFailed; only an expired timestamp sets that flag.
                 if (loginName !=null && loginName.length()>0 &&digestsMatch(md5Hash, digestToMatch)){
                     // If authentication Ok, we delete "rdeSSOAuthenticationFailed" attribute from session
                     if (session != null) {
                         session.removeAttribute("rdeSSOAuthenticationFailed");
                     }
                     result = loginName;
                 }
            }else{
                // The age is computed a second time only for this log message.
                userLogger.info("Timestamp no longer valid={} sec old ", new Object[] {Integer.valueOf(getTimestampValidity(timestamp, timeBias))});
                if (session != null) {
                    session.setAttribute("rdeSSOAuthenticationFailed", "true");
                }
            }

            return result;
        }

        /**
         * Returns the ticket's age in seconds, which is negative for a timestamp in the future.
         */
        private int getTimestampValidity(String timestamp, String timeBias) {
            // a pattern without timestamp fields has no expiry; empty or unparseable fields expire
            int result = timestamp == null && timeBias == null ? 0 : Integer.MAX_VALUE;
            if (!StringUtils.isEmptyString(timeBias) && !StringUtils.isEmptyString(timestamp)) {
                //timestamp => yyyyMMddHHmmss
                //timeBias => -0500
                SimpleDateFormat tsf = new SimpleDateFormat("yyyyMMddHHmmss z");
                Date ts = null;
                try {
                    // The bias is appended after GMT so that the zone part of the format reads it
                    // as the timestamp's offset.
                    ts = tsf.parse(timestamp + " GMT" + timeBias);
                    result = (int) ((System.currentTimeMillis()-ts.getTime())/ 1000);
                } catch (ParseException pe) {
                    // A parse failure is logged and leaves the result at Integer.MAX_VALUE, so the
                    // ticket counts as expired.
                    logLogger.log("", pe, new Object[]{});
                }
            }
            return result;
        }

        /**
         * Both values must be non-empty. The computed digest is compared ignoring case, and a null
         * digest from getDigestFrom never matches.
         */
        private boolean digestsMatch(String md5Hash, String digestToMatch) {
            boolean result = false;

            if (!StringUtils.isEmptyString(md5Hash) && !StringUtils.isEmptyString(digestToMatch)){
                String digestString;
                digestString = getDigestFrom(digestToMatch);
                result = md5Hash.equalsIgnoreCase(digestString) ? true:false;
                userLogger.trace("md5Hash={}", new Object[] {md5Hash});
            }else{
                result = false;
            }

            return result;
        }

        public String getLoginName() {
            return loginName;
        }

        public String getDigestPattern() {
            return digestPattern;
        }

        public String getParameterPattern() {
            return parameterPattern;
        }

        public Password getKey() {
            return hiddenKey;
        }

        public int getValidityTime() {
            return validityTime;
        }

       /**
        * Hashes the ticket with MD5 and converts the bytes to a string with BasicDigestHandler. If
        * the algorithm or the encoding is unavailable, it logs the error and returns null.
        */
       public String getDigestFrom(String ticket) {
           try {
               MessageDigest md = java.security.MessageDigest.getInstance("MD5");
               byte[] toUpdate;
               // The encoding name ASCII 8 bit is handled here instead of by the charset lookup,
               // with each char contributing its low byte.
               if ("ASCII 8 bit".equals(encoding)) {
                   toUpdate = getLowOrderBytesOfString(ticket);
               }else{
                   toUpdate = ticket.getBytes(encoding);
               }

               md.update(toUpdate);

               //A final call on a Digest object resets the object,
               byte[] digest = md.digest();
               BasicDigestHandler bdh = new BasicDigestHandler();
               String digestString = bdh.convertBytesToString(digest);
               userLogger.trace("md5Hash={}", new Object[] {digestString});
               return digestString;
           } catch (NoSuchAlgorithmException e) {
               userLogger.fatal("No available digest algorithm", e, new Object[] {});
           } catch (UnsupportedEncodingException e) {
               userLogger.fatal("UTF-8 not supported", e, new Object[] {});
           }
           return null;
       }
    }

    /**
     * Keeps the low 8 bits of each UTF-16 char, one byte per char: é (U+00E9) becomes 0xE9 and €
     * (U+20AC) becomes 0xAC. A null ticket yields an empty array.
     */
    private byte[] getLowOrderBytesOfString(String ticket) {
        if (ticket == null) {
            return new byte[0];
        } else {
            byte[] result = new byte[ticket.length()];
            char[] chars = ticket.toCharArray();
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) (0x000000FF & ((int) chars[i]));
            }
            return result;
        }
    }

    /**
     * Returns the connector's own list, not a copy.
     */
    public List<PrivateKey> getPrivateKeys() {
        return privateKeys;
    }

    public String getParameter(final String key) {
        String result = configuration.getParameter(key);
        return result;
    }

    /**
     * Each call wraps the stored configuration in a new view limited to the userconfiguration
     * prefix.
     */
    public ParameterHandler getUserRegistrationConfiguration() {
        // return user registration sub-tree parameter handler and delegate calls to it.
        ParameterHandler result = new SubTreeParameterHandler(configuration, "userconfiguration");
        return result;

    }

    public ConstraintsController getConstraintsController() {
        return constraintsController;
    }

    public ParameterHandler getConfiguration() {
        return configuration;
    }
}
