package de.elvotec.idea.bb.user.imex;

import java.io.Serializable;

/**
 * The outcome of importing one user or user group, returned as value of the iolet response of
 * the import requests ("ImportUser", "ImportTopLevelUserGroup"): a result code and a message.
 */
public class ImportResult implements Serializable {

	/**
	 * Kept at 1 so a result sent inside an iolet response still deserializes on the other side
	 * while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The object has been imported. */
	public static final int RESULT_OK = 0;

	/** The object could not be imported; the message tells why. */
	public static final int RESULT_ERROR = 1;

	/**
	 * The object could not be completed on this pass, typically because it depends on an object
	 * later in the list; the caller imports it a second time at the end.
	 */
	public static final int RESULT_RETRY = 2;

	private int result;
	private String message;

	/**
	 * A default result reports success with no message, so toString gives just "Import OK".
	 */
	public ImportResult() {
		this(RESULT_OK, null);
	}

	public ImportResult(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return true if the object has been imported
	 */
	public boolean isOk() {
		return result == RESULT_OK;
	}

	/**
	 * The line written to the import report, e.g. "Import OK" or "Import failed: reason".
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		// Any code other than OK and RETRY counts as failed, not only RESULT_ERROR.
		switch (result) {
			case RESULT_OK:
				buff.append("Import OK");
				break;
			case RESULT_RETRY:
				buff.append("Import deferred, retried later");
				break;
			default:
				buff.append("Import failed");
				break;
		}
		// An empty message adds no colon, e.g. "Import OK" rather than "Import OK: ".
		if (message != null && message.length() > 0) {
			buff.append(": ").append(message);
		}
		return buff.toString();
	}
}
