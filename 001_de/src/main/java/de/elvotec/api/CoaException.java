package de.elvotec.api;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.message.Message;

import java.io.Serializable;

/**
 * The unchecked exception of the public API. It may be built from a failed iolet response or
 * from a message; the response value or the message text becomes the exception message.
 */
public class CoaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CoaException() {
		super();
	}

	public CoaException(String message) {
		super(message);
	}

	public CoaException(Throwable cause) {
		super(cause);
	}

	public CoaException(String message, Throwable cause) {
		super(message, cause);
	}

	public CoaException(IoletResponse ioletResponse) {
		this(null, ioletResponse);
	}

	public CoaException(String message, IoletResponse ioletResponse) {
		// The response value's text is joined to the message. The value becomes the cause only
		// when it is a Throwable.
		super(join(message, ioletResponse == null ? null : describe(ioletResponse.getValue())),
				ioletResponse != null && ioletResponse.getValue() instanceof Throwable
						? (Throwable) ioletResponse.getValue() : null);
	}

	public CoaException(Message message) {
		this(null, message);
	}

	public CoaException(String message, Message coaMessage) {
		super(join(message, coaMessage == null ? null : coaMessage.getText()));
	}

	private static String describe(Serializable value) {
		if (value instanceof Throwable) {
			// A Throwable value contributes only its message, which may be null.
			return ((Throwable) value).getMessage();
		}
		if (value instanceof Message) {
			return ((Message) value).getText();
		}
		return value == null ? null : value.toString();
	}

	private static String join(String first, String second) {
		if (first == null) {
			return second;
		}
		// For example, "Save failed" and "locked" give "Save failed: locked". A null part leaves
		// the other, and two nulls give null.
		return second == null ? first : first + ": " + second;
	}
}
