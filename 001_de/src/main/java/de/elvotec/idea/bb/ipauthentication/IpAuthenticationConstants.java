package de.elvotec.idea.bb.ipauthentication;

import de.elvotec.common.revision.RevisionInfo;

/**
 * IP authentication service constants.
 */
@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class IpAuthenticationConstants {

	/**
	 * Message that appears if access is restricted by ip.
	 */
	public final static String HTML_ACCESS_RESTRICTED = "<html><body>ACCESS RESTRICTED BY IP</body></html>";

	/**
	 * retains some info for the ip authentication service - common prefix.
	 */
	public final static String IPMASK_PREFIX = "ipmask.";

	/**
	 * retains some info for the ip authentication service - common prefix for iolets.
	 */
	public final static String IPMASK_PREFIX_IOLET = "ipmask.iolet.";

	/**
	 * retains some info for the ip authentication service - common prefix for weblet.
	 */
	public final static String IPMASK_PREFIX_WEBLET = "ipmask.weblet.";

	/**
	 * retains some info for the ip authentication service - iauth iolet.
	 */
	public final static String IPMASK_IAUTH = "iolet.iauth";
	
	/**
	 * retains some info for the ip authentication service - xchg weblet.
	 */
	public final static String IPMASK_XCHG = "weblet.xchg";
	
	/**
	 * retains some info for the ip authentication service - exchange document delivery.
	 */
	public final static String IPMASK_XCHG_DELIVERDOCUMENT = IPMASK_XCHG + ".deliverDocument";
	
	/**
	 * retains some info for the ip authentication service - exchange text node delivery.
	 */
	public final static String IPMASK_XCHG_DELIVERTEXTNODES = IPMASK_XCHG + ".deliverTextnodes";
	
}
