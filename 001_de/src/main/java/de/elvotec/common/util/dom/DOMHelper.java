package de.elvotec.common.util.dom;

/**
 * The DOM helpers under the name of the common package; see
 * {@link de.elvotec.idea.util.DOMHelper}.
 */
public class DOMHelper extends de.elvotec.idea.util.DOMHelper {

	/**
	 * No instances; protected so the class can still be extended.
	 */
	protected DOMHelper() {
	}
}
