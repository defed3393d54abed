/*
 * String keys for FTP transfer parameters and for ftp-alias attributes, plus default values for
 * host, login and source and destination paths.
 */
package de.elvotec.idea.ftp;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Values used for handling FTP.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FtpConstants {

    // parameter stuff
    public static final String VALUE_HOSTNAME = "hostname";
    /**
     * VALUE_ keys name input parameters, while ATTR_ keys name attributes of an ftp-alias entry;
     * hostname and port use the same strings in both sets.
     */
    public static final String VALUE_PORT = "port";
    public static final String VALUE_FTP_USER = "ftpUser";
    public static final String VALUE_FTP_PASSWD = "ftpPassword";
    public static final String VALUE_SOURCE = "source";
    public static final String VALUE_DIST = "dist";
    public static final String VALUE_FTP_ALIAS = "ftp-alias";
    public static final String VALUE_REPORT = "report";

    // ftp-alias stuff
    public static final String ATTR_HOSTNAME = "hostname";
    public static final String ATTR_PORT = "port";
    public static final String ATTR_USER = "user";
    public static final String ATTR_PASSWD = "password";

    // default stuff
    public static final String DEFAULT_HOSTNAME = "localhost";
    /**
     * Anonymous login uses the same string for user and password.
     */
    public static final String DEFAULT_FTP_USER = "anonymous";
    public static final String DEFAULT_FTP_PASSWD = "anonymous";
    public static final String DEFAULT_SOURCE = ".";
    public static final String DEFAULT_DIST = ".";


}
