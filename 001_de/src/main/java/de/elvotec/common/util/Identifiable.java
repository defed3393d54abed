package de.elvotec.common.util;

/**
 * An object (typically an enum constant) with an id of its own.
 *
 * @param <T> the type of the id (a text)
 */
public interface Identifiable<T extends String> {

	/**
	 * @return the id
	 */
	T getId();
}
