package de.elvotec.idea.bb.div;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.attr.BasicCookieHandler;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.RdeURL;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.app.PortalApplicationUtils;
import de.elvotec.portal.proxy.IPortalApplicationCookie;
import de.elvotec.portal.proxy.PortalApplicationCookie;
import de.elvotec.util.Requestor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.util.TimeoutController;
import org.apache.commons.io.IOUtils;

/**
 * Handles access to remote content as URL.
 */
@RevisionInfo(revision = "$Revision: 68911 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class URL {

  private URL() {
    // hide constructor
  }

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.INITIATED_URLREQUESTS);

  public static final String MESSAGE_INTERRUPTED = "*** interrupt while reading connection data";

  /**
   * Size of a single read portion in bytes.
   */
  public static final int DEFAULT_READ_PORTION_BYTE_SIZE = 16 * 1024;

  /**
   * Creates a URL connection.
   *
   * @see java.net.URL
   *
   * @param urlString
   *          url
   * @param sizeLimit
   *          maximum content size, exception if larger
   * @return content
   * @throws IOException
   */
  public static String getURL(String urlString, long sizeLimit) throws IOException {
    // Uses no cookies, throws on IO errors and passes 2, 0, 0 as the EncodingHelper flags, the
    // same defaults as getContentAsString.
    return getURL(urlString, null, false, 2, 0, 0, sizeLimit);
  }

  /**
   *
   * Creates a URL connection.
   *
   * @see java.net.URL
   * @param urlString
   *          url
   * @param cookieInfo
   *          cookies to send; cleared and refilled with the cookies of the response
   *
   * @param ignoreIOException
   *          In case of IOException stop reading and return a possibly incomplete String.
   *
   * @param subTypeDeclarationFalg
   *          // see EncodingHelper subtypeDeclaration
   * @param guessUTF_8Flag
   *          // see EncodingHelper guessUTF_8
   * @param forceEncodingType
   *          // see EncodingHelper forceEncodingType
   * @param sizeLimit
   *          maximum content size, exception if larger
   *
   * @return the url content
   *
   * @throws IOException
   *           if an IO exception occurs
   */
  private static String getURL(String urlString, Map<String, String> cookieInfo, boolean ignoreIOException,
      int subTypeDeclarationFalg, int guessUTF_8Flag, int forceEncodingType, long sizeLimit)
          throws IOException {
    logger.debug("URL connect url={}", urlString);

    RdeURL url = new RdeURL(urlString);

    URLConnection urlConnection = url.openConnection();
    if (cookieInfo != null && !cookieInfo.isEmpty()) {
      Map<String, IPortalApplicationCookie> cookies = new HashMap<String, IPortalApplicationCookie>();
      for (Map.Entry<String, String> entry : cookieInfo.entrySet()) {
        String key = entry.getKey();
        PortalApplicationCookie cookie = new PortalApplicationCookie(key, entry.getValue(), null);
        cookies.put(key, cookie);
      }
      PortalApplicationUtils.setCookies(urlConnection, cookies, false, null);
    }
    urlConnection.setDoInput(true);

    // the map is refilled with the cookies of the response
    if (cookieInfo != null) {
      // Cleared after the request cookies were copied to the connection, so the caller's map ends
      // holding only response cookies.
      cookieInfo.clear();
    }

    return getContentAsString(urlConnection, null, cookieInfo, ignoreIOException,
        subTypeDeclarationFalg, guessUTF_8Flag, forceEncodingType, sizeLimit);
  }

  public static String getContentAsString(URLConnection urlConnection, long sizeLimit) throws IOException {
    return getContentAsString(urlConnection, null, sizeLimit);
  }

  public static String getContentAsString(URLConnection urlConnection, String encoding, long sizeLimit)
      throws IOException {
    return getContentAsString(urlConnection, encoding, null, false, 2, 0, 0, sizeLimit);
  }

  public static ByteBuffer getContentAsByteBuffer(URLConnection urlConnection, boolean ignoreIOException,
      long sizeLimit) throws IOException {
    return getContentAsByteBuffer(urlConnection, ignoreIOException, false, sizeLimit);
  }

  private static ByteBuffer getContentAsByteBuffer(URLConnection urlConnection, boolean ignoreIOException,
      boolean checkInterrupted, long sizeLimit) throws IOException {
    ByteBuffer result = EncodingHelper.EMPTY_BYTEBUFFER;

    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(URL.class.getSimpleName() + ".getContentAsByteBuffer");
    long startTime = System.currentTimeMillis();
    int resultCount = 0;
    int readPortions = 0;
    InputStream inputStream = null;
    byte[] resultbuf = null;
    try {
      int declaredContentByteLength = urlConnection.getContentLength();

      // A declared length of 0 yields the empty buffer without opening the stream; -1 (unknown
      // length) still reads, starting from a 32 KB buffer.
      if (declaredContentByteLength != 0) {
        // A sizeLimit of 0 also skips reading and returns the empty buffer; a negative limit means
        // no limit.
        if (sizeLimit != 0) {
          inputStream = DSIOMonitorUtils.getInputStream(urlConnection);

          if (logger.isDebugEnabled()) {
            String text = "getContentAsByteBuffer " + " declaredContentByteLength=" + declaredContentByteLength
                + " url=" + urlConnection.getURL() + " inputStream class=" + inputStream.getClass().getName();
            logger.debug("URL connect {}", text);
          }

          int readSize = DEFAULT_READ_PORTION_BYTE_SIZE;
          int bufInitSize = 2 * readSize;
          // With a known length the buffer fits the content plus one portion, so the loop normally
          // never grows it. Example: 5000 bytes declared, no limit: readSize 5000, buffer 10000.
          if (declaredContentByteLength > 0) {
            int initialContentLength = declaredContentByteLength;
            // A limit below the declared length caps only the initial buffer; the actual check
            // happens per portion below.
            if (sizeLimit > 0 && sizeLimit < initialContentLength) {
              initialContentLength = (int) sizeLimit;
            }
            readSize = Math.min(declaredContentByteLength, DEFAULT_READ_PORTION_BYTE_SIZE);
            bufInitSize = initialContentLength + readSize;
          }
          resultbuf = new byte[bufInitSize];
          int charsRead = inputStream.read(resultbuf, 0, readSize);
          while (charsRead > 0) {
            readPortions++;
            logger.trace("URL connect getContentAaByteBuffer read chars={} new chars={} step={}", resultCount,
                charsRead, readPortions);
            resultCount += charsRead;
            if (checkInterrupted) {
              // abort when the reading thread has been interrupted
              if (Thread.currentThread().isInterrupted()) {
                throw new IOException(MESSAGE_INTERRUPTED);
              }
            }
            // The limit is checked after bytes are counted, so up to one extra portion is read
            // before the failure; this is an unchecked exception and is not covered by
            // ignoreIOException.
            if( sizeLimit > 0 && sizeLimit < resultCount ) {
              throw new IllegalStateException( "URL: " + urlConnection.getURL() + " exceeded maximum size:" + sizeLimit + "  contentlength:" + declaredContentByteLength );
            }
            
            // Keeps room for one full portion at offset resultCount, so the next read never
            // overruns the array; growth adds two portions each time.
            if (resultbuf.length < resultCount + readSize) {
              byte[] newResultCbuf = new byte[resultbuf.length + 2 * readSize];
              System.arraycopy(resultbuf, 0, newResultCbuf, 0, resultCount);
              resultbuf = newResultCbuf;
            }
            // Reads into the buffer at the current end, so no separate copy step is needed.
            charsRead = inputStream.read(resultbuf, resultCount, readSize);
          }
          // The wrapped buffer's backing array may be larger than its limit; callers must use
          // limit(), not array().length.
          result = ByteBuffer.wrap(resultbuf, 0, resultCount);
        }
      }

    } catch (IOException ex) {
      logger.info("URL connect getContentAsByteBuffer IOException {}", ex, ignoreIOException ? " (ignored !!)" : "");
      if (!ignoreIOException) {
        throw ex;
      } else if (resultbuf != null) {
        result = ByteBuffer.wrap(resultbuf, 0, resultCount);
      }
    } finally {
      // The stream is closed whether reading succeeds or fails.
      IOUtils.closeQuietly(inputStream);
    }
    // Not reached when an exception propagates, so the response-time transaction stays open in
    // that case.
    ResponseTimer.endTransaction(rtt);

    logger.debug("URL connect getContentAsByteBuffer read bytes={} steps={} time={} ms", resultCount, readPortions,
        (System.currentTimeMillis() - startTime));

    return result;
  }

  /**
   * @param subTypeDeclarationFlag
   *          // see EncodingHelper subtypeDeclaration
   * @param guessUTF_8Flag
   *          // see EncodingHelper guessUTF_8
   * @param forceEncodingType
   *          // see EncodingHelper forceEncodingType
   *
   */
  public static String getContentAsString(URLConnection urlConnection, String encoding, Map<String, String> cookieInfo,
      boolean ignoreIOException, int subTypeDeclarationFlag, int guessUTF_8Flag,
      int forceEncodingType, long sizeLimit) throws IOException {

    String result = null;
    // Cookies are read from the response before the body, filling the map the caller passed in.
    if (cookieInfo != null) {
      BasicCookieHandler.readCookiesToMap(urlConnection, cookieInfo);
    }

    ByteBuffer bytes = getContentAsByteBuffer(urlConnection, ignoreIOException, sizeLimit);
    
    // An empty body returns null rather than an empty string.
    if (bytes.limit() > 0) {
      if (encoding == null) {
        // The encoding is only guessed from content type and bytes when the caller gave none;
        // ISO-8859-1 is the fallback.
        encoding = EncodingHelper.determineBestEncoding(null, urlConnection.getContentType(), bytes, false, false,
            "ISO-8859-1", subTypeDeclarationFlag, guessUTF_8Flag, forceEncodingType);
      }
      // Uses array() with limit(), which relies on the buffer wrapping its array from offset 0 as
      // done above.
      result = new String(bytes.array(), 0, bytes.limit(), encoding);
    }
    return result;
  }

  /**
   * Converts a map to its query string representation.
   *
   * @param parameters
   *          parameters
   * @return the built query string
   */
  public static String map2QueryString(Map<?, ?> parameters) {
    StringBuilder sb = new StringBuilder();
    if (parameters == null) {
      return sb.toString(); // empty
    }
    boolean firstValue = true;

    for (Map.Entry<?, ?> entry : parameters.entrySet()) {
      Object key = entry.getKey();
      if (key == null) {
        continue;
      }
      // Looked up again by key rather than taken from the entry; entries with a null key or null
      // value are skipped.
      Object value = parameters.get(key);
      if (value == null) {
        continue;
      }

      if (!firstValue) {
        sb.append('&');
      }
      firstValue = false;

      // A String[] value becomes one key=value pair per element, e.g. {a:[x,y]} gives "a=x&a=y";
      // an empty array adds nothing after the separator, leaving a dangling '&'.
      if (!(value instanceof String[])) {
        sb.append(URIHelper.encode(key.toString()));
        sb.append('=');
        sb.append(URIHelper.encode(value.toString()));
      } else {
        String[] strArray = (String[]) value;
        int i = 0;
        int arrLength = strArray.length;
        while (i < arrLength) {
          sb.append(URIHelper.encode(key.toString()));
          sb.append('=');
          sb.append(URIHelper.encode(strArray[i]));
          i++;
          if (i < arrLength) {
            sb.append('&');
          }
        }
      }
    }
    return sb.toString();
  }

  /**
   * Fills a request parameter handler with parameters from query string.
   *
   * @param queryString
   *          query string in URL encoded format
   * @param parameterHandler
   *          target parameter handler
   */
  public static void queryString2ParameterHandler(String queryString, ParameterHandler parameterHandler) {
    if (queryString != null) {
      StringTokenizer queryTokenizer = new StringTokenizer(queryString, "&");
      while (queryTokenizer.hasMoreTokens()) {
        String key = queryTokenizer.nextToken();
        String value = "";
        int posOfEqualSign = key.indexOf('=');
        // A token without '=' is a key with the empty string as value.
        if (posOfEqualSign == -1) {
          key = URIHelper.decode(key);
        } else {
          value = URIHelper.decode(key.substring(posOfEqualSign + 1));
          key = URIHelper.decode(key.substring(0, posOfEqualSign));
        }
        // Tokens whose decoded key is null or empty are dropped.
        if (key != null && key.length() > 0) {
          parameterHandler.addParameter(key, value);
        }
      }
    }
  }

  public static byte[] pumpData(InputStream inputStream, OutputStream outputStream) throws IOException {
    // No spy buffer, no content length and no maximum; the result is null unless outputStream is
    // null.
    return pumpData(inputStream, outputStream, false, -1, 0);
  }

  /**
   * pumpData.
   *
   * @param inputStream
   *          the input stream
   * @param outputStream
   *          the output stream
   *
   * @throws IOException
   *           an i/o exception occurs
   */
  public static byte[] pumpData(InputStream inputStream, OutputStream outputStream, boolean spy, int contentLength,
      int maxLength) throws IOException {
    return pumpData(inputStream, outputStream, spy, contentLength, maxLength, false);
  }

  public static byte[] pumpData(InputStream inputStream, OutputStream outputStream, boolean spy, int contentLength,
      int maxLength, boolean checkInterrupted) throws IOException {
    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(URL.class.getSimpleName() + ".pumpData");
    if (logger.isTraceEnabled()) {
      logger.trace("URL connect pumpData contentLength={} spy={}", contentLength, spy);
    }
    // Without an output stream the data is only collected, so spying is forced on.
    if (outputStream == null) {
      spy = true;
    }
    byte[] spyBuf = null;
    if (spy) {
      int initialSpyLength = contentLength;
      if (maxLength > 0 && maxLength < initialSpyLength) {
        initialSpyLength = maxLength;
      }
      // A non-positive content length leaves the buffer to be allocated on the first read.
      spyBuf = initialSpyLength > 0 ? new byte[initialSpyLength] : null;
    }

    int readSize = -1;
    int readPortions = 0;
    try {
      byte[] b = new byte[DEFAULT_READ_PORTION_BYTE_SIZE];
      int size = inputStream.read(b);
      readSize = 0;
      while (true) {
        if (size <= 0) {
          break;
        }

        readPortions++;
        logger.trace("URL connect pumpData pumped bytes={} new bytes={} step={}", readSize, size, readPortions);
        if (checkInterrupted) {
          // abort when the reading thread has been interrupted
          if (Thread.currentThread().isInterrupted()) {
            throw new IOException(MESSAGE_INTERRUPTED);
          }
        }

        if (outputStream != null) {
          outputStream.write(b, 0, size);
        }

        if (spy) {
          if (spyBuf == null) {
            spyBuf = new byte[size];
          }
          // Growth is exact to the bytes read so far, so with an unknown length the buffer is
          // reallocated for each portion.
          if (spyBuf.length < readSize + size) {
            byte[] newSpyBuf = new byte[readSize + size];
            System.arraycopy(spyBuf, 0, newSpyBuf, 0, readSize);
            spyBuf = newSpyBuf;
          }
          System.arraycopy(b, 0, spyBuf, readSize, size);
        }

        readSize += size;
        // Stops after exceeding maxLength, so up to one portion beyond maxLength is written and
        // returned.
        if (maxLength > 0) {
          if (readSize > maxLength) {
            break; // stop reading
          }
        }

        size = inputStream.read(b);
      }

    } catch (IOException ex) {
      // The exception is rethrown; the response-time transaction is not ended on this path.
      logger.trace("URL connect pumpData pumped bytes={} IOException", ex, readSize);
      throw ex;
    } finally {
      // The input stream is always closed here; the output stream is left open for the caller.
      IOUtils.closeQuietly(inputStream);
    }

    logger.debug("URL connect pumpData pumped bytes={}{} steps={} spy={}", readSize,
        (contentLength > 0 ? " requested contentLength=" + contentLength : ""), readPortions, spy);

    if (spyBuf != null) {
      // Trims the spy buffer when contentLength was larger than the data actually read.
      if (spyBuf.length > readSize) {
        byte[] trimmedSpyBuf = new byte[readSize];
        System.arraycopy(spyBuf, 0, trimmedSpyBuf, 0, readSize);
        spyBuf = trimmedSpyBuf;
      }
    }

    ResponseTimer.endTransaction(rtt);

    return spyBuf;
  }

  /**
   * pumpData.
   *
   * @param requestor
   *          the requestor
   * @param inputStream
   *          the input stream
   * @param outputStream
   *          the output stream
   * @param spy
   *          indicates that in addition to the outputstream a buffer is created and returned
   * @param contentLength
   *          the content length to initially set the size of the buffer if positive
   * @param maxLength
   *          the maximum length before stop reading the input stream
   * @param timeout
   *          the maximum timeout to set for the read operation of the inputStream
   *
   * @return buffer
   *
   * @throws IOException
   *           if an IO exception occurs
   * @throws TimeoutException
   *           if the timeout has been reached
   */
  public static byte[] pumpData(Requestor requestor, InputStream inputStream, OutputStream outputStream, boolean spy,
      int contentLength, int maxLength, long timeout) throws IOException, TimeoutException {
    byte[] result = null;
    PumpDataRunnable runnable = new PumpDataRunnable(requestor, inputStream, outputStream, spy, contentLength,
        maxLength);
    try {
      // The runnable reads with checkInterrupted set, so an interrupted worker thread stops with
      // an IOException.
      TimeoutController.execute(runnable, timeout);
      // An IOException raised in the worker thread is rethrown here on the caller's thread.
      if (runnable.getIoException() != null) {
        throw runnable.getIoException();
      } else {
        // A runtime exception in the worker is only logged there, so the result is then null.
        result = runnable.getResult();
      }
    } catch (TimeoutController.TimeoutException ex) { // org.apach..TimeoutController
      throw new TimeoutException(ex);
    }
    return result;
  }

  /**
   * Sets up a its own thread to allow timeouts
   *
   * @param requestor
   *          the requestor
   * @param urlConnection
   *          the url connection
   * @param ignoreIOException
   *          in case of IOExceptions stop reading and return a possible incomplete buffer
   * @param timeout
   *          the maximum timeout to set for the read operation of the inputStream
   *
   * @return buffer, may be <code>null</code>
   * @throws IOException
   *           if an IO exception occurs
   * @throws TimeoutException
   *           if the timeout has been reached
   */
  public static ByteBuffer getContentAsByteBuffer(Requestor requestor, HttpURLConnection urlConnection,
      int responseTimingFlag, boolean ignoreIOException, long timeout, long sizeLimit) throws IOException,
          TimeoutException {
    ByteBuffer result = EncodingHelper.EMPTY_BYTEBUFFER;

    ContentAsByteBufferRunnable runnable = new ContentAsByteBufferRunnable(requestor, urlConnection, responseTimingFlag,
        ignoreIOException, sizeLimit);

    try {
      TimeoutController.execute(runnable, timeout);
      // The connection is disconnected after a completed run and also on timeout.
      urlConnection.disconnect();
      if (runnable.getIoException() != null) {
        throw runnable.getIoException();
      } else {
        // After a runtime exception in the worker the result is null, not the empty buffer.
        result = runnable.getResult();
      }
    } catch (TimeoutController.TimeoutException ex) { // org.apache...TimeoutController
      urlConnection.disconnect();
      throw new TimeoutException(ex);
    }
    return result;
  }

  /**
   * Helper class to run pumpData in its own thread, so a timeout can be applied.
   */
  private static class PumpDataRunnable implements Runnable {
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean spy;
    private int contentLength;
    private int maxLength;
    // output
    private IOException ioException;
    private byte[] result;
    private Requestor requestor;

    public PumpDataRunnable(Requestor requestor, InputStream inputStream, OutputStream outputStream, boolean spy,
        int contentLength, int maxLength) {
      this.requestor = requestor;
      this.inputStream = inputStream;
      this.outputStream = outputStream;
      this.spy = spy;
      this.contentLength = contentLength;
      this.maxLength = maxLength;
    }

    @Override
    public void run() {
      // The worker thread is registered for the requestor and always unregistered in the finally
      // block.
      ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD, requestor);

      try {
        result = pumpData(inputStream, outputStream, spy, contentLength, maxLength, true);
      } catch (IOException ex) {
        this.ioException = ex;
      } catch (RuntimeException e) {
        logLogger.info("", e);
      } finally {
        ThreadCenter.getInstance().unregisterThread();
      }
    }

    public IOException getIoException() {
      return ioException;
    }

    public byte[] getResult() {
      return result;
    }
  }

  /**
   * Helper class to read the content in its own thread, so a timeout can be applied.
   */
  private static class ContentAsByteBufferRunnable implements Runnable {
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    private URLConnection urlConnection;
    private boolean ignoreIOException;
    // output
    private IOException ioException;
    private ByteBuffer result;
    private Requestor requestor;
    private long sizeLimit;

    public ContentAsByteBufferRunnable(Requestor requestor, URLConnection urlConnection, int responseTimingFlag,
        boolean ignoreIOException, long sizeLimit) {
      this.requestor = requestor;
      this.urlConnection = urlConnection;
      this.ignoreIOException = ignoreIOException;
      this.sizeLimit =  sizeLimit;
    }

    private IOException getIoException() {
      return ioException;
    }

    private ByteBuffer getResult() {
      return result;
    }

    @Override
    public void run() {

      ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD, requestor);
      try {
        // Passes checkInterrupted so the read loop aborts when this thread is interrupted.
        result = getContentAsByteBuffer(urlConnection, ignoreIOException, true, sizeLimit);
      } catch (IOException ex) {
        this.ioException = ex;
      } catch (RuntimeException e) {
        logLogger.info("", e);
      } finally {
        ThreadCenter.getInstance().unregisterThread();
      }
    }
  }

  /**
   * Checked exception reported when a timed read does not finish in time; wraps the library's
   * timeout exception.
   */
  public static class TimeoutException extends Exception {

    private static final long serialVersionUID = -3374631322528841046L;

    public TimeoutException(String message) {
      super(message);
    }

    public TimeoutException(Throwable cause) {
      super(cause);
    }
  }
}
