/*
 * Wraps a servlet response and enforces that it is written either through getOutputStream or
 * through getWriter, never both, by throwing IllegalStateException on the second kind of call.
 * Whichever is used first records the underlying servlet stream in internalOutputStream, which
 * getInternalOutputStream exposes. getWriter encodes with the response's character encoding, or
 * the platform default when none is set.
 */
package de.elvotec.webservice;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

@RevisionInfo(revision = "$Revision: 65178 $", name = "$Name: 16.0.0.687_201612052302 $")
class HttpServletResponseWrapper extends javax.servlet.http.HttpServletResponseWrapper {

    public HttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * Cached result of getOutputStream; non-null means the writer route is blocked.
     */
    private ServletOutputStream outputStream;

    /**
     * Underlying stream obtained from the wrapped response by whichever access method ran first;
     * stays null until then.
     */
    private ServletOutputStream internalOutputStream;

    /**
     * Cached writer; non-null means the stream route is blocked.
     */
    private PrintWriter writer;

    /*
     * (non-Javadoc)
     * @see javax.servlet.ServletResponseWrapper#getOutputStream()
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Repeated calls return the same cached stream instead of asking the wrapped response
        // again.
        if (null == outputStream) {
            if (null != writer) {
                throw new IllegalStateException("getWriter() has already been called before!");
            }

            internalOutputStream = super.getOutputStream();
            outputStream = internalOutputStream;
        }
        return outputStream;
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.ServletResponseWrapper#getWriter()
     */
    @Override
    public PrintWriter getWriter() throws IOException {

        if (null == writer) {
            if (null != outputStream) {
                throw new IllegalStateException("getOutputStream() has already been called before!");
            }
            // With a null encoding the OutputStreamWriter below uses the platform default charset.
            String encoding = getCharacterEncoding();
            if (null != encoding) {
                internalOutputStream = super.getOutputStream();
                // PrintWriter buffers through the OutputStreamWriter, so text reaches
                // internalOutputStream only after a flush or close.
                writer = new PrintWriter(new OutputStreamWriter(internalOutputStream, encoding));
            } else {
                internalOutputStream = super.getOutputStream();
                writer = new PrintWriter(new OutputStreamWriter(internalOutputStream));
            }
        }
        return writer;
    }

    /**
     * Gives access to the underlying stream used by getWriter and getOutputStream.
     * 
     * @return the internal output stream. If write or stream functions hasn't been called before, <code>null</code> is returned.
     */
    public ServletOutputStream getInternalOutputStream() {
        return internalOutputStream;
    }
}
