/*
 * Thin wrapper that forwards each call to one Apache Commons Net FTPClient per instance, so
 * callers pass Password objects and never touch the library type. The client keeps connection
 * state between calls, so they must follow the library's order: connect, check getReplyCode,
 * login, set file type and mode, open storeFileStream, write and close that stream, then
 * completePendingCommand, logout and disconnect.
 */
package de.elvotec.idea.ftp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.connector.Password;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FtpClient2 {
    /**
     * Standard FTP reply codes for comparing against getReplyCode, for example 220 after connect
     * and 230 after a successful login.
     */
    public static final int SERVICE_READY = 220;
    public static final int USER_LOGGED_IN = 230;
    public static final int COMMAND_OK = 200;
    public static final int FILE_ACTION_PENDING = 350;
    public static final int FILE_STATUS_OK = 150;
    public static final int CLOSING_DATA_CONNECTION = 226;
    public static final int SERVICE_CLOSING_CONTROL_CONNECTION = 221;
    /**
     * Library constants exposed here, so callers can pass them to setFileType or pick a mode
     * without importing the library.
     */
    public static final int FILE_TYPE_ASCII = org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE;
    public static final int FILE_TYPE_LOCAL = org.apache.commons.net.ftp.FTP.LOCAL_FILE_TYPE;
    public static final int FILE_FORMAT_NON_PRINTING_TEXT = org.apache.commons.net.ftp.FTP.NON_PRINT_TEXT_FORMAT;
    public static final int PASSIVE_LOCAL_DATA_CONNECTION_MODE = org.apache.commons.net.ftp.FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE;
    public static final int ACTIVE_LOCAL_DATA_CONNECTION_MODE = org.apache.commons.net.ftp.FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE;
    private FTPClient ftpClient = new FTPClient();

    public void connect(String hostName) throws IOException {
        ftpClient.connect(hostName);
    }

    public void disconnect() throws IOException {
        ftpClient.disconnect();
    }

    public void enterLocalPassiveMode() {
        ftpClient.enterLocalPassiveMode();
    }

    public int getReplyCode() {
        return ftpClient.getReplyCode();
    }

    /**
     * The Password is decrypted only here, just before sending; a null Password is passed on as a
     * null password string.
     */
    public boolean login(String login, Password password, String account) throws IOException {
        String pwd = null;
        if (password != null) {
            pwd = password.getDecryptedPassword();
        }
        return ftpClient.login(login, pwd, account);
    }

    public boolean logout() throws IOException {
        return ftpClient.logout();
    }

    public int rest(String marker) throws IOException {
        return ftpClient.rest(marker);
    }

    public void setDefaultPort(int port) {
        ftpClient.setDefaultPort(port);
    }

    /**
     * Applies to sockets opened later, so it must be set before connect, unlike setSoTimeout,
     * which acts on the open connection.
     */
    public void setDefaultTimeout(int timeout) {
        ftpClient.setDefaultTimeout(timeout);
    }

    public boolean setFileType(int fileType, int formatOrByteSize) throws IOException {
        return ftpClient.setFileType(fileType, formatOrByteSize);
    }

    public void setSoTimeout(int timeout) throws SocketException {
        ftpClient.setSoTimeout(timeout);
    }

    public OutputStream storeFileStream(String remote) throws IOException {
        return ftpClient.storeFileStream(remote);
    }

    /**
     * Must follow closing the stream from storeFileStream; it reads the final reply (for example
     * 226) and returns whether the transfer succeeded.
     */
    public boolean completePendingCommand() throws IOException {
        return ftpClient.completePendingCommand();
    }

    public void enterLocalActiveMode() {
        ftpClient.enterLocalActiveMode();
    }

    public String getReplyString() {
        return ftpClient.getReplyString();
    }
}
