/*
 * Holds shared string keys in three groups: system property names, session attribute names and
 * request or configuration parameter names. Code that reads or writes these values uses these
 * constants so both sides agree on the exact key text.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 64315 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MasterServletConstants {

	/**
	 * The private constructor keeps the class from being instantiated, since it only carries
	 * static constants.
	 */
	private MasterServletConstants() {

	}

	/**
	 * These are the names of system properties; the values themselves are read elsewhere under
	 * these keys.
	 */
	public static final String SYSPROP_TOOMANYSESSIONERRORFILE = "reddot.idea.masterservlet.sessions.errorfile";
	public static final String SYSPROP_SESSIONSLEEPTIME = "reddot.idea.masterservlet.session.sleeptime";

	public static final String SYSPROP_SERVER_START = "reddot.idea.masterservlet.server.start";

	/**
	 * Session attribute keys share one prefix, which keeps them apart from other attributes stored
	 * in the same session.
	 */
	public static final String SESSION_HOMEURL = "rde-rd:idea.masterservlet.homeurl";
	public static final String SESSION_FIRSTURL = "rde-rd:idea.masterservlet.firsturl";
	public static final String SESSION_LASTURL = "rde-rd:idea.masterservlet.lasturl";
	public static final String SESSION_CURRENTURL = "rde-rd:idea.masterservlet.currenturl";
	public static final String SESSION_REPEATURL = "rde-rd:idea.masterservlet.repeaturl";
	public static final String SESSION_PRJID = "rde-rd:idea.masterservlet.projectid";

	/**
	 * Parameter names are short plain names without the dotted prefix used by the keys above.
	 */
	public static final String PARAM_PREFIX = "rdePrefix";
	public static final String PARAM_RDEABSOLUTEPREFIX = "rdeAbsolutePrefix";
	public static final String PARAM_RDESERVLETMAPPING = "rdeServletMapping";
	public static final String PARAM_CONTEXTROOT = "rdeContextRoot";
	public static final String PARAM_HTTPS_SERVER = "rdeHttpsServer";
	public static final String PARAM_HTTP_SERVER = "rdeHttpServer";
	public static final String PARAM_SERVLETSERVER = "rdeServletServer";
	public static final String PARAM_SERVLETPATH = "rdeServletPath";
	public static final String PARAM_CONTEXTPATH = "rdeContextPath";

}
