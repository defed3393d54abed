/*
 * Holds the state of one weblet response and defers part of it before it reaches the
 * HttpServletResponse. Header fields are collected in a parameter handler and copied to the
 * servlet response only when getWriter or getOutputStream is called, while content type, status
 * and errors go straight through. A redirect is stored by sendRedirect and carried out by
 * doRedirect, which makes the URL absolute, fires a redirect event whose context may replace it,
 * and then sends it. Text goes out through printString, which the ignore-print flag can silence,
 * and downloads copy an input stream to the output stream in 1024-byte blocks. As an event object,
 * it builds event contexts that carry the redirect URL, user, project id and request.
 */
package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;
import com.weldero.deliveryserver.util.DSIOServletMonitorHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.rendering.RenderedSite;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DSWebletResponseImpl implements DSWebletResponse, EventObject{

    /**
     * Three loggers are used: event for context creation tracing, session for redirect debugging,
     * and log for exceptions caught in redirect and download.
     */
    private static final Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);
    private static final Logger sessionLogger = LoggerFactory.getLogger(LoggerConstants.SESSION);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * writeHeaderFields never copies these names to the servlet response; the lookup is an exact,
     * case-sensitive match on the set's strings.
     */
    private static final Set<String> NON_WRITABLE_HEADERFIELDS = new HashSet<String>(Arrays.asList(new String[] { "Set-Cookie", "Status" }));

    /**
     * 1 means string output and 0 means stream output; any other value makes both
     * isStringOutputFormat and isStreamOutputFormat return false.
     */
    private int outputFormat;
    private HttpServletResponse response;
    private WebletSession session;
    private RenderedSite output;
    private String outputString;
    private DocumentRequestProtocol DRP;
    private DSWebletRequest request;
    /**
     * When true, printString returns at once, before any cookie, content type or body is written.
     */
    private boolean ignorePrint = false;
    /**
     * Initialised from the request charset and appended to the content type by printString.
     */
    private String displayCharset;

    /**
    * map for additional parameters of output operation
    */
    private Map<String, Serializable> specialParams;

    private boolean didDeliver;
    /**
     * Non-null means a redirect is pending, which is what isRedirect reports; doRedirect clears it
     * once it has run.
     */
    private String currentRedirectUrl;
    /**
     * Only stored and returned here; nothing in this class applies it to the servlet response.
     */
    private String contentEncoding;
    /**
     * Collected headers that stay in memory until writeHeaderFields copies them, so setHeader and
     * addHeader have no effect on the client until a writer or stream is requested.
     */
    private ParameterHandler headerFields;
    /**
     * Mirrors the last code passed to setStatus or sendError, and stays 0 until one of them is
     * called.
     */
    private int statusCode;
    private String webModuleResultString;

    private boolean bodyFilled = false;

    /**
     * The request must be non-null because its charset is read here; the session stays null until
     * setSession is called.
     */
    public DSWebletResponseImpl(HttpServletResponse aResponse, DSWebletRequest request) {
        this.request = request;
        response = aResponse;
        session = null;
        // 1 = string output
        outputFormat = 1;
        output = new RenderedSite();
        outputString = null;
        didDeliver = false;
        displayCharset = request.getCharset();
        contentEncoding = null;
        headerFields = new MapParameterHandler();
    }

    public void setSession(WebletSession aSession) {
        session = aSession;
    }

    public WebletSession getSession() {
        return session;
    }

    @Override
    public boolean setIgnorePrint(boolean ignore) {
        boolean old = ignorePrint;
        ignorePrint = ignore;
        return old;
    }

    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    public void setHttpServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    /**
    * method returns an output stream for stream operations
    * 
    * @return a ServletOutputStream
    * @see javax.servlet.ServletOutputStream
    */
    public ServletOutputStream getOutputStream() throws IOException {
        // Headers are copied before the stream is handed out, since servlet headers must be set
        // before body data commits the response.
        writeHeaderFields();
        DSIOServletMonitorHelper servletMonitorHelper = DSHelperProvider.get(DSIOServletMonitorHelper.class);
        return servletMonitorHelper.getOutputStream(response);
    }

    public void setContentLength(int aContentLength) {
        response.setContentLength(aContentLength);
    }

    public void setHeader(String aHeaderClass, String aHeaderMsg) {
        headerFields.setParameter(aHeaderClass, aHeaderMsg);
    }

    public void addHeader(String aHeaderClass, String aHeaderMsg) {
        headerFields.addParameter(aHeaderClass, aHeaderMsg);
    }

    /**
     * Only collected header fields are checked, so headers set directly on the HttpServletResponse
     * are not seen.
     */
    public boolean containsHeader(String name) {
        return headerFields.getParameter(name) != null;
    }

    /**
     * method for giving a http date to response
     * 
     * @param aHeaderClass
     *            name of the header field
     * @param aDateInLong
     *            time in long (for example System.currentTimeMillis())
     */
    public void setDateHeader(String aHeaderClass, long aDateInLong) {
        /*
         * some examples for rfc 1123 valid dates 
         * Sun, 06 Nov 1994 08:49:37 GMT ; RFC 822, updated by RFC 1123
         * Sunday, 06-Nov-94 08:49:37 GMT ; RFC 850, obsoleted by RFC 1036 
         * Sun Nov 6 08:49:37 1994 ; ANSI C's asctime() format
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String value = dateFormat.format(new Date(aDateInLong));
        headerFields.setParameter(aHeaderClass, value);
    }

    public void setContentType(String aContentType) {
        // Unlike header fields, the content type goes directly to the servlet response and is not
        // held back.
        response.setContentType(aContentType);
    }

    public void setContentEncoding(String enc) {
        contentEncoding = enc;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    /**
    * set the status code of the response
    * 
    * @param aStatusCode
    */
    public void setStatus(int aStatusCode) {
        // The code is also kept locally so getStatusCode can report it.
        response.setStatus(aStatusCode);
        statusCode = aStatusCode;
    }

    /**
    * get the current status code; if non was set the code will be 0
    */
    public int getStatusCode() {
        return statusCode;
    }

    public void sendError(int aStatusCode, String aMessage) throws IOException {
        // The error is passed straight to the servlet response, and its code is recorded like
        // setStatus does.
        response.sendError(aStatusCode, aMessage);
        statusCode = aStatusCode;
    }

    /**
     * print string to the response writer, optionally replacing the session id placeholder and setting the content type
     * @param str
     * @param replaceSessionID
     * @param contentType
     * @throws IOException
     * @throws IllegalStateException
     */
    public void printString(String str, boolean replaceSessionID, String contentType) throws IOException, IllegalStateException {
        // The ignore check comes first, so a silenced call writes no cookies and changes no
        // content type.
        if (ignorePrint) {
            return;
        }
        // reject output still containing the token placeholder
        if (str.contains("rde1738token")) {
            throw new SecurityException("placeholder found");
        }

        // Every occurrence of "<%SID%>" is replaced; without a session the placeholder stays in
        // the output.
        if (replaceSessionID && null != session) {
            str = str.replace("<%SID%>", session.getId());
        }
        if (contentType != null) {
            // For example "text/html" with charset "UTF-8" becomes "text/html; charset=UTF-8".
            response.setContentType(contentType + "; charset=" + displayCharset);
        }

        // write cookies to response before the content is added (no weblet: e.g. the licence
        // refusal of the master weblet)
        WebletInterface weblet = request.getRequestData().getWeblet();
		if (weblet != null && weblet.getWebletType() == WebletInterface.WebletType.IDEA) {
            // Cookies are written only on interactive threads that have a session.
            if (ThreadCenter.getThreadInfo().isInteractive() && session != null) {
            	weblet.writeCookiesToResponse(session, request, this);
            }
        }


        // A new writer is obtained on each call, which copies the header fields again;
        // try-with-resources flushes and closes it when the block ends.
        try (Writer out = getWriter()) {
            out.append(str);
            out.flush();
        }
    }

    public void printString(String aString, boolean replaceSessionID) throws IOException, IllegalStateException {
        printString(aString, replaceSessionID, null);
    }

    public void printString(String aString) throws IOException, IllegalStateException {
        printString(aString, false, null);
    }

    /**
     * Sends HTML with the content type set but leaves the session id placeholder in place, unlike
     * printHtmlString.
     */
    public void printHtmlStringNoSidReplace(String aHtmlString) throws IOException {
        printString(aHtmlString, false, "text/html");
    }

    public void printHtmlString(String aHtmlString) throws IOException {
        printString(aHtmlString, true, "text/html");
    }

    /**
    * store the target of a redirect; it is performed by doRedirect
    * 
    * @param anUrl
    *           the target of redirecting operation
    */
    public void sendRedirect(String anUrl) throws IOException {
        // Nothing is sent to the client here; the URL waits for doRedirect.
        currentRedirectUrl = anUrl;
        sessionLogger.debug("sendRedirect {}", new Object[] { currentRedirectUrl });
    }

    public void redirectToCaller() throws IOException {
        // peekUrl is only logged, and popUrl then removes that same URL from the session's stack
        // and uses it as the target; a session must be set.
        sessionLogger.debug("urlStack redirectToCaller extern {}", new Object[] { session.getIdeaSessionData().peekUrl() });
        sendRedirect(session.getIdeaSessionData().popUrl());
    }

    /** Getter for property output.
      * @return Value of property output.
      *
    */
    public RenderedSite getOutput() {
        return output;
    }

    /** Setter for property output.
      * @param aOutput Value of property output.
    */
    public void setOutput(String aOutput) {
        output.setValue(aOutput);
    }

    public void setOutputFormat(int format) {
        outputFormat = format;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    /**
     * Discards the current RenderedSite, while setOutput writes into whichever one is current.
     */
    public void newOutput() {
        output = new RenderedSite();
    }

    public DocumentRequestProtocol getDocumentRequestProtocol() {
        return DRP;
    }

    public void setDocumentRequestProtocol(DocumentRequestProtocol aDRP) {
        DRP = aDRP;
    }

    /**
     * Creates the protocol lazily and returns the existing one on later calls, whereas
     * newDocumentRequestProtocol always replaces it.
     */
    public DocumentRequestProtocol forceDocumentRequestProtocol() {
        if (null == this.DRP) {
            this.DRP = DocumentRequestProtocolFactory.newInstance(new Object());
        }

        return this.DRP;
    }

    public void newDocumentRequestProtocol() {
        DRP = DocumentRequestProtocolFactory.newInstance(new Object());
    }

    public boolean hasDocumentRequestProtocol() {
        return this.DRP != null;
    }

    public boolean isStringOutputFormat() {
        boolean isStringOutput = outputFormat == 1;
        return isStringOutput;
    }

    public boolean isStreamOutputFormat() {
        boolean isStreamOutput = outputFormat == 0;
        return isStreamOutput;
    }

    public void setStreamOutputFormat() {
        outputFormat = 0;
    }

    public void setStringOutputFormat() {
        outputFormat = 1;
    }

    public PrintWriter getWriter() throws IOException {
        writeHeaderFields();
        DSIOServletMonitorHelper servletMonitorHelper = DSHelperProvider.get(DSIOServletMonitorHelper.class);
        return new PrintWriter(servletMonitorHelper.getWriter(response));
    }

    /**
     * Keys are lowercased, so "Foo" and "foo" share one entry; a null key is ignored, a null value
     * removes the entry, and the map is created on the first put.
     */
    public void setParam(String key, Serializable value) {
        if (key == null) {
            return;
        } else if (value == null) {
            if (specialParams != null) {
                specialParams.remove(StringUtils.toLowerCase(key));
            }
        } else {
            if (specialParams == null) {
                specialParams = new HashMap<String, Serializable>();
            }
            specialParams.put(StringUtils.toLowerCase(key), value);
        }
    }

    /**
     * Returns null for a null key, before any parameter was set, or when nothing is stored under
     * the lowercased key.
     */
    public Serializable getParam(String key) {
        Serializable value = null;
        if (key != null && specialParams != null) {
            value = specialParams.get(StringUtils.toLowerCase(key));
        }
        return value;
    }
    public void setDidDeliver(boolean aFlag) {
        didDeliver = aFlag;
    }

    public boolean getDidDeliver() {
        return didDeliver;
    }

    public boolean isRedirect() {
        return currentRedirectUrl != null;
    }

    /**
     *
     * @param aCurrentRedirectUrl
     */
    public void doRedirect(String aCurrentRedirectUrl) {
        // A null argument keeps the URL already stored by sendRedirect.
        if (aCurrentRedirectUrl != null) {
            currentRedirectUrl = aCurrentRedirectUrl;
        }
        doRedirect();
    }

    public void doRedirect() {
        try {
        	if (!currentRedirectUrl.startsWith("http://") && !currentRedirectUrl.startsWith("https://")) {
        		StringBuilder hostStr = new StringBuilder(request.getHttpServletRequest().getScheme()).append("://").append(request.getHttpServletRequest().getServerName());
                // The port is omitted only when the request reports -1; default ports such as 80
                // are still appended.
                if (request.getHttpServletRequest().getServerPort() != -1) {
                	hostStr.append(":").append(request.getHttpServletRequest().getServerPort());
                }
                if (!currentRedirectUrl.startsWith("/")) {
                	hostStr.append("/");
                }
                currentRedirectUrl = hostStr.toString() + currentRedirectUrl;
        	}

	        // The context carries the absolute URL, and listeners may change it, which is why the
	        // URL is read back from the context after the event.
	        EventContext ctx = getEventContext();
            // fire on redirect event !
            FireEventUtils.fireEvent(session, "de.elvotec.idea.bb.event.OnRedirectEvent", ctx);
            currentRedirectUrl = (String)ctx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.RedirectUrl");

            // The redirect is sent only when the read-back URL is non-empty and the thread info
            // reports a public id.
            if (currentRedirectUrl != null && currentRedirectUrl.length() > 0) {
                if (ThreadCenter.getThreadInfo().isPublicId()) {
                    response.sendRedirect(currentRedirectUrl);
                }
            }
            // Cleared whether or not anything was sent, so isRedirect is false after a run that
            // did not throw.
            currentRedirectUrl = null;
        } catch (Exception ex) {
            // Any exception is logged and printed but not passed to the caller.
            logLogger.info("", ex);
            Console.out.println("*** cannot redirect to url=" + currentRedirectUrl);
        }
    }

    public DSWebletRequest getWebletRequestImpl() {
        return request;
    }

    public void setWebletRequestImpl(DSWebletRequest request) {
        this.request = request;
    }

    /**
    * get the result string of the last web module call; an empty string if none was set
    */
    public String getWebModuleResultString() {
        // Callers get "" instead of null when no result has been set.
        String result = webModuleResultString;
        return result == null ? "" : result;
    }

    public void setWebModuleResultString(String result) {
        webModuleResultString = result;
    }

    @Override
    public EventContext getEventContext() {

        eventLogger.trace("create event context by WebletResponse ");
        // A fresh context is built on every call, so later changes to the response are not
        // reflected in earlier contexts.
        EventContext result = EventContextFactory.newInstance();
        result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.RedirectUrl", currentRedirectUrl);
        result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", this);

        // user and session data
        if ( session != null && session.getSessionUserData().getUser() != null ) {
            result.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.User", session.getSessionUserData().getUser() );
        }

        // request data
        if (request != null) {
            // The project id is taken from the request parameter rdeProjectID and may be null.
            result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", request.getParameter("rdeProjectID") );
            result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.WebletRequest", request);
        }

        return result;
    }

    @Override
	public String getName() {
		// A fixed prefix followed by the request name, else the session id, else "-".
		return "RedDot LiveServer Response " +
				(request != null ? request.getName() : session != null ? session.getId() : "-");
	}

    @Override
	public String getEventObjectName() {
		return getName();
	}

    @Override
	public void init() {
    }

    @Override
	public void downLoadContent( String fileName, byte[] content ) {
        // The byte array is wrapped as a stream and handled by the stream overload.
        downLoadContent(fileName, DSIOMonitorUtils.newInputStream(content));
    }

    @Override
	public void downLoadContent( String fileName, InputStream is ) {
        try {
            // The content type and Content-Disposition are set before getOutputStream so the
            // disposition header is among the fields copied to the response; the file name is
            // inserted into the quotes unchanged.
            setContentType("application/force-download");
            setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            OutputStream os = getOutputStream();

            try {
                // download
                byte[] buf = new byte[1024];
                int l = is.read(buf);
                while( l != -1 ) {
                    os.write(buf, 0, l);
                    l =is.read(buf);
                }
                os.flush();
            } finally {
                // Both streams are closed quietly even after a failure, including the stream the
                // caller passed in.
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }
	     } catch( IOException ex ) {
	    	 // IOExceptions are logged and printed, not rethrown, so the caller cannot tell that
	    	 // the download failed.
	    	 logLogger.info("", ex);
	         Console.out.println("*** cannot download file =" + fileName);
	     }
    }

    @Override
	public void downLoadContent( String fileName, String inputFileName ) {
        try {
            setContentType("application/force-download");
            setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

            InputStream is = null;
            OutputStream os = null;
            try {
                is = DSIOMonitorUtils.newInputStream( new File(inputFileName));
                os = getOutputStream();
                // download 
                byte[] buf = new byte[1024];
                int l = is.read(buf);
                while( l != -1 ) {
                    os.write(buf, 0, l);
                    l =is.read(buf);
                }
                os.flush();
            } finally {
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }
        } catch( IOException ex ) {
        	logLogger.info("", ex);
            Console.out.println("*** cannot download file =" + fileName);
        }
    }


    /**
     * Only stored and returned here, separate from the RenderedSite held in output.
     */
    public String getOutputString() {
        return outputString;
    }

    public void setOutputString(String outputString) {
        this.outputString = outputString;
    }

    public ParameterHandler getHeaderFields() {
        return headerFields;
    }

    public void setHeaderFields(ParameterHandler headerFields) {
        this.headerFields = headerFields;
    }

    /*
     * copies the collected header fields into the servlet response
     */
    private void writeHeaderFields() {
        // Each collected name is written once per call; names are passed through URIHelper
        // validation before reaching the response.
        for (String name : headerFields) {

            if (!NON_WRITABLE_HEADERFIELDS.contains(name)) {
                String[] values = headerFields.getParameterValues(name);

                // Empty value arrays are skipped; the first value replaces any existing response
                // header and the rest are added, so "a","b" yields two headers of that name.
                if(!BasicStringTool.isStringArrayEmpty( values )){
                    response.setHeader(URIHelper.validateHeaderName(name), URIHelper.validateHeaderValue(values[0]));

                    for (int i = 1; i < values.length; i++) {
                        response.addHeader(URIHelper.validateHeaderName(name), URIHelper.validateHeaderValue(values[i]));
                    }
                }
            }
        }
    }

    /**
     * if caching time < 0 nothing is set, 0 disables caching.
     * @param cachingtimeMillis value as long without unit (e.g. "60000", a minute lead time)
     */
    public void setHttpCachingHeaderfields(long cachingtimeMillis) {
        long ctm = System.currentTimeMillis();
        if (cachingtimeMillis == 0) {
            setDateHeader("Expires", ctm);
            setHeader("Pragma", "no-cache");
        }
        else if (cachingtimeMillis > 0) {
            setDateHeader("Expires", ctm + cachingtimeMillis);
        }
    }

    public String getDisplayCharset() {
        return displayCharset;
    }

    public void setDisplayCharset(String displayCharset) {
        this.displayCharset = displayCharset;
    }

    /**
     * Prints the current weblets WebForm into the http response.
     *
     * @param form
     * @throws IOException
     */
    @Deprecated
    public void printWebForm(WebForm form) throws IOException {
        // Delegates to WebletResponseUtils with this response's session and request.
        WebletResponseUtils.printWebForm(form, this.session, this, this.request);
    }

    @Override
    public void setBodyFilled(boolean filled) {
        // Only stored and reported by isBodyFilled; nothing in this class reads it.
        this.bodyFilled = filled;
    }

    @Override
    public boolean isBodyFilled() {
        return this.bodyFilled;
    }

	@Override
	public boolean isIgnorePrint() {
		// Reports the flag that setIgnorePrint changes and printString checks.
		return ignorePrint;
	}
}
