/*
 * Keeps a fixed table of LDAP object identifiers, one row per OID: kind at index 0, readable name
 * at 1, defining document at 2 and dotted OID at 3. Rows are grouped by kind, controls first, then
 * extensions, then features. Only the three kind constants appear in the first column, so callers
 * can pick rows by comparing that column with CONTROL, EXTENSION or FEATURE. oidMap starts empty,
 * and a lookup by OID needs it filled from the table first. For example, the row {CONTROL,
 * "Assertion", "RFC 4528", "1.3.6.1.1.12"} becomes the entry "1.3.6.1.1.12" to "Assertion".
 * Because the map is a ConcurrentHashMap, several threads can fill and read it at once without
 * outside locking.
 */
package de.elvotec.idea.nds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Well-known object identifiers of LDAP controls, extended operations and features, with a
 * description, as a directory server announces them in its root DSE ("supportedControl",
 * "supportedExtension", "supportedFeatures"). Used to describe what a directory service supports.
 */
public final class LDAPOIDs {

	/**
	 * Being private, this constructor blocks instances. Together with the final class it leaves
	 * only the static members, and the class cannot be subclassed.
	 */
	private LDAPOIDs() {
		// constants only
	}

	/** Kind of an entry: a control. */
	public static final String CONTROL = "control";

	/** Kind of an entry: an extended operation. */
	public static final String EXTENSION = "extension";

	/** Kind of an entry: a feature. */
	public static final String FEATURE = "feature";

	/**
	 * One row per OID: kind, description, where it is defined, OID.
	 */
	public static final String[][] NamesAndOIDs = {
		{ CONTROL, "Simple Paged Results", "RFC 2696", "1.2.840.113556.1.4.319" },
		{ CONTROL, "Server Side Sort Request", "RFC 2891", "1.2.840.113556.1.4.473" },
		{ CONTROL, "Server Side Sort Response", "RFC 2891", "1.2.840.113556.1.4.474" },
		{ CONTROL, "Virtual List View Request", "draft-ietf-ldapext-ldapv3-vlv", "2.16.840.1.113730.3.4.9" },
		{ CONTROL, "Virtual List View Response", "draft-ietf-ldapext-ldapv3-vlv", "2.16.840.1.113730.3.4.10" },
		{ CONTROL, "ManageDsaIT", "RFC 3296", "2.16.840.1.113730.3.4.2" },
		{ CONTROL, "Persistent Search", "draft-ietf-ldapext-psearch", "2.16.840.1.113730.3.4.3" },
		{ CONTROL, "Password Expired", "draft-vchu-ldap-pwd-policy", "2.16.840.1.113730.3.4.4" },
		{ CONTROL, "Password Expiring", "draft-vchu-ldap-pwd-policy", "2.16.840.1.113730.3.4.5" },
		{ CONTROL, "Entry Change Notification", "draft-ietf-ldapext-psearch", "2.16.840.1.113730.3.4.7" },
		{ CONTROL, "Proxied Authorization (version 1)", "draft-weltman-ldapv3-proxy", "2.16.840.1.113730.3.4.12" },
		{ CONTROL, "Proxied Authorization (version 2)", "RFC 4370", "2.16.840.1.113730.3.4.18" },
		{ CONTROL, "Assertion", "RFC 4528", "1.3.6.1.1.12" },
		{ CONTROL, "Pre-Read", "RFC 4527", "1.3.6.1.1.13.1" },
		{ CONTROL, "Post-Read", "RFC 4527", "1.3.6.1.1.13.2" },
		{ CONTROL, "Subentries", "RFC 3672", "1.3.6.1.4.1.4203.1.10.1" },
		{ CONTROL, "Matched Values", "RFC 3876", "1.2.826.0.1.3344810.2.3" },
		{ CONTROL, "Password Policy", "draft-behera-ldap-password-policy", "1.3.6.1.4.1.42.2.27.8.5.1" },
		{ CONTROL, "Show Deleted Objects", "Active Directory", "1.2.840.113556.1.4.417" },
		{ CONTROL, "Cross Domain Move Target", "Active Directory", "1.2.840.113556.1.4.521" },
		{ CONTROL, "Change Notification", "Active Directory", "1.2.840.113556.1.4.528" },
		{ CONTROL, "Extended DN", "Active Directory", "1.2.840.113556.1.4.529" },
		{ CONTROL, "Lazy Commit", "Active Directory", "1.2.840.113556.1.4.619" },
		{ CONTROL, "Security Descriptor Flags", "Active Directory", "1.2.840.113556.1.4.801" },
		{ CONTROL, "Tree Delete", "Active Directory", "1.2.840.113556.1.4.805" },
		{ CONTROL, "Directory Synchronization", "Active Directory", "1.2.840.113556.1.4.841" },
		{ CONTROL, "Get Statistics", "Active Directory", "1.2.840.113556.1.4.970" },
		{ CONTROL, "Verify Name", "Active Directory", "1.2.840.113556.1.4.1338" },
		{ CONTROL, "Domain Scope", "Active Directory", "1.2.840.113556.1.4.1339" },
		{ CONTROL, "Search Options", "Active Directory", "1.2.840.113556.1.4.1340" },
		{ CONTROL, "Permissive Modify", "Active Directory", "1.2.840.113556.1.4.1413" },
		{ CONTROL, "Attribute Scoped Query", "Active Directory", "1.2.840.113556.1.4.1504" },
		{ CONTROL, "Quota", "Active Directory", "1.2.840.113556.1.4.1852" },

		{ EXTENSION, "Start TLS", "RFC 4511", "1.3.6.1.4.1.1466.20037" },
		{ EXTENSION, "Modify Password", "RFC 3062", "1.3.6.1.4.1.4203.1.11.1" },
		{ EXTENSION, "Who am I?", "RFC 4532", "1.3.6.1.4.1.4203.1.11.3" },
		{ EXTENSION, "Cancel", "RFC 3909", "1.3.6.1.1.8" },
		{ EXTENSION, "Dynamic Refresh", "RFC 2589", "1.3.6.1.4.1.1466.101.119.1" },
		{ EXTENSION, "Fast Concurrent Bind", "Active Directory", "1.2.840.113556.1.4.1781" },

		{ FEATURE, "Modify-Increment", "RFC 4525", "1.3.6.1.1.14" },
		{ FEATURE, "All Operational Attributes", "RFC 3673", "1.3.6.1.4.1.4203.1.5.1" },
		{ FEATURE, "Attributes by Object Class", "RFC 4529", "1.3.6.1.4.1.4203.1.5.2" },
		{ FEATURE, "Absolute True and False Filters", "RFC 4526", "1.3.6.1.4.1.4203.1.5.3" },
		{ FEATURE, "Language Tag Options", "RFC 3866", "1.3.6.1.4.1.4203.1.5.4" },
		{ FEATURE, "Language Range Options", "RFC 3866", "1.3.6.1.4.1.4203.1.5.5" }
	};

	/**
	 * Description by OID; filled from {@link #NamesAndOIDs} by the users of this class.
	 */
	public static final Map<String, String> oidMap = new ConcurrentHashMap<String, String>();
}
