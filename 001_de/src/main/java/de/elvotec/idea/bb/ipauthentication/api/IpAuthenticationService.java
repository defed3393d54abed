package de.elvotec.idea.bb.ipauthentication.api;

/**
 * Decides whether a client address may use a protected resource: the key names a list of
 * address masks configured in the registry.
 */
public interface IpAuthenticationService {

	/**
	 * @param key the name of the mask list
	 * @param ipAddress the address of the client
	 * @return whether the address matches a mask of the list
	 */
	boolean authenticate(String key, String ipAddress);
}
