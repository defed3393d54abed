package de.elvotec.idea.util;

/**
 * The URL helpers under the name of this package; see {@link de.elvotec.common.util.URIHelper}.
 */
public class URIHelper extends de.elvotec.common.util.URIHelper {

	/**
	 * Instances can be made only within this package or by subclasses.
	 */
	protected URIHelper() {
	}
}
