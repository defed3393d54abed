/*
 * Captures JSP output in memory: getWriter writes into a single StringWriter instead of the
 * wrapped response, and the caller reads the text back through getStringWriter.
 */
package com.weldero.deliveryserver.exchange.jsp.impl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponseWrapper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JspHttpServletResponse extends HttpServletResponseWrapper {

    private StringWriter stringWriter = new StringWriter();

    public JspHttpServletResponse(DSWebletResponse response) {
        super(response.getHttpServletResponse());
    }

    public void flushBuffer() throws IOException {
        super.flushBuffer();
    }

    /**
     * Each call makes a new PrintWriter over the same buffer, so text from every writer
     * accumulates together.
     */
    public PrintWriter getWriter() throws IOException {
        return new PrintWriter(stringWriter);
    }

    public StringWriter getStringWriter() {
        return stringWriter;
    }


}
