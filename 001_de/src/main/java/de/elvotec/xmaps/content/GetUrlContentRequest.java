/*
 * Fetches the content behind a URL on a worker thread and leaves the outcome in atomic fields: the
 * content, its content type, a numeric content type code, or an exception, for another thread that
 * waits on a shared monitor. runMe sets up the requestor and timing, then opens the connection and
 * applies headers. It then sends a POST body or forwards the current request's multipart body, and
 * copies the response headers into a ContentParameterHandler. It settles the type code, reads the
 * body as bytes or as decoded text, and finally wakes every waiter on the monitor. Callers check
 * isFinished and getResultException before using the getters. createStandardContentResponse turns
 * a completed result into a StandardContent and relies on the handler that runMe created.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.Mime;
import de.elvotec.idea.util.RdeURL;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletInputStream;

@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GetUrlContentRequest extends Thread
{
	/**
	 * Traces each construction, logs IO failures at info level and logs content type code
	 * conflicts at debug level.
	 */
	private static final Logger initiated_urlrequestsLogger = LoggerFactory.getLogger(LoggerConstants.INITIATED_URLREQUESTS);

	public static final String SYSPROP_TIMEOUT = "reddot.xmaps.content.request.timeout";
	public static final String TIMEOUT_DEFAULT = "600";

	/**
	 * runMe calls notifyAll on this object at its end, so a waiting caller must synchronize on the
	 * same instance.
	 */
	private Object monitor = null;

	/**
	 * Set to true only when the fetch ran to the end without a MalformedURLException or
	 * IOException. A content type mismatch or a short binary read still ends with true, with
	 * resultException set.
	 */
	private final AtomicBoolean finished = new AtomicBoolean(false);
	/**
	 * Atomic holders let the thread that started this request read the results after being woken.
	 */
	private final AtomicReference<Exception> resultException = new AtomicReference<Exception>();
	private final AtomicReference<Object> resultContent = new AtomicReference<Object>();
	private final AtomicReference<String> resultContentType = new AtomicReference<String>();
	/**
	 * Code 9 means "not yet determined" until runMe settles it.
	 */
	private final AtomicInteger resultCISType = new AtomicInteger();

	/**
	 * For a POST to an http URL, runMe strips the query part and writes this shortened value back
	 * here.
	 */
	private String urlText = null;
	private String requestMethod = null;
	private String expectedContentType = null;
	private Map<String, String> header = null;
	private final XmlWebServerProcessingContext context;
	private String sessionID = null;

	/**
	 * These three flags are passed to URL.getContentAsString when reading text. forceEncodingType
	 * 1 or 2 also overrides the type code afterwards.
	 */
	private final int subtypeDeclarationFlag;
	private final int xmlUTF_8Flag;
	private final int forceEncodingType;

	private ContentParameterHandler contentParameterHandler;

	/**
	 * Limit passed to URL.pumpData when reading binary content.
	 */
	private final int maxSize;

	/**
	 * Prefix for every parameter set on the handler, e.g.
	 * "<attributeName>.rdeMetainfo.content-type".
	 */
	private final String attributeName;

	private final Locale attributeLocale;

	/**
	 * Captured in the constructing thread, so a run on a new thread can still reach that thread's
	 * weblet request for MULTIPART.
	 */
	private final ThreadInfo threadInfo;

	public GetUrlContentRequest(XmlWebServerProcessingContext context, Object monitor, String urlText, String requestMethod, String expectedContentType, int resultCISType, Map<String, String> header,
			String sessionID, int subtypeDeclarationFlag, int guessUTF_8Flag, int forceEncodingType, int maxSize, String attributeName, Locale attributeLocale)
	{
		super();

		this.context = context;
		this.monitor = monitor;
		this.urlText = urlText;
		this.requestMethod = requestMethod;
		this.expectedContentType = expectedContentType;
		this.resultCISType.set(resultCISType);
		// -1 (no type given) is treated as "unknown" (9)
		if (this.resultCISType.get() == -1)
			this.resultCISType.set(9);
		this.header = header;
		this.subtypeDeclarationFlag = subtypeDeclarationFlag;
		this.xmlUTF_8Flag = guessUTF_8Flag;
		this.forceEncodingType = forceEncodingType;
		this.sessionID = sessionID;
		this.maxSize = maxSize;
		this.attributeName = attributeName;
		this.attributeLocale = attributeLocale;
		this.threadInfo = ThreadCenter.getThreadInfo();
		initiated_urlrequestsLogger.trace("GetUrlContentRequest instantiated: requestMethod={} expectedContentType={} sessionID={} urlText={} maxSize={}", requestMethod, expectedContentType, sessionID,
				urlText, maxSize);
	}

	/**
	 * interface Runnable
	 */
	@Override
	public void run()
	{
		runMe(true);
	}

	/**
	 * With mustRegisterThread true (the run() path), the thread is registered and later
	 * unregistered here. With false, the caller's thread is already registered and only its
	 * requestor is replaced.
	 */
	public void runMe(boolean mustRegisterThread)
	{
		finished.set(false);

		Requestor requestor = null;
		if (context != null)
		{
			requestor = context.getBaseSession();
		}
		// Without a context or base session, a service requestor is built from sessionID.
		if (requestor == null)
		{
			requestor = new RequestorImpl(sessionID, "Thread", Requestor.RequestorType.SERVICE);
		}

		if (mustRegisterThread)
		{
			ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD, requestor);
		}
		else
		{
			ThreadCenter.getThreadInfo().setRequestor(requestor);
		}

		// Ended in the finally block, so the timing is closed on both success and failure.
		ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] { "GetUrlContentRequest.runMe" });

		try
		{
			String queryString = null;
			if ("POST".equals(requestMethod) && urlText.startsWith("http"))
			{
				int index = urlText.indexOf('?');
				if (index > -1)
				{
					queryString = urlText.substring(index + 1);
					urlText = urlText.substring(0, index);
				}
			}

			RdeURL url = new RdeURL(urlText);
			URLConnection connection = url.openConnection();
			// An interrupt before this point is turned into an IOException, which ends up as
			// resultException.
			if (Thread.currentThread().isInterrupted() || connection == null)
			{
				throw new IOException("connection cannot be established (cannot open connection)");
			}

			if (header != null)
			{
				for (Map.Entry<String, String> entry : header.entrySet())
				{
					// Header names and values pass through URIHelper validation before being set.
					connection.setRequestProperty(URIHelper.validateHeaderName(entry.getKey()), URIHelper.validateHeaderValue(entry.getValue()));
				}
			}

			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
				httpUrlConnection.setInstanceFollowRedirects(true);

				// MULTIPART forwards the incoming request body unchanged. Its content-type,
				// including any boundary, has to be set before getOutputStream, because
				// HttpURLConnection rejects request properties once connected.
				if ("MULTIPART".equals(requestMethod))
				{
					httpUrlConnection.setRequestMethod("POST");
					httpUrlConnection.setDoOutput(true);

					// The weblet request is taken from the context first, then from the ThreadInfo
					// captured at construction.
					DSWebletRequest request = context != null ? (DSWebletRequest) context.getWebletRequest() : null;
					if (request == null)
					{
						request = (DSWebletRequest) threadInfo.getWebletRequest();
					}
					// Without any weblet request the method is still POST, but no body is written.
					if (request != null)
					{
						String contentType = request.getHttpServletRequest().getHeader("content-type");
						if (contentType != null)
						{
							connection.setRequestProperty("content-type", URIHelper.validateHeaderValue(contentType));
						}

						OutputStream outputStream = DSIOMonitorUtils.getOutputStream(connection);
						try
						{
							// bufferStream, set through setBufferStream before the run, decides
							// how the incoming stream is obtained.
							ServletInputStream inputStream = request.getInputStream(bufferStream);
							try
							{
								URL.pumpData(inputStream, outputStream);
								outputStream.flush();
							}
							finally
							{
								inputStream.close();
							}
						}
						finally
						{
							outputStream.close();
						}
					}
				}
				else if ("POST".equals(requestMethod))
				{
					httpUrlConnection.setRequestMethod("POST");
					if (queryString == null)
						queryString = "";

					httpUrlConnection.setDoOutput(true);
					OutputStream outputStream = DSIOMonitorUtils.getOutputStream(connection);
					try
					{
						// getBytes() encodes with the platform default charset.
						outputStream.write(queryString.getBytes());
						outputStream.flush();
					}
					finally
					{
						outputStream.close();
					}
				}
				else
				{
					((HttpURLConnection) connection).setRequestMethod(requestMethod);
				}
			}

			// Getting the input sends the request. For an HTTP connection, an error status makes
			// HttpURLConnection throw an IOException, which the catch below handles.
			InputStream input = DSIOMonitorUtils.getInputStream(connection);
			try
			{
				if (Thread.currentThread().isInterrupted() || input == null)
				{
					throw new IOException("connection cannot be established (cannot get InputStream)");
				}

				ContentParameterHandlerFactory contentParameterHandlerFactory = DSHelperProvider.get(ContentParameterHandlerFactory.class);
				contentParameterHandler = contentParameterHandlerFactory.newInstance(false);
				// Without an explicit locale, the base session's locale is used. Without a
				// context or base session, the handler's locale is left as it is.
				if (attributeLocale == null)
				{
					if (context != null && context.getBaseSession() != null)
					{
						contentParameterHandler.setLocale(context.getBaseSession().getLocale());
					}
				}
				else
				{
					contentParameterHandler.setLocale(attributeLocale);
				}
				// Stores the URL as actually requested, without the query part stripped for POST.
				contentParameterHandler.setParameter(attributeName + ".content-info.url", urlText);
				if (connection.getHeaderFields() != null)
				{
					for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
					{
						String name = entry.getKey();
						List<String> values = entry.getValue();
						// HttpURLConnection reports the status line under a null key, so it is
						// stored as "status". Each header yields two parameters: its value array
						// under the lowercased name, and its original spelling under ".name".
						if (name == null)
						{
							name = "status";
						}
						contentParameterHandler.setParameter(attributeName + ".rdeMetainfo." + StringUtils.toLowerCase(name), values.toArray(new String[0]));
						contentParameterHandler.setParameter(attributeName + ".rdeMetainfo." + StringUtils.toLowerCase(name) + ".name", name);
					}
				}

				// An empty or missing server content type falls back to the expected type.
				resultContentType.set(connection.getContentType());
				if (resultContentType.get() == null || resultContentType.get().length() == 0)
				{
					resultContentType.set(expectedContentType);
				}

				// An expected "javascript" or "text/xsl" fixes the code to 4 or 1 right away.
				// Those requests therefore skip the content type rejection below.
				if (resultCISType.get() == 9)
				{
					if ("javascript".equals(expectedContentType))
					{
						resultCISType.set(4);
					}
					else if ("text/xsl".equals(expectedContentType))
					{
						resultCISType.set(1);
					}
				}

				// Rejection happens only while the code is still undetermined and an expected type
				// is given. Example: actual "text/html; charset=utf-8" with expected "text/xml" is
				// rejected, and nothing is read.
				if (resultCISType.get() == 9 && expectedContentType != null && expectedContentType.length() > 0
						&& rejectOnContentType(resultContentType.get(), expectedContentType))
				{
					resultException.set(new RuntimeException("Not the expected contenttype: actual='" + resultContentType + "', expected='" + expectedContentType + "' "));
				}
				else
				{
					if (resultCISType.get() == 9)
					{
						// With no server type and no expected type, the binary default 2 is used.
						resultCISType.set(resultContentType.get() == null ? 2 : mapMimeTypeToCISType(resultContentType.get(), expectedContentType));
					}

					// type 2: binary content, read as byte array
					if (resultCISType.get() == 2)
					{
						// getContentLength() is -1 when the length is unknown, which skips the
						// length check below.
						int contentLength = connection.getContentLength();
						resultContent.set(URL.pumpData(input, null /* OutputStream */, true, contentLength, maxSize));

						if (resultContent.get() == null)
						{
							resultException.set(new RuntimeException("No Blob content read"));
						}
						else if (contentLength > 0 && ((byte[]) resultContent.get()).length < contentLength)
						{
							// expected and got bytes unequal
							resultException.set(new RuntimeException("Expected and read bytes unequal."));
						}
					}
					else
					{
						// A charset in the expected type takes precedence over one in the server's
						// content type.
						String encoding = EncodingHelper.getEncodingFromContentType(expectedContentType);
						if (encoding == null)
						{
							encoding = EncodingHelper.getEncodingFromContentType(resultContentType.get());
						}
						resultContent.set(URL.getContentAsString(connection, encoding, null, false, subtypeDeclarationFlag, xmlUTF_8Flag, forceEncodingType, -1L /* maximum byte count */));
						// Applied after reading: forceEncodingType 1 sets code 7 and 2 sets code
						// 0; other values keep the code.
						switch (forceEncodingType)
						{
						case 1:
							resultCISType.set(7);
							break;
						case 2:
							resultCISType.set(0);
							break;
						default:
							break;
						}
					}
				}
			}
			finally
			{
				// The stream is closed even when a result exception was set without throwing.
				if (input != null)
				{
					input.close();
				}
			}
			finished.set(true);
		}
		catch (MalformedURLException e)
		{
			resultException.set(new RuntimeException("The URL isn't correct:" + e.getMessage()));
		}
		catch (IOException e)
		{
			initiated_urlrequestsLogger.info("doGetUrlContent: url={} failed:{}", e, urlText, e.getMessage());
			resultException.set(new RuntimeException("Error in io-operation occurs :" + e.getMessage()));
		}
		finally
		{
			ResponseTimer.endTransaction(rtt);

			if (mustRegisterThread)
			{
				ThreadCenter.getInstance().unregisterThread(this);
			}
		}

		// Reached after success and after a handled MalformedURLException or IOException. All
		// results are stored by then, so a woken waiter sees them.
		synchronized (monitor)
		{
			monitor.notifyAll();
		}
	}

	/**
	 * Returns true only when both types are non-empty before and after normalisation (lowercasing,
	 * removing the charset parameter, removing whitespace and delimiters) and the actual type does
	 * not contain the expected one. Containment rather than equality lets an actual type with
	 * extra parameters pass. Any empty input gives false, i.e. accept.
	 */
	public static boolean rejectOnContentType(String resultContentType, String expectedContentType)
	{
		boolean result = false;

		if (!StringUtils.isEmptyString(resultContentType) && !StringUtils.isEmptyString(expectedContentType))
		{
			String normalizedResultContentType = StringTool.removeWhitespacesAndDelimiters(removeCharsetParam(StringUtils.toLowerCase(resultContentType)));
			String normalizedExpectedContentType = StringTool.removeWhitespacesAndDelimiters(removeCharsetParam(StringUtils.toLowerCase(expectedContentType)));

			if (!StringUtils.isEmptyString(normalizedResultContentType) && !StringUtils.isEmptyString(normalizedExpectedContentType))
			{
				if (!normalizedResultContentType.contains(normalizedExpectedContentType))
				{
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Cuts "charset" and its value, which is the first token after it longer than one character.
	 * Example: "text/xml; charset=utf-8" finds "utf-8" ending at the text's end, so the result is
	 * "text/xml; ". Null or text without "charset" is returned unchanged.
	 */
	private static String removeCharsetParam(String text)
	{
		String result = null;

		if (text != null)
		{
			int begin = text.indexOf("charset");
			if (begin != -1)
			{
				int end = -1;

				StringTokenizer st = new StringTokenizer(text.substring(begin + 7), "=; ");
				while (st.hasMoreTokens())
				{
					String s = st.nextToken().trim();
					// One-character tokens are skipped when searching for the charset value.
					if (s.length() > 1)
					{
						end = text.indexOf(s, begin + 7) + s.length();
						break;
					}
				}

				// A value reaching the end of the text, or no value found, keeps only the part
				// before "charset".
				if (end != -1 && end < text.length())
				{
					result = text.substring(0, begin) + text.substring(end);
				}
				else
				{
					result = text.substring(0, begin);
				}
			}
		}

		return result == null ? text : result;
	}

	/**
	 * Checks the rules in order, starting from the binary default 2. An XML or "/rss" type maps to
	 * 0, exact "text/xsl" to 1 (checked before the "text" prefix would give 7), exact "javascript"
	 * to 4, other "text..." types to 7, and otherwise to Mime's code unless that is 9. contentType
	 * must be non-null.
	 */
	private short mapMimeTypeToCISType(String contentType, String expectedContentType)
	{
		short result = 2;
		boolean detected = false;

		if (contentType.startsWith("text/xml") || contentType.startsWith("application/xml") || contentType.contains("/rss"))
		{
			result = 0;
			detected = true;
		}
		else if ("text/xsl".equals(contentType))
		{
			result = 1;
			detected = true;
		}
		else if ("javascript".equals(contentType))
		{
			result = 4;
			detected = true;
		}
		else if (contentType.startsWith("text"))
		{
			result = 7;
			detected = true;
		}
		else
		{
			short cisType = Mime.getInstance().getCisTypeFromMimeType(contentType);
			if (cisType != 9)
			{
				result = cisType;
				detected = true;
			}
		}
		// The expected type is mapped by a recursive call with null, so recursion is one level
		// deep. On a conflict, a detected actual type wins, and an undetected one yields to the
		// expected type's code. Example: if Mime gives 9 for the actual type and the expected type
		// is "text/plain", the result is 7.
		if (expectedContentType != null && expectedContentType.length() > 0)
		{
			short expectedCISType = mapMimeTypeToCISType(expectedContentType, null);
			if (result != expectedCISType)
			{
				short useCISType = result;
				if (!detected)
				{
					useCISType = expectedCISType;
				}

				initiated_urlrequestsLogger.debug("mapMimeTypeToCISType conflict: mime='{}' type={} expected='{}' type={} use type={}", contentType,
						detected ? ContentUtilities.getContentTypeName(result) : "(not detected)", expectedContentType, ContentUtilities.getContentTypeName(expectedCISType),
						ContentUtilities.getContentTypeName(useCISType));
				result = useCISType;
			}
		}

		initiated_urlrequestsLogger.trace("mapMimeTypeToCISType  mime='{}' expected='{}' use type={}", contentType, expectedContentType, ContentUtilities.getContentTypeName(result));
		return result;
	}

	public boolean isFinished()
	{
		return finished.get();
	}

	public String getResultContentType()
	{
		return resultContentType.get();
	}

	public short getResultCISType()
	{
		return (short) resultCISType.get();
	}

	public Object getResultContent()
	{
		return resultContent.get();
	}

	public Exception getResultException()
	{
		return resultException.get();
	}

	/**
	 * Needs runMe to have created contentParameterHandler, since both the BLOB path and the final
	 * attribute transfer use it. Type 2 wraps the byte array in a BLOB; other types build text
	 * content with the session locale.
	 */
	public IoletResponse createStandardContentResponse(Session session, String projectId, String attributeName)
	{
		ContentData cntData;
		if (getResultCISType() == 2)
		{
			byte[] byteArray = (byte[]) getResultContent();

			BLOB blob = BAO.BLOB().newBLOB("byte[]", getResultContentType());
			if (byteArray != null)
			{
				BAO.BLOB().setData(blob, byteArray);
			}

			cntData = BAO.BlobContentData().newBlobContentData(blob);
			String localeProjectId = XmlDynamentHelper.getDefaultProjectID(context, projectId);
			Project project = ProjectPropertyUtils.getProject(localeProjectId);
			BAO.ContentData().setLocale(cntData, attributeLocale);
			// The MIME type comes from the response's content-type header parameter stored during
			// runMe, not from getResultContentType.
			BAO.ContentData().setMimeType(cntData, contentParameterHandler.getParameter(attributeName + ".rdeMetainfo.content-type"));
			// The locale parameter uses the project's default locale, while the content data uses
			// attributeLocale.
			contentParameterHandler.setParameter(attributeName + ".content-info.locale", LocaleUtils.toString(project.getDefaultLocale()));
			contentParameterHandler.setParameter(attributeName + ".content-info.type", "BLOB");
			contentParameterHandler.setParameter(attributeName + ".content-info.mime", BAO.ContentData().getMimeType(cntData));
			contentParameterHandler.setParameter(attributeName + ".content-info.content-length", Integer.toString(BAO.BLOB().getSize(blob)));
		}
		else
		{
			cntData = ContentUtilities.buildContentData((String) getResultContent(), getResultCISType(), session.getLocale());
		}

		IoletResponse result;

		// When no content data could be built, the result is a Message response instead of
		// content.
		if (cntData != null)
		{
			StandardContent content = BAO.StandardContent().newStandardContent(getResultCISType(), "UrlRequestContent", "", projectId);
			BAO.StandardContent().add(content, cntData);
			// Moves the header and content-info parameters gathered on the handler onto the new
			// content.
			BAO.StandardContent().transferFAttrOwner(contentParameterHandler.getContent(), content, false);
			content.setProcessedContentData(cntData);
			result = new IoletResponseImpl(content);
			result.setParameter("type", getResultContentType());
		}
		else
		{
			result = new IoletResponseImpl(new Message("cntData==null"));
		}

		return result;
	}

	/**
	 * Only read on the MULTIPART path of runMe, so it must be set before the run starts.
	 */
	private boolean bufferStream = false;

	public void setBufferStream(boolean bufferStream)
	{
		this.bufferStream = bufferStream;
	}
}
