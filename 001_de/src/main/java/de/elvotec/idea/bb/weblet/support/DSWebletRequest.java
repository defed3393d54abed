/*
 * Declares what a weblet request offers the infrastructure on top of WebletRequest and
 * XmlViewable. Multipart bodies are parsed through parseMultipartRequest and read back as
 * attachments, with a buffered flag on parsing, iteration, streams and the HTTP request. The
 * session is bound through setSession and setSessionId, and the parameters can be replaced,
 * merged, extended or removed as a table.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.div.apachefileupload.Attachment;
import de.elvotec.mlsupport.dom.support.XmlViewable;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * The infrastructure view of a weblet request ({@link DSWebletRequestImpl}): adds the session,
 * multipart handling, cloning for sub calls and the raw request data to {@link WebletRequest}.
 */
public interface DSWebletRequest extends WebletRequest, XmlViewable {

	boolean isMultipartRequest();

	/**
	 * The three overloads share the stop condition; which buffered and attachment values the
	 * shorter ones use is up to the implementation.
	 */
	void parseMultipartRequest(int parseStopCondition, boolean buffered, boolean createAttachments) throws IOException;

	void parseMultipartRequest(int parseStopCondition, boolean buffered) throws IOException;

	void parseMultipartRequest(int parseStopCondition) throws IOException;

	IteratorWrapper<Attachment> getAttachmentIterator(boolean buffered);

	IteratorWrapper<Attachment> getAttachmentIterator(boolean buffered, boolean parseStream);

	void init();

	/**
	 * The new parameters come both as a map and as a string, and callers must handle
	 * CloneNotSupportedException.
	 */
	DSWebletRequest cloneAndModify(String webletAlias, String remainder, Map<?, ?> requestParametersAsMap,
			String requestParametersAsString, int requestMode) throws CloneNotSupportedException;

	void removeAllParameters();

	/**
	 * WebletRequestUtils.setSession pairs this with setSessionId and the parameters rdeSessionID
	 * and rdeUrlPathSessionID, so use that helper to keep them in step.
	 */
	void setSession(WebletSession session);

	WebletSession getSession();

	String toLogUrl();

	ServletInputStream getInputStream() throws IOException;

	ServletInputStream getInputStream(boolean buffered) throws IOException;

	int getContentLength();

	String getContentType();

	IteratorWrapper<String> nameIterator();

	boolean getParameterEquals(String aName, String aComp);

	String[] addParameter(String key, String value);

	String[] addParameter(String key, String[] values);

	/**
	 * WebletRequestUtils.getMethodName falls back to this when the query remainder has no first
	 * segment.
	 */
	String getButtonName();

	void setSessionId(String sessionId);

	void setSessionIdFromCookie(boolean sessionIdFromCookie);

	HttpServletRequest getHttpServletRequest(boolean buffered);

	void debug();

	boolean isCacheable();

	void setParameterTable(Map<String, String[]> parms);

	void updateParameterTable(Map<String, String[]> reqParam);

	Map<String, String[]> getRequestParameters();

	void setRequestURI(String requestURI);

	void removeStandardParameters();

	String getName();

	Object acceptVisitor(Visitor visitor);

	String getBestParameterEncoding();

	void addAttachment(String fileName, Attachment attachment);

	Attachment getAttachment(String fileName);

	void freeMultipartBuffer();

	void setWebserviceWebletCall(boolean isWebserviceWebletCall);

	boolean getWebserviceWebletCall();

	boolean isSessionIdFromCookie();

	String getCoqId();

	void clear();

	ThreadId getId();

	boolean isClone();
}
