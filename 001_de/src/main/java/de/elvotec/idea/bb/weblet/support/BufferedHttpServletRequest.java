package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** 
 * This is an implementation of the HTTPServletRequestWrapper that reads the request body through the weblet
 * request, if one is given. <br>
 * <br>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BufferedHttpServletRequest extends HttpServletRequestWrapper
{
    /**
     * Generate a new instance of the requests handler.
     * 
     * @param aRequest the wrapped HTTP request
     * @param aWebletRequest weblet request providing the body stream, may be <code>null</code>
     */
    public BufferedHttpServletRequest(final HttpServletRequest aRequest, final DSWebletRequest aWebletRequest)
    {
        // A null weblet request makes both getInputStream and getReader use the wrapped request.
        super(aRequest);
        webletRequest = aWebletRequest;
    }

    /** Input stream of the body, once requested */
    private ServletInputStream inputStream = null;

    /** Weblet request providing the body stream */
    private DSWebletRequest webletRequest = null;

    /** Reader of the body, once requested */
    private BufferedReader reader = null;

    /** Flag for keeping the stream buffer of the weblet request */
    private boolean keepStreamBuffer = false;

    /**
     * Set the internal flag for storing (caching) the complete body of the requests
     * 
     * @param aKeepBuffer internal flag for storing (caching) the complete body of the requests
     */
    public void setKeepStreamBuffer(final boolean aKeepBuffer)
    {
        // Must be set before the first getInputStream or getReader call; later changes have no
        // effect on the cached stream or reader.
        keepStreamBuffer = aKeepBuffer;
    }

    /**
     * Returns the body of the request as an input stream.
     * 
     * @return Input stream of the body
     * @throws IOException Thrown if the stream can't be fetched
     */
    @Override
    public ServletInputStream getInputStream() throws IOException
    {
        if (inputStream == null)
        {
            // As the servlet API requires, the body is available only as a stream or as a reader,
            // not both.
            if (reader != null)
            {
                throw new IllegalStateException("getReader has been called before!");
            }

            if (this.webletRequest != null)
            {
                // The stream is cached, so repeated calls return the same object.
                inputStream = this.webletRequest.getInputStream(keepStreamBuffer);
            }
            else
            {
                inputStream = super.getInputStream();
            }
        }
        return inputStream;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.ServletRequestWrapper#getReader()
     */
    @Override
    public BufferedReader getReader() throws IOException
    {
        if (reader == null)
        {
            if (inputStream != null)
            {
                throw new IllegalStateException("getInputStream has been called before!");
            }

            if (this.webletRequest != null)
            {
                // Without a request character encoding the reader falls back to the platform
                // default charset.
                String encoding = getCharacterEncoding();
                if (encoding != null)
                {
                    reader = new BufferedReader(new InputStreamReader(this.webletRequest.getInputStream(keepStreamBuffer),
                                                                      encoding));
                }
                else
                {
                    reader = new BufferedReader(new InputStreamReader(this.webletRequest.getInputStream(keepStreamBuffer)));
                }
            }
            else
            {
                reader = super.getReader();
            }
        }
        return reader;
    }

}
