package de.elvotec.api.common.connector;

import java.io.Serializable;

/**
 * The request a connector executes. A request may be changed while it is new; the connector
 * moves it on (queued, executing, done) and stores the result in it.
 */
public abstract class ConnectorParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the request is new and may be changed */
	public static final int STATE_NEW = 1;

	/** the request waits for its execution */
	public static final int STATE_QUEUED = 2;

	/** the request is being executed */
	public static final int STATE_EXECUTING = 3;

	/** the request has been executed */
	public static final int STATE_DONE = 4;

	/** the state of the request (STATE_*) */
	protected int state = STATE_NEW;

	/** the result of the execution, null before */
	protected ConnectorResult result;

	/**
	 * @return whether the request may still be changed
	 */
	public boolean isEditable() {
		// Only STATE_NEW counts as editable; a queued, executing or done request is reported as
		// fixed.
		return state == STATE_NEW;
	}

	/**
	 * @return the state of the request (STATE_*)
	 */
	public int getState() {
		return state;
	}

	/**
	 * @return the result of the execution, null before
	 */
	public ConnectorResult getResult() {
		// Stays null until a result is stored, so read errors only after checking for null.
		return result;
	}
}
