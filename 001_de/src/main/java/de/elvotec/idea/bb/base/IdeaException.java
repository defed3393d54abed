package de.elvotec.idea.bb.base;

/**
 * The unchecked exception of the infrastructure: an error code (e.g. a message key), a message
 * and the detail, the exception that caused it.
 */
public class IdeaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	public IdeaException(String aCode) {
		this(aCode, null, null);
	}

	public IdeaException(String aCode, String aMessage) {
		this(aCode, aMessage, null);
	}

	public IdeaException(String aCode, String aMessage, Throwable aDetail) {
		// The detail is the standard cause, so getDetail and getCause agree. A null code is kept
		// as given.
		super(aMessage, aDetail);
		this.code = aCode;
	}

	/**
	 * @return the error code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the exception that caused this one, null if there is none
	 */
	public Throwable getDetail() {
		return getCause();
	}

	@Override
	public String toString() {
		// Code "E1" with message "not found" gives "de.elvotec.idea.bb.base.IdeaException: E1 not
		// found".
		return getClass().getName() + ": " + code + (getMessage() != null ? " " + getMessage() : "");
	}
}
