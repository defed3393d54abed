package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * An encapsulated URL class handling RDE specific kind of URLs.
 * Using this class instead of {@link java.net.URL} mainly because
 * next to the core Java implementation of URLConnection further
 * implementations are available/supported
 * for URLs with protocol=http/https.
 */
@RevisionInfo(revision = "$Revision: 68566 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RdeURL {

    private static final Logger exceptionLogger = LoggerFactory.getLogger(LoggerConstants.EXCEPTION);

    /** Supported connection: Java native implementation {@link URLConnection} */
    public static final int TYPE_JAVA_NET_URLCONNECTION = 0;

    /** Supported connection: HttpClient using 3rd party library for http(s) */
    public static final int TYPE_HTTPCLIENT_URLCONNECTION = 1;

    /** The URL to deqapsulate/ */
    private URL internURL;

    /** The protocol value to be buffered */
    private final String protocol;

    // -----------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param urlText string representation
     * @throws MalformedURLException
     * @see {@link URL#URL(String)}
     */
    public RdeURL(String urlText) throws MalformedURLException {
        super();
        try {
            // The SecurityException is logged as fatal and rethrown unchanged. A
            // MalformedURLException passes through without being logged.
            this.internURL = new URL(urlText);
        } catch (SecurityException se) {
            exceptionLogger.fatal("Security Exception", se, new Object[0]);
            throw se;
        }

        this.protocol = this.internURL.getProtocol();
    }

    // Public methods
    // -----------------------------------------------------------------------

    /**
     * Gives common format as string:
     * <code>
     * protocol ":" "//" host [ ":" port ]
     * </code>
     *
     * @return composite
     */
    public String getProtocolServerPort() {
        String result = this.protocol + "://" + this.internURL.getHost() + (this.internURL.getPort() == -1 ? "" : ":" + this.internURL.getPort());
        return result;
    }

    /**
     * @return if underneath is an http connection
     */
    public boolean isHttpConnection() {
        // This is a prefix test, so both http and https count.
        return this.protocol.startsWith("http");
    }

    /**
     * Gives directory path.
     *
     * @return directory path with trailing slash
     */
    public String getPath() {
        // Drops the last path segment and adds a slash, so "/a/b.html" gives "/a/" and an empty
        // path gives "/".
        String result = this.internURL.getPath();
        int index = result.lastIndexOf('/');
        if (index > -1) {
            result = result.substring(0, index);
        }
        return result + "/";
    }

    /**
     * Gives filename information. Optional query parameter is included.
     *
     * @return empty string, non-trimmed file or non-trimmed file?query
     */
    public String getFileName() {
        String result = this.internURL.getFile();
        return result;
    }

    /**
     * @return simple original URL
     */
    public URL getURL() {
        return this.internURL;
    }

    // Connection interfaces
    // -----------------------------------------------------------------------

    /**
     * Opens a connection using JAVA default implementation.
     *
     * @return connection
     * @throws IOException
     */
    public URLConnection openConnection() throws IOException {
        return openConnection(TYPE_JAVA_NET_URLCONNECTION);
    }

    /**
     * Enhanced method to obtain a connection using specificied implementation.
     *
     * @param type connection type
     * @return connection
     * @throws IOException Exception thrown by implementation
     * @see {@link #openConnection()} for default implementation
     * @see {@link URL#openConnection()}
     */
    public URLConnection openConnection(int type) throws IOException {
        // For http(s) with an unknown type, this returns null. Non-http URLs always use the JDK
        // connection whatever the type.
        URLConnection result = null;

        if (isHttpConnection()) {
            switch (type) {
                case TYPE_JAVA_NET_URLCONNECTION: {
                    result = this.internURL.openConnection();
                    break;
                }
                case TYPE_HTTPCLIENT_URLCONNECTION: {
                    result = new HttpClientURLConnection(this.internURL);
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            result = this.internURL.openConnection();
        }

        return result;
    }

    @Override
    public String toString() {
        return "RdeURL{" +
                "internURL=" + internURL +
                ", protocol=" + protocol +
                '}';
    }
}
