/*
 * Wraps a servlet response so that text written through getWriter is buffered in memory;
 * writeContent later copies it to the wrapped response's writer.
 */
package de.elvotec.portlet.jsr.weblet;

import de.elvotec.common.revision.RevisionInfo;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortletServletResponse extends HttpServletResponseWrapper {

	private CharArrayWriter writer = null;

	public PortletServletResponse(final HttpServletResponse response) {
		super(response);
		writer = new CharArrayWriter();
	}

	public void writeContent() throws IOException {
		// The buffer is not reset, so a second call writes the same content again.
		writer.writeTo(super.getWriter());
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// Each call makes a new PrintWriter over the same buffer.
		return new PrintWriter(writer);
	}

}
