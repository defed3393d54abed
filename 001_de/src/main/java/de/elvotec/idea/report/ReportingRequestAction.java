/*
 * Sends report data to a servlet over HTTP. An instance holds a URL, an optional query, an action
 * number and one named content value. execute builds a form-urlencoded body with appendBody and
 * POSTs it with the static send(String, String), while the List overload PUTs plain text lines.
 * Both send methods open a new HttpURLConnection per call and append two CRLF pairs after the
 * body. They log a non-200 response at debug level and always disconnect. An IOException is logged
 * at info level and not rethrown, so callers get no failure signal.
 */
package de.elvotec.idea.report;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

@RevisionInfo(revision = "$Revision: 66648 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class ReportingRequestAction {

    private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

    private final String servletUrl;
    private final String query;
    private final int action;
    private final String content;
    private final String contentParamName;

    /**
     * content must be non-null because URLEncoder.encode rejects null. query may be null and is
     * appended unencoded, so it must already be in encoded form.
     */
    public ReportingRequestAction(String servletUrl, String query, int action, String contentParamName, String content) {
        this.servletUrl = servletUrl;
        this.action = action;
        this.content = content;
        this.query = query;
        this.contentParamName = contentParamName;
    }

    public String getServletUrl() {
        return servletUrl;
    }

    /**
     * Only content is URL-encoded. For query "a=1", action 3, name "data" and content "x y", the
     * body is "a=1&rdeAction=3&data=x+y".
     */
    public void appendBody(StringBuilder data) throws UnsupportedEncodingException {
        if (query != null) {
            data.append(query);
            data.append("&");
        }
        data.append("rdeAction");
        data.append("=");
        data.append(action);
        data.append("&");
        data.append(contentParamName);
        data.append("=");
        String body = URLEncoder.encode(content, "UTF-8");
        data.append(body);
    }

    public void execute() {
        try {
            StringBuilder data = new StringBuilder();
            appendBody(data);
            // send handles its own IOExceptions, so this catch only sees the
            // UnsupportedEncodingException from appendBody.
            send(servletUrl, data.toString());
        } catch (IOException ioException) {
            trackLogger.info("failed: sending request data to ReportDataServlet url={}", servletUrl);
            trackLogger.info("url={}", ioException, servletUrl);
        }
    }

    public static void send(String servletUrl, String body) {
        try {
            // Logs the complete body at trace level.
            trackLogger.trace("send: url={} body={}", servletUrl, body);
            URL url = new URL(servletUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setDoOutput(true);
                connection.connect();
                // Closing the writer chain flushes the body before getResponseCode reads the
                // reply.
                try (OutputStream outputStream = DSIOMonitorUtils.getOutputStream(connection);
                     OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                     BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
                     PrintWriter out = new PrintWriter(bufferedWriter))
                {
                    out.print(body);
                    // These two CRLF pairs are written after the form data and become part of the
                    // request entity.
                    out.print("\r\n\r\n");
                    out.flush();
                }
                int responseCode = connection.getResponseCode();
                // A non-200 code is only logged at debug level, and the method returns normally.
                if ((responseCode != HttpURLConnection.HTTP_OK) && trackLogger.isDebugEnabled()) {
                    trackLogger.debug("Unexpected response code from ReportDataServlet code={}, url={}", responseCode, servletUrl);
                }
                trackLogger.trace("report data have been sent to ReportDataServlet " +
                        "ServletURL={}, response-code={}, requested-URL=, url={}", url, responseCode, servletUrl);
            } finally {
                // Runs whether or not writing or reading the response failed, so each call
                // releases its connection.
                connection.disconnect();
            }
        } catch (IOException ioException) {
            trackLogger.info("failed: sending request data to ReportDataServlet url={}", servletUrl);
            trackLogger.info("url={}", ioException, servletUrl);
        }
    }

    /**
     * Each line is written with println, which uses the platform line separator, followed by the
     * two CRLF pairs. An empty list sends only those pairs.
     */
    public static void send(String serverUrl, List<String> contents) {
        try {
            URL url = new URL(serverUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try {
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                connection.setDoOutput(true);
                connection.connect();
                try (OutputStream outputStream = DSIOMonitorUtils.getOutputStream(connection);
                     OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                     BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
                     PrintWriter out = new PrintWriter(bufferedWriter))
                {
                    for (String line : contents) {
                        out.println(line);
                    }
                    out.print("\r\n\r\n");
                    out.flush();
                }
                int responseCode = connection.getResponseCode();
                if ((responseCode != HttpURLConnection.HTTP_OK) && trackLogger.isDebugEnabled()) {
                    trackLogger.debug("Unexpected response code from ReportDataServlet code={}, url={}", responseCode, serverUrl);
                }
                trackLogger.trace("report data have been sent to ReportDataServlet " +
                        "ServletURL={}, response-code={}, requested-URL=, url={}", url, responseCode, serverUrl);
            } finally {
                connection.disconnect();
            }
        } catch (IOException ioException) {
            trackLogger.info("failed: sending request data to ReportDataServlet url={}", serverUrl);
            trackLogger.info("url={}", ioException, serverUrl);
        }
    }

}
