package de.elvotec.common.util;

/**
 * An object (typically an enum constant) with an id of its own.
 *
 * @param <T> the type of the id
 */
public interface Identifiable<T> {

	/**
	 * @return the id
	 */
	T getId();
}
