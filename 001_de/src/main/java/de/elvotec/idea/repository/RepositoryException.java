package de.elvotec.idea.repository;

/**
 * A repository (document management system) cannot be reached or used.
 */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		// Callers put the text of a cause into the message.
		super(message);
	}
}
