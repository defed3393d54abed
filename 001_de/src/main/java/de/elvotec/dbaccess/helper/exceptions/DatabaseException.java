package de.elvotec.dbaccess.helper.exceptions;

import java.util.Map;

/**
 * Raised by the database layer. It carries a numeric error code (negative numbers, 0 if none), an
 * optional text code (like "IDB0006E") and named message details.
 */
public class DatabaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final String code;
	/**
	 * Not final because setMessageDetail creates the map on first use. A map given to the
	 * constructor is stored as is, so later details are put into the caller's map.
	 */
	private Map<String, String> messageDetails;

	public DatabaseException(int errorCode) {
		this(errorCode, null, null);
	}

	public DatabaseException(String message) {
		super(message);
		this.errorCode = 0;
		this.code = null;
		this.messageDetails = null;
	}

	public DatabaseException(String code, String message) {
		this(code, message, null);
	}

	public DatabaseException(String code, String message, Throwable cause) {
		// The message becomes "code: message", for example "IDB0006E: table missing".
		super(code + ": " + message, cause);
		this.errorCode = 0;
		this.code = code;
		this.messageDetails = null;
	}

	public DatabaseException(int errorCode, Map<String, String> messageDetails) {
		this(errorCode, null, messageDetails);
	}

	public DatabaseException(int errorCode, Throwable cause, Map<String, String> messageDetails) {
		// For example, error code -5 with details {table=T} and no cause gives "database error -5
		// {table=T}".
		super("database error " + errorCode + (messageDetails == null ? "" : " " + messageDetails)
				+ (cause == null ? "" : ": " + cause), cause);
		this.errorCode = errorCode;
		this.code = null;
		this.messageDetails = messageDetails;
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = 0;
		this.code = null;
		this.messageDetails = null;
	}

	/**
	 * Throws the given exception as it is if it is a DatabaseException or another runtime
	 * exception, otherwise wrapped into a DatabaseException with the given code.
	 */
	public static void throwAsDatabaseException(String code, Throwable ex) {
		// Runtime exceptions and errors pass through unchanged, so only checked exceptions get
		// wrapped. A null ex is wrapped with the message "null". This method never returns
		// normally.
		if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		}
		if (ex instanceof Error) {
			throw (Error) ex;
		}
		throw new DatabaseException(code, String.valueOf(ex), ex);
	}

	/**
	 * Like {@link #throwAsDatabaseException(String, Throwable)}; without an exception a
	 * DatabaseException with the given code and message is thrown.
	 */
	public static void throwAsDatabaseException(String code, String message, Throwable ex) {
		// Without a cause a new exception is thrown, so this overload also always throws.
		if (ex == null) {
			throw new DatabaseException(code, message);
		}
		if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		}
		if (ex instanceof Error) {
			throw (Error) ex;
		}
		throw new DatabaseException(code, message, ex);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getCode() {
		return code;
	}

	public Map<String, String> getMessageDetails() {
		return messageDetails;
	}

	/**
	 * Adds (or replaces) a named message detail.
	 */
	public void setMessageDetail(String name, String value) {
		// The map keeps insertion order, and a name set twice keeps its first position with the
		// last value.
		if (messageDetails == null) {
			messageDetails = new java.util.LinkedHashMap<String, String>();
		}
		messageDetails.put(name, value);
	}
}
