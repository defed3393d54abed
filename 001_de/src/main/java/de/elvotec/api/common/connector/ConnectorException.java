package de.elvotec.api.common.connector;

import de.elvotec.api.common.session.CoaSession;

/**
 * The error of a connector: an error code (negative), a type (1 warning, 2 error, 3 info) and
 * a detail, which is a message text or the exception that caused the error.
 */
public class ConnectorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** type of a warning */
	public static final int TYPE_WARNING = 1;

	/** type of an error */
	public static final int TYPE_ERROR = 2;

	/** type of an information */
	public static final int TYPE_INFO = 3;

	private final int errorCode;
	private final int type;

	/**
	 * @param session the session the connector works for (may be null)
	 * @param errorCode the error code
	 * @param type the type (TYPE_*)
	 * @param detail a message text, a Throwable that caused the error, or null
	 */
	public ConnectorException(CoaSession session, int errorCode, int type, Object detail) {
		// Only a Throwable detail becomes the cause; a text detail only goes into the message.
		super(message(errorCode, detail), detail instanceof Throwable ? (Throwable) detail : null);
		this.errorCode = errorCode;
		this.type = type;
	}

	private static String message(int errorCode, Object detail) {
		String text;
		if (detail instanceof Throwable) {
			// The cause's own message may be null, and then the message gets no text after the
			// code.
			text = ((Throwable) detail).getMessage();
		} else {
			text = detail == null ? null : detail.toString();
		}
		// Example: code -5 with detail "no host" gives "[-5] no host"; a null detail gives just
		// "[-5]".
		return "[" + errorCode + "]" + (text == null ? "" : " " + text);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the type: 1 warning, 2 error, 3 info
	 */
	public int getType() {
		return type;
	}
}
