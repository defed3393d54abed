package de.elvotec.idea.bb.client;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.liveserver.parameterhandler.NameBean;

/**
 * A weblet as the request path sees it: its type, its alias and what it does before and after it
 * runs (session id cookie, cookies to write). Implemented by {@link Weblet}.
 */
public interface WebletInterface {

	/**
	 * The kinds of weblets: of a customer, of the administration, of the site delivery, internal.
	 */
	enum WebletType {
		/**
		 * Code that stores or compares ordinal() depends on this order, so new kinds go at the
		 * end.
		 */
		EXTERNAL, IDEA, XMAPS, INTERNAL
	}

	WebletType getWebletType();

	String getAlias();

	void setAlias(String alias);

	/**
	 * Takes no request, unlike prepareRequest, which runs for each request.
	 */
	void init();

	/**
	 * Called before the weblet runs the request.
	 */
	void prepareRequest(WebletRequest thinRequest);

	/**
	 * @return the name of the cookie that holds the session id for the request
	 */
	String getCpsSessionIdCookieName(WebletRequest request);

	/**
	 * @return where the weblet takes the session id from, null for the default
	 */
	NameBean getSessionIdSource();

	/**
	 * Writes the cookies of the weblet's attributes to the response.
	 *
	 * @return the number of cookies written
	 */
	int writeCookiesToResponse(CoaSession thinSession, WebletRequest request, WebletResponse thinResponse);
}
