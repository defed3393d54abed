package de.elvotec.idea.locale;

/**
 * No locale could be found for a request under the locale policy.
 */
public class CantResolveLocaleException extends RuntimeException {

	/**
	 * Unchecked, so methods that resolve locales need not declare it.
	 */
	private static final long serialVersionUID = 1L;

	public CantResolveLocaleException(String message) {
		super(message);
	}

	public CantResolveLocaleException(String message, Throwable cause) {
		super(message, cause);
	}
}
