package com.weldero.deliveryserver.authentication.impl.sso;

import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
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

/**
 * This class handles the CMS SSOConnector attribute.
 * The Connector provides the list of private 
 * keys available and the associated properties that are needed
 * to identify a user successfully.
 * 
 * The {@link CmsSSOAuthentication} class uses this class to 
 * authenticate the user
 */
@RevisionInfo(revision = "$Revision: 65165 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class CmsSSOConnector {

    private static final Logger userLogger = LoggerFactory.getLogger( LoggerConstants.USER );

    private static final Logger logLogger = LoggerFactory.getLogger( LoggerConstants.LOG );
    
    private String name;

    private String description;

    private String encoding;

    private boolean active;

    private String requestParameterName;

    /**
     * CmsSSOTicket tries these keys in this order. The list is filled only by init.
     */
    private final List <PrivateKey> privateKeys = new ArrayList <PrivateKey>(); 

    private String directoryService;

    private ConstraintsController constraintsController;

    private ParameterHandler configuration;
    
	public CmsSSOConnector() {

    }

    /**
     * This is called by the {@link CmsSSOFactory} 
     * class to get all the properties available from the 
     * attribute
     * @param attr - the attribute that represents the connector
     * @return whether the connector could be initialised
     */
    public boolean init(Attribute attr) {
    	// Any failure during init returns false, and the factory then drops the connector. Fields
    	// assigned before the failure keep their values.
    	boolean result = false;
        try {
        	name = attr.getName();
            configuration = new AttributeParameterHandler( attr, AttributeConstants.Source.USER );
            userLogger.trace( "Initialising SSO Connector={}", name );
            description = configuration.getParameter( "description" );
            active = BasicStringTool.isPositive( configuration.getParameter( "active" ) );
            requestParameterName = configuration.getParameter( "requestParamName" );
            directoryService = configuration.getParameter( "directoryservice" );
            encoding = configuration.getParameter( "digestEncoding" );
            Attribute pKeys = BAO.Attribute().getAttributeByNameNoEx(attr, "privateKeys" );
            Iterator <Attribute> it = pKeys.childsIterator();
            while ( it.hasNext() ) {
            	Attribute pKey = it.next();
                privateKeys.add ( new PrivateKey ( pKey ) );
            }
            // Constraints come from the "ds-constraints" subtree of the same configuration.
            constraintsController = ConstraintsController.newInstance( new SubTreeParameterHandler( configuration, "ds-constraints" ) ); 
            result = true;
		} catch ( Throwable th ) {
			userLogger.trace ( "Unexpected Throwable in init(attr:UserAttribute)" , th);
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

    /**
     * Hash and equality use only the name, so two connectors with the same name are equal even if
     * their keys or active flags differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
        return result;
    }

    @Override
    public boolean equals( final Object obj ) {
        if ( this == obj ) { return true; }
        if ( obj == null ) { return false; }
        if ( this.getClass() != obj.getClass() ) { return false; }
        final CmsSSOConnector other = (CmsSSOConnector)obj;
        if ( name == null ) {
	        if ( other.name != null ) { return false; }
		} else if ( !name.equals( other.name ) ) { return false; }
        return true;
    }

    public List <PrivateKey> getPrivateKeys() {
        return privateKeys;
    }

	/**
	 * It returns a byte array representation of a string,
	 * keeping only the low order byte of each character
	 */
	private byte[] getLowOrderBytesOfString(String ticket)
	{
		// A null ticket gives an empty array, so the digest is that of no input.
		if (ticket == null) {
			return new byte[0];
		}
		
		byte[] result = new byte[ticket.length()];
		char[] chars = ticket.toCharArray();
		
		for (int i=0; i < result.length; i++) {
			// Characters above 0xFF lose their high byte. For example, U+0141 becomes 0x41 and
			// matches plain 'A'.
			result[i] = (byte) (0xFF & chars [i]);
		}
		return result;
	}

    public String getParameter( String key ) {
        String result = configuration.getParameter( key );
        return result;
    }

    public ParameterHandler getUserRegistrationConfiguration() {
        // A new handler is built on every call.
        ParameterHandler result = new SubTreeParameterHandler( configuration, "userconfiguration" );
        return result;
    }


    @Override
    public String toString() {
        // Private keys are left out of this string.
        return "CmsSSOConnector{name="+name+", encoding="+encoding+", active="+active+", requestParameterName="+requestParameterName+", directoryService="+directoryService+'}';
    }


    public ConstraintsController getConstraintsController() {
        return constraintsController;
    }


    public ParameterHandler getConfiguration() {
        return configuration;
    }

    /**
     * This represents the Private Keys that
     * are required to validate a ticket.
     *
     */
    @RevisionInfo(revision = "$Revision: 65165 $", name = "$Name: 16.0.0.687_201612052302 $")
    public class PrivateKey {

        /**
         * Held in seconds.
         */
        int validityTime;
        String parameterPattern;
        String digestPattern;
        String loginName;
        Password hiddenKey;



        PrivateKey(Attribute pKey ) {
            ParameterHandler handler = new AttributeParameterHandler( pKey, AttributeConstants.Source.USER );
            String sec = handler.getParameter("tsValidityDurationSec");
            // Without a seconds value, the duration is read in hours. For example, "2" gives 7200,
            // and the toInt default of 1 gives 3600. A seconds value uses 3600 as its toInt
            // default.
            if ( StringUtils.isEmptyString(sec) ) {
                //we must use a hours instead
                validityTime = StringUtils.toInt(handler.getParameter("tsValidityDuration"), 1 ) * 60 * 60 ;
            } else {
                //we will use the number of second mentioned by the user
                validityTime = StringUtils.toInt(sec, 60 * 60 );
            }
            parameterPattern = handler.getParameter ( "parameterPattern" );
            digestPattern = handler.getParameter( "digestPattern" ) ;
            Attribute keyAttr = BAO.Attribute().getAttributeByNameNoEx(pKey, "hiddenKey");
            // A connector key without hiddenKey keeps null here. Validation then substitutes the
            // empty string for the key.
            hiddenKey = keyAttr == null ? null : new Password( keyAttr );
        }
        /**
         * This will give the login name if the
         * Private key matches the provided request
         * parameter
         */
        public String validateAgainst( String requestParameter , Session session ) {
            String digestToMatch = digestPattern;
            // The pipe is escaped because split takes a regex. String.split drops trailing empty
            // fields, so "a|b|" gives 2 parts, not 3.
            String [] parameterParts = requestParameter.split( "\\|" );
            String [] patternParts = parameterPattern.split( "\\|" );
            // Part counts must match exactly. Otherwise the ticket is rejected without touching
            // the session.
            if (parameterParts.length != patternParts.length) return null;
            //we have an equivalent array of parts to identify values
            Map <String,String> map = new HashMap <String , String>(); 
            for ( int i=0;i<parameterParts.length; i++) {
                // Pattern parts become the keys. If a placeholder is repeated, its last ticket
                // value wins.
                map.put( patternParts [ i ] , parameterParts [ i ] ) ;
            }
            //now that we have the map we shall test against validtity time, hidden key etc etc.
            loginName = map.get("[#LoginName#]");
            String timestamp = map.get("[#Timestamp#]");
            String timeBias = map.get("[#TimeBias#]");
            String md5Hash = map.get("[#MD5Hash#]");
            String sha256Hash = map.get("[#SHA256Hash#]");
            if( userLogger.isTraceEnabled() ) {
                userLogger.trace( "loginName {}", loginName );
                userLogger.trace( "timestamp {}", timestamp );
                userLogger.trace( "timeBias {}", timeBias );
                userLogger.trace( "md5Hash {}", md5Hash );
                userLogger.trace( "sha256Hash {}", sha256Hash );
            }
            // Because of Math.abs, timestamps in the future also pass. With 3600 seconds of
            // validity, ages from -3599 to 3599 are accepted.
            if ( Math.abs(getTimestampValidity(timestamp, timeBias )) < this.validityTime ) {
                Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
                while ( entries.hasNext() ) {
                    Map.Entry<String, String> entry = entries.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Every placeholder from the parameter pattern, including the hash fields, is
                    // replaced by its ticket value.
                    digestToMatch = BasicStringTool.replace(digestToMatch, key, value );
                }
                //Now we are ready with a digest and we can compare it with the two hashes
                //replace the hiddenKey in the digeset to match
                //and finally compare the hashes
                String hiddenKeyStr = "";
                if ( hiddenKey != null ) hiddenKeyStr = hiddenKey.getDecryptedPassword();
                // The key comes only from the connector configuration and never from the ticket.
                digestToMatch = BasicStringTool.replace(digestToMatch, "[#Key#]", hiddenKeyStr );
                boolean digestsMatched = false;
                //a ticket whose pattern carries a hash field must provide a hash
                boolean hashExpected = map.containsKey( "[#MD5Hash#]" ) || map.containsKey( "[#SHA256Hash#]" );
                // A ticket with no hashes and an empty digest passes only when the pattern has no
                // hash field.
                if (StringUtils.isEmptyString( sha256Hash ) &&
                        StringUtils.isEmptyString( md5Hash ) &&
                        StringUtils.isEmptyString( digestToMatch ) ) {
                    digestsMatched = !hashExpected;
                } else if ( ! StringUtils.isEmptyString( md5Hash ) ) {
                    // When both hashes are given, only MD5 is checked.
                    digestsMatched = digestsMatch ( md5Hash , digestToMatch , "MD5" );
                } else if ( ! StringUtils.isEmptyString( sha256Hash ) ) {
                    digestsMatched = digestsMatch ( sha256Hash, digestToMatch , "SHA-256" ) ;
                } else {
                    // Hash fields are empty but the digest is not. This passes only when the
                    // pattern has no hash field.
                    digestsMatched = !hashExpected;
                }

                // An empty login name is rejected even when the digest matches. A success clears
                // any earlier time-failure flag.
                if ( loginName != null && loginName.length() > 0 && digestsMatched ) {
                	if(session != null) {
                		session.removeAttribute("rdeSSOAuthenticationFailed");
                	}
                    return loginName;
                }
            } else {
            	// The age is computed again for the log. The failure flag is set only for time
            	// rejections, not for digest mismatches.
            	userLogger.info( "Timestamp no longer valid={} sec old "  , getTimestampValidity(timestamp, timeBias ));
            	if(session != null) {
            		//the ticket has been rejected due
            		//to time validation
            		session.setAttribute("rdeSSOAuthenticationFailed","true");
            	}
            }
            return null;
        }

        /**
         * It will get the timestamp validity and return an
         * int value of the tsvalidity.
         * @param timestamp
         * @param timeBias
         * @return the age of the timestamp in seconds, 0 if the pattern has no timestamp fields,
         * Integer.MAX_VALUE if they are empty or unparseable
         */
        private int getTimestampValidity( final String timestamp, final String timeBias ) {
            // Returns 0 when the pattern has neither field, so the time check passes. If only one
            // field exists, or either is empty, MAX_VALUE forces a rejection.
            int result = timestamp == null && timeBias == null ? 0 : Integer.MAX_VALUE;
            if ( !StringUtils.isEmptyString(timeBias) && !StringUtils.isEmptyString(timestamp) ) {
                SimpleDateFormat tsf = new SimpleDateFormat( "yyyyMMddHHmmss z" );
                try {
                // The bias is appended as a zone. For example, a bias of "+01:00" makes
                // "yyyyMMddHHmmss GMT+01:00", which the " z" part parses.
                Date ts = tsf.parse( timestamp + " GMT" + timeBias);
                // The result is positive for past timestamps and negative for future ones.
                result = (int) ( ( System.currentTimeMillis() - ts.getTime() ) / 1000 );
                } catch ( ParseException pe ) {
                    logLogger.info( "", pe );
                }
            }
            return result;
        }

        /**
         * This will compare a hash with another generated from a digest 
         * and provided according to a specific digest algorithm.
         * @param hash - this is the hash that we will match
         * @param digestToMatch - this is the value for which a hash will be calculated
         * @param algorithm - could be MD5 or SHA-256
         * @return whether the hashes are equal, ignoring case
         */
        private boolean digestsMatch( final String hash , final String digestToMatch , String algorithm) {
            String digestString = getDigestFrom( digestToMatch, algorithm );
            // The case of the hash in the ticket does not matter. A null digest string compares
            // unequal.
            boolean result = hash.equalsIgnoreCase( digestString );
            userLogger.trace( "{} hash={}", algorithm, hash );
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



        public String getDigestFrom(final String ticket , String algorithm) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                byte[] toUpdate;
                // "ASCII 8 bit" is a special name, not a charset. Any other value is passed to
                // getBytes, and a missing encoding makes getBytes throw. verifyTicket treats that
                // as a rejected key.
                if ("ASCII 8 bit".equals(encoding))
                    toUpdate = getLowOrderBytesOfString(ticket);
                else
                    toUpdate = ticket.getBytes(encoding);
                md.update(toUpdate);
                byte[] digest = md.digest();
                String digestString = StringUtils.convertBytesToString( digest );
                userLogger.trace( "{} hash={}", algorithm, digestString );
                return digestString;

            } catch ( NoSuchAlgorithmException e ) {
                userLogger.fatal( "No available digest algorithm",e );
            } catch ( UnsupportedEncodingException e ) {
                userLogger.fatal( "UTF-8 not supported",e );
            }
            // Returning null makes digestsMatch return false.
            return null;
        }
    }



}
