package de.elvotec.idea.bb.weblet.support;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.rendering.RenderedSite;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/** 
 * This is a DeliveryServer Weblet response holder which provides some additional
 * features to store intermediate output. <br>
 * <br>
 */
@RevisionInfo(revision ="$Revision: 65020 $",name ="$Name: 16.0.0.687_201612052302 $")
public interface DSWebletResponse extends WebletResponse
{
    /**
     * Replace session id in the <code>aHtmlContent</code> and print it.
     *
     * @param aHtmlContent
     * @throws IOException
     * @see #setDisplayCharset(String)
     */
    void printHtmlString(String aHtmlContent) throws IOException;

    /**
     * Return whether output is disabled.
     * 
     * @return boolean <code>true</code> if ignore output
     */
    boolean isIgnorePrint();

    /**
     * Sets a header value.
     * 
     * @param aParameterName name of the parameter
     * @param aParameterValue value of the parameter
     */
    void setHeader(String aParameterName, String aParameterValue);

    /**
     * Set the output format to string
     */
    void setStringOutputFormat() throws IOException;

    /**
     * Creates a new new instance of DRP. If necessary it can be retrieved using the
     * <code>#getDocumentRequestProtocol()</code> method. See also {@link DocumentRequestProtocol}
     * 
     * @see DocumentRequestProtocol
     */
    void newDocumentRequestProtocol();

    /**
     * Returns a PrintWriter to write to for manual rendering process.
     */
    PrintWriter getWriter() throws IOException;

    /**
     * Sets the HTTP status code; getStatusCode returns it.
     */
    void setStatus(int aCode);

    /**
     * Set the content type of the page.
     * 
     * @param aParameterValue the content type
     */
    void setContentType(String aParameterValue);

    /**
     * Holds the output when the string output format is set.
     */
    String getOutputString();

    /**
     * Set the output format to stream
     */
    void setStreamOutputFormat();

    /**
     * Marks whether the response has already been delivered; getDidDeliver reads it.
     */
    void setDidDeliver(boolean aDelivered);

    /**
     * Adds a header value rather than replacing one, unlike setHeader.
     */
    void addHeader(String aParameterName, String aParameterValue);

    void newOutput();

    /**
     * Tells whether a DocumentRequestProtocol exists without creating one, unlike
     * forceDocumentRequestProtocol.
     */
    boolean hasDocumentRequestProtocol();

    boolean isStringOutputFormat();

    RenderedSite getOutput();

    boolean isRedirect();

    /**
     * Performs the redirect that isRedirect reports.
     */
    void doRedirect();

    boolean getDidDeliver();

    Serializable getParam(String aName);

    ServletOutputStream getOutputStream() throws IOException;

    String getContentEncoding();
    
    DocumentRequestProtocol getDocumentRequestProtocol();

    WebletSession getSession();

    void setContentEncoding(String aEncoding);

    boolean containsHeader(String aParameterName);

    /**
     * Sets the body length in bytes; an int caps it below two gigabytes.
     */
    void setContentLength(int aSize);

    void setParam(String aName, Serializable aObject);

    void setDateHeader(String aParameterName, long aParameterValue);

    void doRedirect(String aUrl);

    DSWebletRequest getWebletRequestImpl();

    /**
     * Sets HTTP caching header fields for the given number of seconds.
     */
    void setHttpCachingHeaderfields(long aAddSeconds);

    ParameterHandler getHeaderFields();

    void redirectToCaller() throws IOException;

    void setDocumentRequestProtocol(DocumentRequestProtocol aDRP);

    void setOutput(String aOutput);

    /**
     * Returns the current DocumentRequestProtocol, creating one when none exists.
     */
    DocumentRequestProtocol forceDocumentRequestProtocol();

    /**
     * Sets the output string.
     */
    void setOutputString(String aOutput);

    /**
     * Print a dialog form.
     * 
     * @param aForm WebForm
     * @see de.elvotec.idea.bb.weblet.support.webform.WebForm
     * @deprecated
     */
    @Deprecated
    void printWebForm(WebForm aForm) throws IOException;

    /**
     * Sets the charset to use for display.
     * 
     * @param aCharset charset to be used
     * @see #getWriter()
     */
    void setDisplayCharset(String aCharset);

    /**
     * Return the charset to be used for display.
     * 
     * @return current charset
     * @see #getWriter()
     */
    String getDisplayCharset();

    /**
     * Binds this response to the session that getSession returns.
     */
    void setSession(WebletSession aSession);

    /**
     * Return the the status code of the call
     * 
     * @return the status code previously set by {@link #setStatus}
     * @see javax.servlet.http.HttpServletResponse#getStatus
     */
    int getStatusCode();

    /**
     * Sets the status of the call to <code>aCode</code>. Sets the message to <code>aMessage</code>.
     * 
     * @see javax.servlet.http.HttpServletResponse#setStatus
     */
    void sendError(int aCode, String aMessage) throws IOException;

    /**
     * Print the <code>aHtmlString</code> without replacing the session id.
     *
     * @param aHtmlString
     * @throws IOException
     * @see #setDisplayCharset(String)
     */
    void printHtmlStringNoSidReplace(String aHtmlString) throws IOException;

    /**
     * Set the output format of the weblet rendering.
     * 
     * @param aFormat desired format containing various flags to set the format
     */
    void setOutputFormat(int aFormat);

    /**
     * Set parameter to download file with <code>aContent</code> as <code>aFileName</code>.
     *
     * @param aFileName Name of the file for download use
     * @param aContent Download content as byte array
     */
    void downLoadContent(String aFileName, byte[] aContent);

    /**
     * Set parameter to download file with <code>aContent</code> as <code>aFileName</code>.
     *
     * @param aFileName Name of the file for download use
     * @param aContent Download content as an <code>InputStream</code>.
     */
    void downLoadContent(String aFileName, InputStream aContent);

    /**
     * Set parameter to download file with <code>aContent</code> as <code>aFileName</code>.
     *
     * @param aFileName Name of the file for download use
     * @param aContent Download content as a String.
     */
    void downLoadContent(String aFileName, String aContent);

    /**
     * Sets the {@link DSWebletRequest} belonging to this response.
     * 
     * @param aClient weblet request of the current context
     */
    void setWebletRequestImpl(DSWebletRequest aClient);
    
    /**
     * Set the internal flag for ignoring output.
     * 
     * @param aIgnore internal flag for ignoring output
     * @return boolean the returned flag value
     */
    boolean setIgnorePrint(boolean aIgnore);

    /**
     * Sets the servlet response this weblet response writes to.
     */
    void setHttpServletResponse(HttpServletResponse aResp);

    /**
     * Marks whether the response body has already been written; isBodyFilled reads it.
     */
    void setBodyFilled(boolean aBodyFilled);

    boolean isBodyFilled();



    /** Initialises the response before it is used. */
    void init();

    /** @return the name of the response for logs */
    String getName();
}
