/*
 * Collects the string constants of the portlet request dispatcher: the name of its properties
 * resource, plus keys for debug mode, digest, cookie names, error URL, directory alias,
 * authentication method and the standard and fallback users.
 */
package de.elvotec.portlet.jsr.weblet;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class PortletRequestDispatcherConstants {
	/**
	 * Unlike the other constants, this names a resource file rather than a key; the keys all start
	 * with "prd.".
	 */
	public static final String PRD_RESOURCE_NAME = "prd.properties";

	public static final String PRD_DEBUG_MODE = "prd.debug.mode";
	public static final String PRD_DIGEST_KEY = "prd.digest.key";
	public static final String PRD_DIGEST_COOKIE_NAME = "prd.cookie.name.digest";
	public static final String PRD_USER_COOKIE_NAME = "prd.cookie.name.user";
	public static final String PRD_ERROR_URL = "prd.error.url";
	public static final String PRD_NDS_ALIAS = "prd.nds.alias";

	public static final String PRD_AUTH_METHOD = "prd.auth.method";

	public static final String PRD_STANDARDUSER_ANONYMOUS = "prd.user.standard.anonymous";
	public static final String PRD_STANDARDUSER_AUTHENTICATED = "prd.user.standard.authenticated";
	public static final String PRD_FALLBACKUSER_AUTHENTICATED = "prd.user.fallback.authenticated";
	public static final String PRD_CUSTOM_AUTHENTICATION_CLASSNAME = "prd.auth.custom.classname";
	public static final String PRD_RESPONSE_ATTRIBUTE = "prd.response.attribute";
}
