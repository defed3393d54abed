/*
 * Holds the settings of one relational-database connector. They are read once from the
 * sub-attributes of a configuration Attribute and then exposed through getters and setters.
 * Instances are built only through newInstance, which can also reject a configuration that has no
 * driver or URL. The login and password used for a connection are chosen per user: with
 * authentication method "dynamic" they are read from the user's own attributes named by
 * userAttrLogin and userAttrPassw, otherwise the fixed login and the stored Password are used.
 * Pool sizes and timeouts are read with a fallback number passed next to each attribute name.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.ConnectorServiceFactoryException;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.rdb.RdbConstants;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class RdbConnectorData extends ConnectorData implements RdbConstants {
    private static final long serialVersionUID = 490001632805344586L;
    private String alias;
    private String driver;
    private String url;
    private String authenticationMethod;
    private String description;
    private String login;
    /**
     * Kept as a Password object built from the raw attribute; it is only decrypted when
     * getPassword is called.
     */
    private Password password;
    /**
     * Name of the user attribute that holds the login in "dynamic" mode, not the login itself.
     */
    private String userAttrLogin;
    /**
     * Name of the user attribute that holds the password in "dynamic" mode.
     */
    private String userAttrPassw;
    private String query;
    /**
     * The row limits are kept as unparsed strings; nothing in this class turns them into numbers.
     */
    private String maxRowsString;
    private String maxTestRowsString;
    /**
     * The constructor never reads this value, so it stays 0 unless setMinConnections is called.
     */
    private int minConnections;
    private int maxConnections;
    private int minIdleConnections;
    private int maxIdleConnections;
    /**
     * Held in seconds, as getMaxConnectionWaitInMillis shows.
     */
    private int maxConnectionWait;
    /**
     * Compared exactly with "INTERNAL" by isInternalConnector; the constructor substitutes that
     * value when no TypeMarker is configured.
     */
    private String type;
    /**
     * Held in minutes, as getIdleTimeoutInMillis shows.
     */
    private int idleTimeout;
    private String JNDIName;
    private String validationQuery;
    private boolean toLog;
    private boolean connectorActive;
    private boolean poolActive;

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAuthenticationMethod() {
        return this.authenticationMethod;
    }

    /**
     * Sets the field read by getAuthenticationMethod. The value "dynamic", in any letter case,
     * switches getEffectiveLogin and getEffectivePassword to the per-user attributes.
     */
    public void setAuth(String auth) {
        this.authenticationMethod = auth;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDriver() {
        return this.driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getLogin() {
        return this.login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getMaxRowsString() {
        return this.maxRowsString;
    }

    public void setMaxRowsString(String maxRowsString) {
        this.maxRowsString = maxRowsString;
    }

    public String getPassword() {
        return this.password == null?null:this.password.getDecryptedPassword();
    }

    public String getPasswordAttribute() {
        return this.userAttrPassw;
    }

    public void setPasswordAttribute(String attr) {
        this.userAttrPassw = attr;
    }

    /**
     * Returns "" rather than null when the user is null, no attribute name is configured, or the
     * user has no such attribute. A found attribute is wrapped in a Password so that its stored
     * value is decrypted the same way as the fixed password.
     */
    public String getDynamicPassword(User user) {
        String result = "";
        if(user != null && this.userAttrPassw != null) {
            Attribute attr = BAO.User().lookupAttributeByNameNoEx(user, this.userAttrPassw);
            if(attr != null) {
                Password passwordObject = new Password(attr);
                result = passwordObject.getDecryptedPassword();
            }
        }
        return result;
    }

    public String getLoginAttribute() {
        return this.userAttrLogin;
    }

    public void setLoginAttribute(String attr) {
        this.userAttrLogin = attr;
    }

    /**
     * Same lookup as getDynamicPassword, but the attribute value is returned as it is, and "" is
     * returned whenever the lookup cannot be made.
     */
    public String getDynamicLogin(User user) {
        String result = "";
        if(user != null && this.userAttrLogin != null) {
            Attribute attr = BAO.User().lookupAttributeByNameNoEx(user, this.userAttrLogin);
            if(attr != null) {
                result = BAO.Attribute().get(attr);
            }
        }
        return result;
    }

    /**
     * For example, with authenticationMethod "Dynamic" the user's attribute is used, even if it
     * yields "". With null or any other value, the fixed login is returned, which can itself be
     * null.
     */
    public String getEffectiveLogin(User user) {
        String result;
        if("dynamic".equalsIgnoreCase(this.authenticationMethod)) {
            result = this.getDynamicLogin(user);
        } else {
            result = this.getLogin();
        }
        return result;
    }

    /**
     * Same selection as getEffectiveLogin. The user argument is ignored unless the method is
     * "dynamic".
     */
    public String getEffectivePassword(User user) {
        String result;
        if("dynamic".equalsIgnoreCase(this.authenticationMethod)) {
            result = this.getDynamicPassword(user);
        } else {
            result = this.getPassword();
        }
        return result;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getURL() {
        return this.url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Passing checkAttributes as false loads a configuration even when driver or URL is missing;
     * with true, such a configuration raises ConnectorServiceFactoryException before the object is
     * returned.
     */
    public static RdbConnectorData newInstance(Session session, String alias, Attribute attr, boolean checkAttributes) {
        RdbConnectorData result = new RdbConnectorData(session, alias, attr);
        if(checkAttributes) {
            result.checkAttributes(session);
        }
        return result;
    }

    /**
     * attr must not be null, since its constraints and name are read unconditionally. A null alias
     * falls back to the attribute's own name.
     */
    private RdbConnectorData(Session session, String alias, Attribute attr) {
        super(session, attr.getConstraints());
        if(alias == null) {
            this.alias = attr.getName();
        } else {
            this.alias = alias;
        }

        this.driver = this.getAttributeString(attr, "driver");
        this.url = this.getAttributeString(attr, "url");
        this.authenticationMethod = this.getAttributeString(attr, "authentication");
        this.login = this.getAttributeString(attr, "login");
        // The raw attribute is passed rather than its string, so decryption is deferred until the
        // password is read.
        this.password = new Password(this.getAttribute(attr, "password"));
        this.query = this.getAttributeString(attr, "recentQuery");
        this.userAttrLogin = this.getAttributeString(attr, "userattr-login");
        this.userAttrPassw = this.getAttributeString(attr, "userattr-passw");
        this.maxRowsString = this.getAttributeString(attr, "maxresults");
        this.maxTestRowsString = this.getAttributeString(attr, "maxresultsSQL");
        this.description = this.getAttributeString(attr, "description");
        // minConnections has no matching read here; only the maximum and the idle bounds come from
        // the configuration.
        this.maxConnections = this.getAttributeInt(attr, "poolMaximumConnections", 75);
        this.minIdleConnections = this.getAttributeInt(attr, "poolMinimumInactiveConns", 5);
        this.maxIdleConnections = this.getAttributeInt(attr, "poolMaximumInactiveConns", 10);
        this.maxConnectionWait = this.getAttributeInt(attr, "poolMaximumConnWait", 20);
        this.idleTimeout = this.getAttributeInt(attr, "poolMaximumIdleTimeout", 20);
        // A missing TypeMarker makes the connector count as internal.
        this.type = this.getAttributeString(attr, "TypeMarker");
        if(this.type == null) {
            this.type = "INTERNAL";
        }

        this.JNDIName = this.getAttributeString(attr, "JNDIName");
        this.validationQuery = this.getAttributeString(attr, "poolValidationQuery");
        this.toLog = this.getAttributeBoolean(attr, "poolActiveLogging");
        this.connectorActive = this.getAttributeBoolean(attr, "ConnectorActive");
        this.poolActive = this.getAttributeBoolean(attr, "PoolActive");
    }

    /**
     * The driver is tested before the URL, so only the first missing value is reported. The blank
     * check relies on StringUtils.isEmptyString.
     */
    protected void checkAttributes(CoaSession session) {
        if(StringUtils.isEmptyString(this.driver)) {
            throw new ConnectorServiceFactoryException(session, -1004, 2, "driver");
        } else if(StringUtils.isEmptyString(this.url)) {
            throw new ConnectorServiceFactoryException(session, -1004, 2, "URL");
        }
    }

    @Override
    public String toString() {
        return super.toString() + ";" + this.getDescription() + ":" + this.getDriver();
    }

    public int getMaxConnections() {
        return this.maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxConnectionWait() {
        return this.maxConnectionWait;
    }

    /**
     * Example: a configured wait of 20 seconds gives 20000 ms. Values above 2147483 overflow int.
     */
    public int getMaxConnectionWaitInMillis() {
        return this.maxConnectionWait * 1000;
    }

    public void setMaxConnectionWait(int maxConnectionWait) {
        this.maxConnectionWait = maxConnectionWait;
    }

    public int getMaxIdleConnections() {
        return this.maxIdleConnections;
    }

    public void setMaxIdleConnections(int maxIdleConnections) {
        this.maxIdleConnections = maxIdleConnections;
    }

    public int getMinConnections() {
        return this.minConnections;
    }

    public void setMinConnections(int minConnections) {
        this.minConnections = minConnections;
    }

    public int getMinIdleConnections() {
        return this.minIdleConnections;
    }

    public void setMinIdleConnections(int minIdleConnections) {
        this.minIdleConnections = minIdleConnections;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJNDIName() {
        return this.JNDIName;
    }

    public void setJNDIName(String name) {
        this.JNDIName = name;
    }

    public int getIdleTimeout() {
        return this.idleTimeout;
    }

    /**
     * Example: the fallback of 20 minutes gives 20 * 60 * 1000 = 1200000 ms. Values above 35791
     * minutes overflow int.
     */
    public int getIdleTimeoutInMillis() {
        return this.idleTimeout * 60 * 1000;
    }

    public void setIdleTimeout(int maxIdleTimeout) {
        this.idleTimeout = maxIdleTimeout;
    }

    public String getValidationQuery() {
        return this.validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public boolean isToLog() {
        return this.toLog;
    }

    public void setToLog(boolean toLog) {
        this.toLog = toLog;
    }

    public String getMaxTestRowsString() {
        return this.maxTestRowsString;
    }

    public void setMaxTestRowsString(String maxTestRowsString) {
        this.maxTestRowsString = maxTestRowsString;
    }

    /**
     * Case-sensitive, unlike the "dynamic" check on the authentication method.
     */
    public boolean isInternalConnector() {
        return "INTERNAL".equals(this.type);
    }

    public boolean isConnectorActive() {
        return this.connectorActive;
    }

    public void setConnectorActive(boolean connectorActive) {
        this.connectorActive = connectorActive;
    }

    public boolean isPoolActive() {
        return this.poolActive;
    }

    public void setPoolActive(boolean poolActive) {
        this.poolActive = poolActive;
    }
}
