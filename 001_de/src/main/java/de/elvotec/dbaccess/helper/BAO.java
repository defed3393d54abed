package de.elvotec.dbaccess.helper;

/**
 * Hands out the business access objects: <code>BAO.Attribute()</code>, <code>BAO.User()</code>,
 * ... (see {@link BAOBase}).
 */
public final class BAO extends BAOBase {

	/**
	 * Never instantiated: only the static accessors inherited from BAOBase are used.
	 */
	private BAO() {
	}
}
