/*
 * Declares how a weblet writes its response: status, headers, content type, encoding and length,
 * then the body through printString, a writer or an output stream. A redirect can be sent instead,
 * and the servlet response is reachable too.
 */
package de.elvotec.api.web.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * The response a weblet writes, as the public weblet API sees it. The infrastructure
 * interface is {@link de.elvotec.idea.bb.weblet.support.DSWebletResponse}.
 */
public interface WebletResponse {

	HttpServletResponse getHttpServletResponse();

	void printString(String aString) throws IOException;

	void printString(String aString, boolean replaceSessionID) throws IOException;

	void printString(String aString, boolean replaceSessionID, String contentType) throws IOException;

	void sendRedirect(String anUrl) throws IOException;

	void setStatus(int aStatusCode);

	void setContentType(String aContentType);

	void setContentEncoding(String enc);

	String getContentEncoding();

	void setContentLength(int aContentLength);

	void setHeader(String aHeaderName, String aHeaderValue);

	boolean containsHeader(String name);

	PrintWriter getWriter() throws IOException;

	OutputStream getOutputStream() throws IOException;

	/**
	 * A separate result string can be stored and read back alongside the HTTP output.
	 */
	String getWebModuleResultString();

	void setWebModuleResultString(String result);
}
