package de.elvotec.cache;

/**
 * A value could not be fetched (created) for a cache or factory.
 */
public class FetchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so fetch code can throw it without declaring it.
	 */
	public FetchException(String message) {
		super(message);
	}

	public FetchException(String message, Throwable cause) {
		super(message, cause);
	}
}
