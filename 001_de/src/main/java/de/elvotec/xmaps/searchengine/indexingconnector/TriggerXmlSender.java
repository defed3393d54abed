package de.elvotec.xmaps.searchengine.indexingconnector;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

/**
 * Sends the xml file to the target's trigger servlet. As a Runnable it can be executed in its own thread.
 * <p>
 * throw http error code by send: <br>
 * send has explicitly checked for error codes. They can happen because the responsibility of a trigger and/or a servlet can
 * not always be assured.
 * 
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TriggerXmlSender implements Runnable {

	/** Log type for which the messages should be written */
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

	private final String charSet;
	private final String httpUrl;
	private final int transferLogLevel;
	private final IndexingReportWriter transferLogWriter;
	private final Document xmlDocument;

	/**
	 * Constructs an instance with the document that should be sent and the receiving URL
	 * 
	 * @param httpUrl
	 *            httpUrl to the servlet which does something with the data
	 * @param charSet
	 *            charSet for encoding
	 * @param transferLogLevel
	 *            transfer log level
	 * @param transferLogWriter
	 *            transfer log writer
	 * @param xmlDocument
	 *            xmlDocument document to be sent
	 */
	public TriggerXmlSender(String httpUrl, Document xmlDocument, IndexingReportWriter transferLogWriter, String charSet,
			int transferLogLevel) {
		this.charSet = charSet;
		this.httpUrl = httpUrl;
		this.transferLogLevel = transferLogLevel;
		this.transferLogWriter = transferLogWriter;
		this.xmlDocument = xmlDocument;

	}

	/**
	 * Do not modify this method, except you know what you are doing. (it is executed in another thread)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// ten seconds to make delayed ordering of changes possible
		try {
			// The send starts only after ten seconds, so other changes can be ordered before it;
			// an interrupt just shortens the wait and the send still runs.
			Thread.sleep(10000);
		} catch (InterruptedException ex) {
			logger.trace("TriggerXmlSender.run", ex);
		}

		// send the data
		send();
	}

	/**
	 * This method makes the real work. It sends a xml file via HTTP to the trigger.
	 */
	public void send() {
		HttpURLConnection connection = null;
		boolean connected = false;
		// Only the masked URL is logged, so credentials in query parameters do not reach the logs.
		final String logHttpUrl = removePasswords(httpUrl);
		try {
			URL url = new URL(httpUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charSet);
			connection.setDoOutput(true);
			connection.connect();
			connected = true;
			if (transferLogLevel > 1) {
				transferLogWriter.writeEntry("Connecting to " + logHttpUrl);
			}
			PrintWriter writer = null;
			OutputStream outputStream = null;
			try {
				// The stream is taken through DSIOMonitorUtils instead of directly from the
				// connection.
				outputStream = DSIOMonitorUtils.getOutputStream(connection);
				writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream, charSet)));
				final StringBuilder content = new StringBuilder("content=");
				String value = DOMHelper.toString(xmlDocument, charSet);
				// The body is form-encoded as a single "content" parameter, matching the
				// Content-Type header set above.
				value = URLEncoder.encode(value, charSet);
				content.append(value);
				writer.print(content.toString());
				writer.print("\r\n\r\n");
				writer.flush();
			} finally {
				IOUtils.closeQuietly(writer);
				IOUtils.closeQuietly(outputStream);
			}

			if (transferLogLevel > 1) {
				transferLogWriter.writeEntry("Connected to " + logHttpUrl);
			}
			if (transferLogLevel > 1) {
				transferLogWriter.writeEntry("Sending index data to " + logHttpUrl);
			}

			// the following request (.getResponseCode) communicates with the server
			final int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// Any status other than 200, including other 2xx codes, is treated as a failure.
				throw new IOException(connection.getResponseMessage());
			}
			if (transferLogLevel > 1) {
				transferLogWriter.writeEntry("Response code=" + responseCode);
			}
			connection.disconnect();
			connected = false;
			if (transferLogLevel > 1) {
				transferLogWriter.writeEntry("HTTP connection closed.");
			}
		} catch (Exception e) {
			logger.info("TriggerXmlSender.send: url={}, charset={}", e, logHttpUrl, charSet);
			if (transferLogLevel > 0) {
				transferLogWriter.writeEntry("Error during transfering index data by HTTP, " + e.getMessage());
			}
		} finally {
			if (connected) {
				connection.disconnect();
			}
			// The log writer is closed after every send, success or failure, so an instance must
			// not be reused with the same writer. transferLogLevel above 0 still calls writeEntry
			// without a null check.
			if (transferLogWriter != null) {
				transferLogWriter.close();
			}
		}
	}

	/**
	 * Returns the URL for logging, with the values of password, user and login parameters masked.
	 */
	private String removePasswords(String httpUrl) {
		StringBuilder builder = new StringBuilder();
		String url = StringUtils.substringBefore(httpUrl, "?");
		if (url != null) {
			builder.append(url);
		}
		char separator = '?';

		String params = StringUtils.substringAfter(httpUrl, "?");
		if (params != null) {
			// Both raw "&" and HTML-escaped "&amp;" separate parameters.
			String[] parts = params.split("&|&amp;");
			if (parts != null) {
				for (String part : parts) {
					String[] keyValue = part.split("=");
					// Parameters that are not exactly key=value, such as a flag without "=" or a
					// value containing "=", are dropped from the logged URL.
					if ((keyValue != null) && (keyValue.length == 2)) {
						String key = keyValue[0];
						String value = keyValue[1];
						// The check is case-sensitive, so "Password" is not masked.
						if (key.contains("pass") || key.contains("user") || key.contains("login")) {
							value = "**encrypted**";
						}
						builder.append(separator).append(key).append('=').append(value);
						separator = '&';
					}
				}
			}
		}
		return builder.toString();
	}
}
