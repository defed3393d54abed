package de.elvotec.api.web.io;

import de.elvotec.idea.util.ParameterHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * The response a weblet writes, as the public weblet API sees it. The infrastructure
 * interface is {@link de.elvotec.idea.bb.weblet.support.DSWebletResponse}.
 */
public interface WebletResponse {

	HttpServletResponse getHttpServletResponse();

	void printString(String aString) throws IOException, IllegalStateException;

	void printString(String aString, boolean replaceSessionID) throws IOException, IllegalStateException;

	void printString(String str, boolean replaceSessionID, String contentType) throws IOException, IllegalStateException;

	void printHtmlString(String aHtmlString) throws IOException;

	boolean isIgnorePrint();

	void sendRedirect(String anUrl) throws IOException;

	int getOutputFormat();

	boolean isStreamOutputFormat();

	String getWebModuleResultString();

	void setWebModuleResultString(String result);

	void setHeaderFields(ParameterHandler headerFields);
}
