/*
 * Holds the property keys that configure the confirmation request dispatcher; each key is looked
 * up in the confirm.properties resource, so the actual values live there.
 */
package de.elvotec.xmaps.searchengine.indexingconnector.confirmation;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Konstanten fuer Konfiguration von ConfirmationRequestDispatcher
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ConfirmationRequestDispatcherConstants {

	/**
	 * Resource, in der Properties für ConfirmationRequestDispatcher stehen.
	 */
	public static final String CRD_RESOURCE_NAME = "confirm.properties";

	/**
	 * Keys for the names of the user cookie and the digest cookie; the cookie names come from the
	 * resource, not from this class.
	 */
	public static final String CRD_USER_COOKIE_NAME = "crd.cookie.name.user";
	public static final String CRD_DIGEST_COOKIE_NAME = "crd.cookie.name.digest";

	public static final String CRD_DIGEST_KEY = "crd.digest.key";

	public static final String CRD_AUTH_METHOD = "crd.auth.method";

	public static final String CRD_NDS_ALIAS = "crd.nds.alias";

	public static final String CRD_CONTENT_PARAM_NAME = "crd.content.parameter.name";
}
