package de.elvotec.xmaps.searchengine.indexingconnector;

import de.elvotec.idea.apiutil.common.connector.Password;

/**
 * The FTP server an indexing connector transfers its files to: host, port, timeout and the
 * sign-in. Port and timeout are read from the configuration as text.
 */
public class FtpConnectionInfo {

    /** The FTP port used when none or no number is configured. */
    private static final int DEFAULT_PORT = 21;

    private String hostName;
    /**
     * Stays 21 until setPort is called. setPort(null) also keeps 21.
     */
    private int port = DEFAULT_PORT;
    private int timeout;
    private String login;
    private Password password;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    /** @param port the port as configured; not a number keeps the FTP default 21 */
    public void setPort(String port) {
        this.port = toInt(port, DEFAULT_PORT);
    }

    /** @return the timeout in milliseconds, 0 for none */
    public int getTimeout() {
        return timeout;
    }

    /** @param timeout the timeout in milliseconds as configured; not a number means none */
    public void setTimeout(String timeout) {
        // E.g. "3000" gives 3000, while "3s" or null gives 0, meaning no timeout.
        this.timeout = toInt(timeout, 0);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /** @return the password (decrypted on use), or null if none is configured */
    public Password getPassword() {
        return password;
    }

    public void setPassword(Password password) {
        this.password = password;
    }

    private static int toInt(String text, int defaultValue) {
        try {
            // The text is trimmed before parsing, so " 2121 " yields 2121. Null, empty,
            // non-numeric or out-of-int-range text yields the default. Negative numbers pass
            // unchanged.
            return text == null ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
