package de.elvotec.idea.bb.weblet.support;

/**
 * Creates weblet requests.
 */
public final class DSWebletRequestFactory {

	private DSWebletRequestFactory() {
	}

	/**
	 * @return a new request without parameters, not bound to an HTTP request
	 */
	public static DSWebletRequest newInstance() {
		// Returns a new object on every call; nothing is cached or shared.
		return new DSWebletRequestImpl();
	}
}
