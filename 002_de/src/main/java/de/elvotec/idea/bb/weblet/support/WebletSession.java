package de.elvotec.idea.bb.weblet.support;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.iolet.support.IoletSession;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * The session of a browser client: wraps the {@link IoletSession} that holds its values and adds
 * the servlet session, the data of the administration screens and the replication state.
 * Implemented by {@link WebletSessionImpl}.
 */
public interface WebletSession extends Session {

	/**
	 * The values of this session are held by the iolet session returned here.
	 */
	IoletSession getIoletSession();

	void destroyAppServerSession();

	/**
	 * Creates a new iolet session under the same id, keeping the user data.
	 */
	void buildAppServerSession();

	void setHttpSession(HttpSession aHttpSession);

	/**
	 * @return the value of the name, or its default value when it is not set
	 */
	<T extends Serializable> T forceValue(String aName);

	<T extends IdeaSessionData> T getIdeaSessionData();

	boolean getWithinLogin();

	boolean getWithinStartupFrames();

	/**
	 * getExceURL(true) hands the URL set here out once and clears it.
	 */
	void setExceURL(String url);

	/**
	 * @param reset true to hand the URL out once and clear it
	 */
	String getExceURL(boolean reset);

	void addCookieWebletAliasesRead(String anAlias);

	void removeCookieWebletAliasesRead(String anAlias);

	boolean hasToReadCookiesForWebletAlias(String anAlias);

	long getRequestCount();

	void incRequestCount();

	String getRemoteAddrKey();

	void setRemoteAddrKey(String remoteAddrKey);

	List<String> getCoqIds();

	void addCoqId(String coqId);

	long getInvalidationMarkTime();

	/**
	 * markToReplicate flags a change, doReplicate tells whether one is pending, and replicated is
	 * called once it has been sent.
	 */
	void replicated();

	void markToReplicate();

	boolean doReplicate();
}
