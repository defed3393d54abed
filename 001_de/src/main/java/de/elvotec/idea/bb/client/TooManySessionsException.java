package de.elvotec.idea.bb.client;

/**
 * No session can be created because the session pool is full.
 */
public class TooManySessionsException extends Exception {

	private static final long serialVersionUID = 1L;

	public TooManySessionsException() {
		// The message is fixed; it names neither the pool type nor the size of the pool.
		super("too many sessions");
	}
}
