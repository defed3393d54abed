package de.elvotec.idea.nds;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;

/**
 *
 * This class contains passive information about a connector or
 * a connection to one, allows loading and holding configuration
 * attributes and offers methods to set up a network connection.
 *
 */
@RevisionInfo(revision = "$Revision: 66468 $", name = "$Name: 16.0.0.687_201612052302 $")
@SuppressWarnings("restriction")
public class NdsConnector implements NdsConstants {
    
    private static Logger exceptionLogger = LoggerFactory.getLogger(LoggerConstants.EXCEPTION);
    private static Logger directory_servicesLogger = LoggerFactory.getLogger(LoggerConstants.DIRECTORY_SERVICES);
    
    /**
     * The configuration holding the connector configuration
     * values. May be <code>null</code>.
     */
    private Attribute config;
    
    /**
     * Used to access the connector configuration in the config member.
     */
    private ParameterHandler configuration;
    
    /**
     * A configurable Map of properties, providing properties
     * to add to a connection to a LDAP directory service.
     * <code>null</code> if not set yet. Use the getter, to always
     * have this initialized properly.
     */
    private Map<String, String> connectionPropertyMap;
    
    /**
     * Constructs a new NdsConnector object, loads
     * the connector configuration.
     *
     * @param ldapAlias the alias of the connector configuration
     * to be loaded from the registry
     */
    public NdsConnector(String ldapAlias, CoaSession session) {
        super();
        init();
        this.config = RegistryUtils.getAttribute("reddot.idea.nds." + ldapAlias);
        if (this.config == null) {
            this.configuration = new MapParameterHandler();
            this.configuration.setParameter("nds-import-create-groups", Boolean.TRUE.toString());
        } else {
            this.configuration = new AttributeParameterHandler(this.config, AttributeConstants.Source.USER);
        }
    }
    
    public NdsConnector(final Attribute ldapConfig) {
        super();
        this.init();
        this.config = ldapConfig;
    }
    
    private void init() {
        this.config = null;
        this.connectionPropertyMap = null;
    }
    
    
    /**
     * Returns the id of the LDAP configuration used by this connector.
     *
     * @return the configuration's id in the registry; never null.
     */
    public String getAlias() {
        return this.config != null ? this.config.getName() : "";
    }
    
    /**
     * Loads a String attribute value from the LDAP connector
     * configuration.
     *
     * @param path the sub-path in the connector configuration
     *        tree
     * @param defaultValue the default valus to be seen as a
     *        <code>null</code> value
     * @param trim if <code>true</code>, returns a trimmed
     *        String value
     * @return String object containing the value of the path
     *         requested; returns defaultValue or null if path
     *         was not found.
     */
    public String getStringValue(String path, String defaultValue, boolean trim) {
        return getStringValue(path, defaultValue, trim, false);
    }
    
    public String getStringValue(String path, String defaultValue, boolean trim, boolean doDecryption) {
        String value = null;
        Attribute tmp = null;
        if (this.config != null) {
            tmp = BAO.Attribute().getAttributeByNameNoEx(config, path);
        } else {
            value = this.configuration.getParameter(path);
        }
        
        if (tmp != null) {
            
            if (!doDecryption) {
                value = BAO.Attribute().get(tmp);
            } else {
                final Password passwordObject = new Password(tmp);
                value = passwordObject.getDecryptedPassword();
            }
        }
        
        if (value == null) {
            value = defaultValue;
        }
        if ((value != null) && trim) {
            value = value.trim();
        }
        return value;
    }
    
    public String getStringValue(String path) {
        return getStringValue(path, null, false);
    }
    
    public String getDecryptedStringValue(final String path) {
        return getStringValue(path, null, false, true);
    }
    
    public boolean getBooleanValue(String path) {
        String tmp = getStringValue(path, null, true);
        return Boolean.valueOf(tmp).booleanValue();
    }
    
    public int getIntValue(String path, int defaultValue) {
        String tmp = getStringValue(path, null, true);
        return BasicStringTool.toInt(tmp, defaultValue);
    }
    
    @SuppressWarnings("unused")
    public long getLongValue(String path, long defaultValue) {
        String tmp = getStringValue(path, null, true);
        return ((tmp == null) || (tmp.length() == 0)) ? defaultValue : BasicStringTool.toLong(tmp, defaultValue);
    }
    
    /**
     * Creates a very basic environment for a new LDAP connection.
     * <p>
     * This version considers the timeout value of the connector
     * (<code>connection-timeout</code>) and
     * populates the new Environment with it.
     * </p>
     *
     * @return the newly created Hashtable
     *         customized to this connector's timeout value.
     */
    public Hashtable<String, Object> createVeryBasicEnv() {
        // LDAP service provider
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        String provider = getStringValue("provider", "com.sun.jndi.ldap.LdapCtxFactory", true);
        env.put(Context.INITIAL_CONTEXT_FACTORY, provider);
        
        int timeout = getIntValue("connection-timeout", -1);
        if (timeout != -1) {
            env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(timeout * 1000));
        }
        
        directory_servicesLogger.trace("com.sun.jndi.ldap.connect.timeout={}", new Object[]{env.get("com.sun.jndi.ldap.connect.timeout")});
        env.putAll(getConnectionPropertyMap());
        return env;
    }
    
    /**
     * Sets the {@link Context#PROVIDER_URL} property of an
     * environment according to this connector's properties
     * <code>host-name</code>, <code>port</code> and
     * <code>ssl-port</code>. The SSL port and the ldaps scheme
     * are used if the SSL flag belonging to the connection type
     * is set.
     *
     * @param rootDSEEnv - Map into that the providerURL is set.
     * @param connType - LDAP connection type
     */
    public void setBaseUrl(Map<String, Object> rootDSEEnv, int connType) {
        String baseURL = "ldap://";
        String port = getStringValue("port", "389", true);
        
        switch (connType) {
            case 0:
                // RootDSE connection
                if (getBooleanValue("lds-version-ssl")) {
                    baseURL = "ldaps://";
                    port = getStringValue("ssl-port", "636", true);
                }
                break;
            case 1:
                // Master bind
                if (getBooleanValue("mastersecurity-ssl")) {
                    baseURL = "ldaps://";
                    port = getStringValue("ssl-port", "636", true);
                }
                break;
            case 2:
                // Group access
                if (getBooleanValue("security-ssl")) {
                    baseURL = "ldaps://";
                    port = getStringValue("ssl-port", "636", true);
                }
                break;
            default:
                throw new IllegalArgumentException("NDSIllegalConnectionType");
        }
        
        StringBuilder providerURL = new StringBuilder(baseURL);
        providerURL.append(getStringValue("host-name", "", true));
        providerURL.append(":");
        providerURL.append(port);
        
        rootDSEEnv.put(Context.PROVIDER_URL, providerURL.toString());
    }
    
    /**
     * Creates a new basic environment for a new LDAP connection.
     * <p>
     * See {@link #createVeryBasicEnv()}.
     * </p>
     *
     * @param manager the LDAP services manager to determine
     *        whether a V3 connection is to be used.
     * @return the newly created, customized Hashtable
     */
    public Hashtable<String, Object> createBasicEnv(LDAPServicesManager manager) {
        Hashtable<String, Object> environment = createVeryBasicEnv();
        environment.put(Context.REFERRAL, getStringValue("referral-mode", "ignore", true));
        
        if (((manager != null) && manager.isV3Compat()) || "ldap-version-3".equals(getStringValue("ldap-version"))) {
            environment.put("java.naming.ldap.version", "3");
        }
        return environment;
    }
    
    /**
     * Creates a basic environment to be populated as RootDSE
     * environment, using the connector's host and port, or
     * its SSL port if <code>lds-version-ssl</code> is set.
     *
     * The communication to and from the Directory Server will be
     * encrypted if the SSL parameter is chosen.
     *
     * @return The new Hashtable containing
     *         the RootDSE Environment parameters
     */
    public Hashtable<String, Object> createRootDSEEnv() {
        Hashtable<String, Object> rootDSEEnv = createVeryBasicEnv();
        setBaseUrl(rootDSEEnv, 0);
        return rootDSEEnv;
    }
    /**
     * Returns the LDAP security type for master bind/group bind.
     *
     * @param master if <code>true</code>, use the master bind's
     *        security attribute, otherwise the group bind's
     * @return the connection type to use
     */
    String getLdapSecurityType(boolean master) {
        String resultAuthType = "none";
        
        String connectorAuthType = getStringValue(master ? NDS_MASTERSECURITY : NDS_SECURITY);
        if (connectorAuthType != null && ("other".equals(connectorAuthType) || "simple".equals(connectorAuthType))) {
            resultAuthType = "simple";
        }
        
        return resultAuthType;
    }
    
    /**
     * Adds the given authType and bind information to the given
     * environment map. Values that are null are not added.
     *
     * @param env The map to add the bind information to
     * @param authType the authentication type; may be null
     * @param bindDN DN to bind with to the LDAP directory
     * @param bindPW password corresponding to bindDN
     * @return The type of security to use to bind to the LDAP
     *         directory
     */
    public String addCisBindInformation(Map<String, Object> env, String authType, String bindDN, String bindPW) {
        if (authType != null) {
            env.put(Context.SECURITY_AUTHENTICATION, authType);
        }

        if (bindDN != null) {
            env.put(Context.SECURITY_PRINCIPAL, bindDN);
        }

        if (bindPW != null) {
            env.put(Context.SECURITY_CREDENTIALS, bindPW);
        }

        return authType;
    }
    
    /**
     * Adds the master bind information to the given environment
     * map. (master-lds)
     *
     * @param env The map to add the bind information to
     * @return The type of security to use to bind to the LDAP
     *         directory
     */
    public String addCisMasterBindInformation(Map<String, Object> env) {
        String authType = getLdapSecurityType(true);
        setBaseUrl(env, 1);
        addCisBindInformation(env, authType, getStringValue("bind-dn"), getDecryptedStringValue("bind-pw"));
        return authType;
    }
    
    /**
     * Returns a new LDAP context for the given environment.
     * Connection timeouts are cached, so that further attempts
     * fail fast until the configured caching time has passed.
     *
     * @param manager The LDAP services manager used to access
     *        configuration and to handle referrals and cached
     *        connection exceptions. NotNull.
     * @param env The environment used to connect with it. NotNull.
     * @param reauthenticate indicates, whether alternative
     *        authentication is enabled
     * @return The new context or null.
     * @throws NamingException a connection problem occurred.
     */
    public DirContext getInitialContext(LDAPServicesManager manager, Hashtable<String, Object> env, boolean reauthenticate)
            throws NamingException {
        DirContext context = null;
        NamingException cachedTimeoutException = null;
        directory_servicesLogger.debug("User Authentication  getDirContext", new Object[0]);

        try {
            try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {
                "NdsConnector.getInitialContext", "name=" + this.getAlias()})) {
                cachedTimeoutException = manager.getCachedConnectionException();

                if ((cachedTimeoutException != null) && (manager.getCachedConnectionExceptionTimeoutTime() != -1) // if the time is -1, we do continue catching the exception for infinity
                        && (manager.getCachedConnectionExceptionTimeoutTime() < System.currentTimeMillis())) {
                    cachedTimeoutException = null;
                    manager.setCachedConnectionException(null);
                }

                if (cachedTimeoutException == null) {
                    cachedTimeoutException = (NamingException) ObjectNamingService.getInstance().lookup("rde.ldap.timeoutlocks." + manager.getLdapAlias());
                }

                if (cachedTimeoutException != null) {
                    directory_servicesLogger.debug("*** User Authentication  getDirContext throws a cachedConnectionException", new Object[0]);
                    throw cachedTimeoutException;
                }

                try {
                    directory_servicesLogger.trace("env={}", new Object[]{maskCredentials(env)});
                    context = new InitialLdapContext(env, null);
                } catch (ReferralException rfe) {
                    final ValueContext rfeContext = new ValueContext();
                    rfeContext.putValue("ldapAlias", getAlias());
                    rfeContext.putValue("loop", 0);
                    rfeContext.putValue("orgEnv", env);
                    if (reauthenticate) {
                        rfeContext.putValue("allowAltAuth", "yes");
                    }
                    context = manager.handleReferralException(rfe, rfeContext);
                }
            }
        } catch (NamingException ex) {
            final Throwable rootCause = ex.getRootCause();
            if (ex != cachedTimeoutException && rootCause != null && // remember the SocketTimeoutException
                    ((rootCause instanceof SocketTimeoutException) || (rootCause instanceof ConnectException))) {
                manager.setCachedConnectionException(ex);
                manager.setCachedConnectionExceptionTimeoutTime(-1);
                // cache the exception only for a limited time if a caching time other than -1 is configured
                final int timeoutCachingtime = getIntValue("connection-timeout-cachingtime", -1);
                if (timeoutCachingtime != -1) {
                    final long time = timeoutCachingtime * 1000;
                    manager.setCachedConnectionExceptionTimeoutTime(System.currentTimeMillis() + time);
                    ObjectNamingService ons = ObjectNamingService.getInstance();
                    if(null == ObjectNamingService.getInstance().lookup("rde.ldap.timeoutlocks." + manager.getLdapAlias())){
                        ons.bind("rde.ldap.timeoutlocks." + manager.getLdapAlias(), ex, time);
                    }
                }
            }
            directory_servicesLogger.debug("*** User Authentication  getDirContext", ex, new Object[0]);
            throw ex;
        } catch (SecurityException se) {
            exceptionLogger.fatal("*** Security Exception  getDirContext", se, new Object[0]);
            throw se;
        } finally {
            directory_servicesLogger.debug("User Authentication  getDirContext {}", new Object[]{context == null ? "none" : "[is non-null]"});
        }
        return context;
    }
    
    /**
     * Returns a copy of the environment with the bind password
     * masked, for logging purposes.
     */
    private static Map<String, Object> maskCredentials(Hashtable<String, Object> env) {
        if (env == null) {
            return null;
        }
        Hashtable<String, Object> masked = new Hashtable<String, Object>(env);
        if (masked.containsKey(Context.SECURITY_CREDENTIALS)) {
            masked.put(Context.SECURITY_CREDENTIALS, "*****");
        }
        return masked;
    }
    
    /**
     * This method connects to a ldap directory for group access
     * reads
     *
     * @param manager
     * @param bindDN
     * @param securityType of the connection. May be null; the
     *        security type is then read from the connector configuration.
     * @return a LDAPContext
     **/
    public DirContext getCisContext(LDAPServicesManager manager, String bindDN, String bindPassword, String securityType) throws NamingException {
        String authType = securityType == null ? getLdapSecurityType(false) : securityType;
        Hashtable<String, Object> environment = createBasicEnv(manager);
        setBaseUrl(environment, 2);
        addCisBindInformation(environment, authType, bindDN, bindPassword);
        return getInitialContext(manager, environment, false);
    }
    
    public DirContext getCisContext(LDAPServicesManager manager, String bindDN, String bindPassword) throws NamingException {
        return this.getCisContext(manager, bindDN, bindPassword, null);
    }
    
    /**
     * Create a LDAP context according to the master bind
     * directory information (master-lds:).
     *
     * @param manager
     * @return a LDAPContext
     **/
    public DirContext getCisMasterContext(LDAPServicesManager manager) throws NamingException {
        DirContext context = null;
        Hashtable<String, Object> environment = createBasicEnv(manager);
        addCisMasterBindInformation(environment);
        context = getInitialContext(manager, environment, true);
        return context;
    }
    
    /**
     * Creates a Filter String according to one of these formats.
     *
     * <p>
     * Simple format:</p>
     * <pre>
     *  (&lt;login-field&gt;=&lt;filterParam&gt;)
     *  </pre>
     *
     *  <p>Or if filterParam is null or empty:</p>
     *  <pre>
     *  (&lt;search-user-filter&gt;)
     *  </pre>
     *
     * @param manager
     * @param filterParam string to fill into the filter field.
     *
     * @return the created Search String
     **/
    public String createSearchFilter(LDAPServicesManager manager, String filterParam) {
        if ((filterParam == null) || (filterParam.length() == 0)) {
            return "(" + manager.getInterpretedConnectorString("search-user-filter", "") + ")";
        }
        
        return "(" + manager.getInterpretedConnectorString("login-field", "") + "=" + escapeFilterValue(filterParam) + ")";
    }
    
    /**
     * Encodes the characters of an assertion value that have a special
     * meaning in an LDAP search filter (RFC 4515).
     */
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Shorthand for invoking
     * {@link #createSearchFilter(LDAPServicesManager, String)}
     * with a null filter parameter.
     */
    public String getDefaultSearchFilter(LDAPServicesManager manager_) {
        return createSearchFilter(manager_, null);
    }
    
    /**
     * Calculates and returns the full ldap user search base as
     * a concatenation of the attributes <code>search-user-base</code>
     * and <code>base-dn</code> of the connector configuration,
     * separated by a '<code>,</code>'.
     *
     * @param manager_ the instance to take configuration from.
     * @return the search base, never null; just an empty String, if
     *         both attributes are empty.
     */
    public String getUserSearchBase(LDAPServicesManager manager_) {
        String searchBase = manager_.getInterpretedConnectorString("search-user-base", "");
        if (searchBase.length() > 0) {
            searchBase += ",";
        }
        searchBase += manager_.getInterpretedConnectorString("base-dn", "");
        return searchBase;
    }
    
    /**
     * Sets the search scope field of the SearchControls object according to
     * the scopeids given by configuration.
     *
     * @param ctls SearchControls which will have the according search scope
     * defined by given configuration.
     */
    public void setSearchScope(SearchControls ctls) {
        String configuredScopeId = getStringValue("search-user-scope");
        if ("search-user-scope-onelevel".equals(configuredScopeId)) {
            ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        } else if ("search-user-scope-subtree".equals(configuredScopeId)) {
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
    }
    
    public String getClassInfo() {
        return "NdsConnector $Revision: 66468 $";
    }
    
    /**
     * Appends a readable recapture of the environment as
     * received by the JNDI service. The credentials are masked.
     *
     * @param environment the environment to be recaptured
     * @param result container for the recapture
     * @param type master-lds connection (0) or user connection (1);
     *        other values add no heading
     */
    public void appendEnvironmentInfoString(Map<String, Object> environment, StringBuilder result, int type) {
        appendEnvironmentInfoString(environment, result, "", "", type);
    }
    
    /**
     * Appends a readable recapture of the environment as
     * received by the JNDI service. The credentials are masked.
     *
     * @param environment the environment to be recaptured
     * @param result container for the recapture
     * @param DN bind DN
     * @param password bind password
     * @param type master-lds connection (0) or user connection (1);
     *        other values add no heading
     */
    public void appendEnvironmentInfoString(Map<String, Object> environment, StringBuilder result, String DN, String password, int type) {
        if (type == 0) {
            result.append("\n\nMaster-Connection sent to JNDI:\n\n");
        } else if (type == 1) {
            result.append("\n\nUser-Connection sent to JNDI:\n\n");
        }
        
        if (environment != null) {
            for (String key : environment.keySet()) {
                result.append((key != null) ? key : "none");
                result.append("=");
                if (!Context.SECURITY_CREDENTIALS.equals(key)) {
                    result.append("'").append(environment.get(key)).append("'");
                } else {
                    result.append("*****");
                }
                result.append("\n");
            }
        }
    }
    
    public boolean hasConfiguration() {
        return this.config != null;
    }
    
    /**
     * Provides properties to be added to a connection to the LDAP Server.
     *
     * @return the properties configured in <code>env-props</code>;
     *         never null
     */
    private Map<String, String> getConnectionPropertyMap() {
        if (this.connectionPropertyMap == null) {
            Map<String, String> pmap = new HashMap<String, String>();
            String properties = getStringValue("env-props", null, false);
            
            if ((properties != null) && (properties.length() > 0)) {
                StringTokenizer t = new StringTokenizer(properties, ";\r\n");
                while (t.hasMoreTokens()) {
                    String item = t.nextToken().trim();
                    if (item.length() == 0) {
                        continue;
                    }
                    String value = null;
                    // entries without '=' or without a value are skipped
                    int separatorPos = item.indexOf('=');
                    if ((separatorPos == -1) || (item.length() <= separatorPos + 1)) {
                        continue;
                    }
                    
                    value = item.substring(separatorPos + 1);
                    String key = item.substring(0, separatorPos);
                    pmap.put(key, value);
                }
            }
            this.connectionPropertyMap = pmap;
        }
        
        return this.connectionPropertyMap;
    }
}
