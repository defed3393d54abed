package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.ConnectorServiceFactoryException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;

@RevisionInfo(revision = "$Revision: 63498 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SmtpConnectorData extends MessageConnectorData {

  private static final long serialVersionUID = 1394615500549906778L;

  private String hostname;
  private int port;
  private int timeout;
  private String username;
  private Password password;
  private String emailAttribute;
  private String defaultFromAddress;
  private boolean directSendDefault;
  private boolean sendPartly;
  private int maximumNumberOfFailures;
  private boolean logErrors = false;
  private boolean logTraffic = false;
  /**
   * Final, so it is set only in the constructor from the "connection" key and has no setter.
   */
  private final String smtpConnection;

  /**
   * Returns the default from address.
   * @return the default from address.
   */
  public String getDefaultFromAddress() {
    return this.defaultFromAddress;
  }

  /**
   * Sets the default from address.
   * @param defaultFromAddress the default from address.
   */
  public void setDefaultFromAddress(String defaultFromAddress) {
    this.defaultFromAddress = defaultFromAddress;
  }

  /**
   * Returns true if the messages are sent directly by default.
   * @return true if the messages are sent directly by default.
   */
  @Override
  public boolean hasDirectSendDefault() {
    return this.directSendDefault;
  }

  /**
   * Returns true, if the connection requires authentication.
   * @return true, if the connection requires authentication.
   */
  public boolean hasAuthentication() {
    // Authentication is assumed exactly when a non-empty username is configured. The password is
    // not consulted, so a password without a username means no authentication.
    String name = getUsername();
    return (name != null && name.length() > 0);
  }

  /**
   * Sets whether the messages are sent directly by default.
   * @param directSendDefault whether the messages are sent directly by default.
   */
  public void setDirectSendDefault(boolean directSendDefault) {
    this.directSendDefault = directSendDefault;
  }

  /**
   * Returns the email attribute.
   * @return the email attribute.
   */
  public String getEmailAttribute() {
    return this.emailAttribute;
  }

  /**
   * Sets the email attribute.
   * @param emailAttribute the email attribute.
   */
  public void setEmailAttribute(String emailAttribute) {
    this.emailAttribute = emailAttribute;
  }

  /**
   * Returns the host name.
   * @return the host name.
   */
  public String getHostname() {
    return this.hostname;
  }

  /**
   * Sets the host name.
   * @param hostname the host name.
   */
  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  /**
   * Returns the maximum number of failures.
   * @return the maximum number of failures.
   */
  @Override
  public int getMaximumNumberOfFailures() {
    return this.maximumNumberOfFailures;
  }

  /**
   * Sets the maximum number of failures.
   * @param maximumNumberOfFailures the maximum number of failures.
   */
  public void setMaximumNumberOfFailures(int maximumNumberOfFailures) {
    this.maximumNumberOfFailures = maximumNumberOfFailures;
  }

  /**
   * Returns the password.
   * @return the password.
   */
  public Password getPassword() {
    return this.password;
  }

  /**
   * Sets the password.
   * @param password the password.
   */
  public void setPassword(Password password) {
    this.password = password;
  }

  /**
   * Returns the port.
   * @return the port.
   */
  public int getPort() {
    return this.port;
  }

  /**
   * Sets the port.
   * @param port the port.
   */
  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Returns if send partly.
   * @return true, if only one recipient per every sent message.
   */
  public boolean sendPartly() {
    return this.sendPartly;
  }

  /**
   * Set whether only one recipient per every sent message.
   * @param sendPartly set whether only one recipient per every sent message.
   */
  public void setSendPartly(boolean sendPartly) {
    this.sendPartly = sendPartly;
  }

  /**
   * Returns the timeout.
   * @return the timeout.
   */
  public int getTimeout() {
    return this.timeout;
  }

  /**
   * Sets the timeout.
   * @param timeout the timeout.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Returns the username.
   * @return the username.
   */
  public String getUsername() {
    return this.username;
  }

  /**
   * Sets the username.
   * @param username the username.
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Implementation-specific:  returns the name of the smtp connection (if any).
   *
   * @return  SMTP connection name
   */
  public String getSmtpConnection() {
    return smtpConnection;
  }

  /**
   * Populates the <code>SmtpConnectorData</code> object with
   * the data from the passed attribute.
   * @param attr a populated attribute.
   */
  public SmtpConnectorData(Session session, String alias, Attribute attr) {
    // The super call must come first so the base connector data is populated before this class
    // reads its own keys.
    super(session, alias, attr);

    hostname = getAttributeString(attr, "smtp-host-name");
    // Defaults apply when a key is absent: port 25, timeout 0 and, below, a maximum of 3 failures.
    port = getAttributeInt(attr, "smtp-host-port", 25);
    timeout = getAttributeInt(attr, "smtp-timeout", 0);
    username = getAttributeString(attr, "username");
    smtpConnection = getAttributeString(attr, "connection");

    // The raw attribute value is wrapped in Password rather than being kept as a plain string like
    // the other settings.
    password = new Password(getAttribute(attr, "password"));

    // Boolean keys use the base class's reading without an explicit default, unlike the integer
    // keys.
    sendPartly = getAttributeBoolean(attr, "smtp-partial-send");
    emailAttribute = getAttributeString(attr,"smtpsys-email-attr");
    defaultFromAddress = getAttributeString(attr,"smtpsys-from-addr");
    directSendDefault = getAttributeBoolean(attr,"smtp-send-direct");
    maximumNumberOfFailures = getAttributeInt(attr,"smtp-max-failures",3);
    logErrors = getAttributeBoolean(attr,"smtp-log-errors");
    logTraffic = getAttributeBoolean(attr,"smtp-log-traffic");
  }

  public void checkAttributes(Session session) {
    // The host name is the only setting checked. An empty one is rejected with code -1004, naming
    // "hostname" as the faulty field.
    if (StringUtils.isEmptyString(hostname)) {
      throw new ConnectorServiceFactoryException(session, -1004, 2, "hostname");
    }
  }

  public String toString() {
    // For example, a base string "x" with host "mail" and port 25 gives "x;mail:25".
    String value = super.toString() + ";" + getHostname() + ":" + getPort();
    return value;
  }

  /**
   * Does the target system logs errors?
   *
   * @return {@code true} if yes, {@code false} otherwise
   */
  @Override
  public boolean logErrors() {
    return logErrors;
  }

  /**
   * Does the target system logs traffic?
   *
   * @return {@code true} if yes, {@code false} otherwise
   */
  @Override
  public boolean logTraffic() {
    return logTraffic;
  }

}
