package de.elvotec.idea.bb.weblet.support;

/**
 * The parts of the path of a weblet URL: the weblet name, the session id and the query
 * remainder (the rest of the path).
 */
public interface UrlPathTokensBean {

	/**
	 * Read-only view; the interface declares no setters.
	 */
	String getWebletName();

	String getSessionId();

	String getQueryRemainder();
}
