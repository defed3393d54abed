package de.elvotec.idea.bb.weblet.support;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.util.ControlledByteArrayOutputStream;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Proxy for a weblet response that records output, headers and redirects
 * when no underlying response is available.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletResponseProxy
    extends ValueContext
    implements WebletResponse
{
    /**
     * Used only to log exceptions raised while closing the controlled writer or stream.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public static final String EXTERNAL_REDIRECT_PREFIX = "external:"; //$NON-NLS-1$

    private DSWebletResponse response;

    private String sessionId;

    private String webModuleResultString;

    private String contentType;

    private String contentEncoding;

    /** Used to save the headers set on this proxy. */
    private Map<String,String> headers;

    /** Used for controlled output if there is no WebletResponse available. */
    private ControlledByteArrayOutputStream outputStream;

    /** Used for text output if there is no WebletResponse available. */
    private PrintWriter printWriter;

    private List<String> sentRedirects;

    private List<String> printedStrings;

    /**
     * Creates a new WebletResponseProxy object.
     *
     * @param sessionId the session id
     */
    public WebletResponseProxy(String sessionId)
    {
        // Resets every field before the session id is stored, so the order of these two lines
        // matters.
        init();
        this.sessionId = sessionId;
    }

    private void init()
    {
        this.response = null;
        this.sessionId = null;
        this.webModuleResultString = null;
		this.contentType = null;
        this.headers = null;
        this.outputStream = null;
        this.printWriter = null;
        this.sentRedirects = null;
        this.printedStrings = null;
    }

    /**
     * Creates a new WebletResponseProxy object.
     *
     * @param resp the underlying weblet response
     */
    public WebletResponseProxy(DSWebletResponse resp)
    {
        // Requires a non-null response that has a session; the session id is taken from it.
        this(resp.getSession().getId());

        this.response = resp;
    }

    public DSWebletResponse getWebletResponseImpl()
    {
        return this.response;
    }

    /**
     * @return true if an underlying weblet response is available
     */
    public boolean hasWebletResponse()
    {
        return this.response != null;
    }

    /**
     * With an underlying response, output goes straight to it; otherwise strings are collected in
     * memory and "<%SID%>" is replaced by the stored session id when requested. mimeType is
     * ignored in that case.
     */
    @Override
    public void printString(String str, boolean replaceSessionID, String mimeType)
        throws IOException, IllegalStateException
    {
        if (this.response != null)
        {
            this.response.printString(str, replaceSessionID, mimeType);
        }
        else
        {
            if (replaceSessionID)
            {
                str = str.replace("<%SID%>", this.sessionId); //$NON-NLS-1$
            }
            if (this.printedStrings == null)
            {
                this.printedStrings = new ArrayList<String>();
            }
            printedStrings.add(str);
        }
    }

    public void printString(String str, boolean replaceSessionID)
        throws IOException, IllegalStateException
    {
        this.printString(str, replaceSessionID, null);
    }

    public void printString(String str)
        throws IOException, IllegalStateException
    {
        this.printString(str, false, null);
    }

    /**
     * Returns a list of Strings (if exist), which were printed with
     * printString.
     * 
     * @return {@link ArrayList}
     */
    public List<String> getPrintedStrings()
    {
        return this.printedStrings;
    }

    /**
     * Each redirect is recorded, even when forwarded, so callers can inspect them later.
     */
    @Override
    public void sendRedirect(String url)
        throws IOException
    {
    	if (this.sentRedirects == null)
        {
            this.sentRedirects = new ArrayList<String>();
        }
        this.sentRedirects.add(url);
    	if (this.response != null)
        {
            this.response.sendRedirect(url);
        }
    }

    /**
     * Returns the list of redirect URLs sent so far.
     * 
     * @return array list of {@link String}s, or null if none
     */
    public List<String> getSentRedirects()
    {
        return this.sentRedirects;
    }

    public void clearSentRedirects()
    {
        this.sentRedirects = null;
    }

    public void setStatus(int status)
    {
        if (this.response != null)
        {
            this.response.setStatus(status);
        }
    }

    /**
     * The type is remembered locally so getContentType works with or without an underlying
     * response.
     */
    public void setContentType(String type)
    {
        this.contentType = type;
        if (this.response != null)
        {
            this.response.setContentType(type);
        }
    }

    /**
     * Returns the content type as soon as it is set.
     *
     * @return String with the content type
     */
    public String getContentType() 
    {
		return contentType;
	}

    public void setContentEncoding(String enc)
    {
        this.contentEncoding = enc;
        if (this.response != null)
        {
            this.response.setContentEncoding(enc);
        }
    }

    /**
     * Returns the content encoding as soon as it is set.
     *
     * @return String with the content encoding
     */
    public String getContentEncoding()
    {
        return this.contentEncoding;
    }

    @Override
    public HttpServletResponse getHttpServletResponse()
    {
        if (this.response != null)
        {
            return this.response.getHttpServletResponse();
        }

        return null;
    }

    /**
     * With an underlying response, its value wins over the locally stored one.
     */
    @Override
    public String getWebModuleResultString()
    {
        if (this.response != null)
        {
            return this.response.getWebModuleResultString();
        }

        return this.webModuleResultString;
    }

    @Override
    public void setWebModuleResultString(String result)
    {
        this.webModuleResultString = result;
        if (this.response != null)
        {
            this.response.setWebModuleResultString(result);
        }
    }

    /**
     * @param aHeaderClass
     * @param aHeaderMsg
     *
     * @see WebletResponse#setHeader(String, String)
     */
    public void setHeader(String aHeaderClass, String aHeaderMsg)
    {
        // Headers are kept locally in every case, but getHeader reads only this local map, while
        // containsHeader asks the underlying response when there is one.
        if (this.headers == null)
        {
            this.headers = new HashMap<String,String>();
        }
        this.headers.put(aHeaderClass, aHeaderMsg);

        if (this.response != null)
        {
            this.response.setHeader(aHeaderClass, aHeaderMsg);
        }
    }

    /**
     * @param aHeaderClass
     * @return The header with the header class.
     */
    public String getHeader(String aHeaderClass)
    {
        if (this.headers != null)
        {
            return this.headers.get(aHeaderClass);
        }
        return null;
    }

    public boolean containsHeader(String name)
    {
        if (this.response != null)
        {
            return this.response.containsHeader(name);
        }

        if (this.headers != null)
        {
            return this.headers.keySet().contains(name);
        }

        return false;
    }

    /**
     * @return Returns a PrintWriter
     * @throws IOException
     *
     * @see WebletResponse#getWriter()
     */
    public PrintWriter getWriter() throws IOException 
    {
        if (this.response != null)
        {
            return this.response.getWriter();
        }

        // The writer wraps the in-memory controlled stream, so text and byte output share one
        // buffer.
        if (this.printWriter == null)
        {
            this.getOutputStream();
            this.printWriter = new PrintWriter(this.getOutputStream());
        }

        return this.printWriter;
    }

    /**
     * @return the controlled writer or null if not set
     */
    public PrintWriter getControlledWriter() 
    {
        return this.printWriter;
    }

    /**
     * Retrieves an output stream with byte data.
     *
     * @return An appropriate output stream.
     *
     * @throws IOException  if an input or output exception occurred.
     */
    public OutputStream getOutputStream() throws IOException 
    {
        if (this.response != null)
        {
            return this.response.getOutputStream();
        }

        if (this.outputStream == null) 
        {
            this.outputStream = new ControlledByteArrayOutputStream();
        }

        return this.outputStream;
    }

    /**
     * @return ControlledByteArrayOutputStream
     */
    public ControlledByteArrayOutputStream getControlledOutputStream()
    {
        return this.outputStream;
    }

    /**
     * The stream is dropped even if closing fails, so a later getOutputStream creates a new one.
     */
    public void closeControlledOutputStream()
    {
        if (this.outputStream != null)
        {
            try
            {
                this.outputStream.forceClose();
            }
            catch (Throwable throwable)
            {
                logLogger.info("", throwable); //$NON-NLS-1$
            }
            outputStream = null;
        }
    }

    /**
     * Close the controlled writer if any exists.
     */
    public void closeControlledWriter()
    {
        // The writer is cleared even if closing fails, so a later getWriter creates a new one.
        if (this.printWriter != null)
        {
            try
            {
                this.printWriter.close();
            }
            catch (Throwable throwable)
            {
                logLogger.info("", throwable); //$NON-NLS-1$
            }
            printWriter = null;
        }
    }

    /**
     * Closes the writer before the stream, because the writer wraps the stream.
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Just in case these have not already been closed.
        // If already closed this makes not really a difference. 
        try
        {
            this.closeControlledWriter();
            this.closeControlledOutputStream();
        }
        catch (Throwable throwable)
        {
            logLogger.info("", throwable); //$NON-NLS-1$
        }
        super.finalize();
    }

    /**
     * Without an underlying response the length is silently dropped, as with status and params.
     */
    public void setContentLength(int length)
    {
        if (this.response != null)
        {
            this.response.setContentLength(length);
        }
    }

    public void setParam(String name, String value)
    {
        if (this.response != null)
        {
            this.response.setParam(name, value);
        }
    }   
}
