package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.PWDigest;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.List;

@RevisionInfo(revision = "$Revision: 1.28 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DigestHandler extends BasicDigestHandler {

    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

    public static String userPwdMethods = SysProp.getProperty( "reddot.idea.user.login.checks", "all");


    /**
     * Used as the HMAC key when none is supplied, and as the key source when the login is null.
     */
    private static String DEFAULT_KEY = "CHANGE-ME-DEFAULT-KEY";

    public static void setDefaultKey( String key )
    {
        // Null keys or keys shorter than 10 characters are ignored and the current key stays.
        if( ( key != null ) && ( key.length() >= 10 ) )
        {
            DEFAULT_KEY = key;
        }
    }

    /**
     * Reset to 0 by checkUserPassword, then set to the branch that matched.
     */
    public int checkinfo = 0; // 1=Alt, 2=PlainPwd(kein Digest), 3=Neu

    public DigestHandler()
    {
        checkinfo = 0;
    }

    /**
     * Position-weighted sum of the characters as hex, e.g. "ab" is 1*97 + 2*98 = 293 = "125".
     * aString must not be null.
     */
    public String createSimpleDigest( String aString )
    {
        char[] chArray = aString.toCharArray();
        long code = 0L;
        for (int i = chArray.length-1; i >= 0; i--) code += (i + 1) * chArray[i];
        return Long.toHexString(code);
    }

    public byte[] createHMacDigestOld( String aString, String aKey )
    {
        // Null input is digested as empty; a null key falls back to DEFAULT_KEY.
        if( aString == null ) aString = "";
        if( aKey == null ) aKey = DEFAULT_KEY;

        byte[] aStringBytes = aString.getBytes();
        byte[] aKeyBytes = aKey.getBytes();
        try
        {
            HMacDigestFactory hmacFactory = new HMacDigestFactory();
            byte[] hmac = hmacFactory.createHmacDigestOld( aStringBytes, aKeyBytes );
            return hmac;
        }
        catch( Exception ex )
        {
           logLogger.log("", ex);
        }
        // Null when digest creation fails; the cause is logged.
        return null;
    }

    @SuppressWarnings("unused")
    private boolean checkHMacDigestOld( String aString, String aKey, String aDigest )
    {
        boolean tmpres = false;
        if( aDigest == null )
        {
            // A null stored digest matches only a null string.
            tmpres = ( aString == null );
        }
        else
        {
            byte[] digest = createHMacDigestOld( aString, aKey );
            tmpres = aDigest.equals( convertBytesToString(digest) );
        }
        return tmpres;
    }

    /**
     * builds the simple digest of the login name,
     * or of DEFAULT_KEY if the login name is null
     */
    private String getHmacKeyOld( String login )
    {
       String key;
        if( login != null )
        {
            key = login;
        } else {
            key = DEFAULT_KEY;
        }
      key = createSimpleDigest(key);
        return key;
    }

    private String getHmacKeyOld( User user )
    {
       String login = user.getLogin();
       return getHmacKeyOld(login);
    }

    /**
     * key must not be null. The loop always ends because each hex digest adds at least one char,
     * e.g. "ab" becomes "ab125", then "ab125389", and so on.
     */
    private String getHmacKey( String key )
    {
        // extend the key with its own simple digest until it has at least 20 chars
        while( key.length() < 20 )
        {
            key += createSimpleDigest( key );
        }
        return key;
    }

    private String createDigestStringOld( String pwd, User user )
    {
       byte[] digest = createHMacDigestOld( pwd, getHmacKeyOld(user) );
       String result = convertBytesToString( digest );
       return result;
    }

    public String createDigestString( String pwd, User user )
    {
       return createDigestString(pwd, user.getLogin());
    }


    public String createDigestString( String pwd, String text )
    {
       byte[] digest = createHMacDigest( pwd, getHmacKey(text) );
       String result = convertBytesToString( digest );
       return result;
    }

    public String createDigestString( String pwd, User user, String key )
    {
       return createDigestString(pwd, user.getLogin(), key);
    }

    public String createDigestString( String pwd, String text, String key )
    {
       // The extra key is appended after stretching; a null key gives the same result as the
       // two-argument form.
       byte[] digest = createHMacDigest( pwd, getHmacKey(text) + ( ( key != null ) ? key : ""));
       String result = convertBytesToString( digest );
       return result;
    }

    /**
     * Check the password against the database.
     *  1.) Old: old hmac digest scheme (only if userPwdMethods contains "all")
     *  2.) Failover; compare plain (only if userPwdMethods contains "digest")
     *  3.) New: hmac digest
     * @param pwd crypted from the user login screen
     * @param u user object user attached to the session
     * @return the evaluation of this password against the user object
     */
    public boolean checkUserPassword( String pwd, User u )
    {
       boolean result = false;
       checkinfo = 0;
       String digest = u.getPasswordDigest();
       // Users without a stored digest never pass.
       if( digest != null )
       {
           // indexOf matches substrings, so the default "all" enables the old scheme but not the
           // plain comparison.
           if( ( userPwdMethods.indexOf( "all"   ) != -1 ) &&
               digest.equals( createDigestStringOld( pwd, u ) ) )
           {
               checkinfo = 1;
               result = true;
           }
           if( !result &&
               ( userPwdMethods.indexOf( "digest" ) != -1 ) &&
               digest.equals( pwd ) )
           {
               checkinfo = 2;
               result = true;
           }
           // Current scheme, always tried last when the earlier checks did not match.
           if( !result &&
               digest.equals( createDigestString( pwd, u ) ) )
           {
               checkinfo = 3;
               result = true;
           }
       }
       return result;
    }

    /**
     * Check the password of additional digest table against the database
     * @param pwd crypted from the user login screen
     * @param u user object user attached to the session
     * @return the evaluation of this password against the user object
     */
    public boolean checkUserAdditionalPassword( String pwd, User u )
    {

       boolean result = false;
       List digests = new java.util.ArrayList(); for( java.util.Iterator<PWDigest> it = u.additionalDigestsIterator(); it.hasNext(); ) digests.add(it.next());
       if( (digests != null) && !digests.isEmpty() )
       {
           // Computed once; every stored entry is compared against this value.
           String digest = createDigestString(pwd, u);
           for( int i=0; i < digests.size(); i++ )
           {
               try {
                   PWDigest item = (PWDigest)digests.get(i);
                   long now = System.currentTimeMillis();
                   // Entries whose validUntil, in epoch milliseconds, is not after now are
                   // skipped.
                   if( (now < item.getValidUntil()) &&
                       (item.getDigest().equals(digest)) )
                   {
                       result = true;
                       return result;
                   }
               } catch( Exception ex )
               {
                   // A failing entry is logged and the next one is still tried.
                   logLogger.log("", ex);
               }
           }
       }
       return result;
    }


    /**
     * The keyed digest algorithms of the current digest scheme.
     */
    public enum Algorithm {
        /**
         * jdkName is handed to createHMacDigest as the algorithm name.
         */
        DEFAULT(HMAC_ALGORITHM);

        private final String jdkName;

        Algorithm(String jdkName) {
            this.jdkName = jdkName;
        }
    }

    public static DigestHandler newInstance()
    {
        return new DigestHandler();
    }

    public String createHMacDigestString( Algorithm algorithm, String aString, String aKey )
    {
       return convertBytesToString( createHMacDigest( algorithm.jdkName, aString, aKey ) );
    }

    public String createDigestString( Algorithm algorithm, String pwd, String text )
    {
       return createHMacDigestString( algorithm, pwd, getHmacKey(text) );
    }

    public String createDigestString( Algorithm algorithm, String pwd, String text, String key )
    {
       return createHMacDigestString( algorithm, pwd, getHmacKey(text) + ( ( key != null ) ? key : "") );
    }

    /**
     * @return the SHA-256 digest of the text followed by the seed (UTF-8, null counts as empty) in
     *         lower case hex digits
     */
    public static String createSHA256Digest( String text, String seed )
    {
        try
        {
            // Text and seed are hashed back to back, so ("ab", "c") and ("a", "bc") give the same
            // digest.
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            md.update( ( text == null ? "" : text ).getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
            md.update( ( seed == null ? "" : seed ).getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
            return de.elvotec.common.util.StringUtils.convertBytesToString( md.digest() );
        }
        catch( java.security.NoSuchAlgorithmException ex )
        {
            // Java platforms are required to provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException( ex );
        }
    }

}
