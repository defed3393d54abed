package de.elvotec.api.common.connector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of a connector: besides its data, the errors, warnings and infos that came up.
 */
public abstract class ConnectorResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in the order added, which getFirstError relies on.
	 */
	private final List<ConnectorException> errors = new ArrayList<ConnectorException>();

	/**
	 * Notes an error (or warning or info) of the execution.
	 */
	public void addError(ConnectorException error) {
		errors.add(error);
	}

	/**
	 * @return the errors in the order they came up
	 */
	public List<ConnectorException> getErrors() {
		// A read-only view: later additions show through, but changes go only through addError.
		return Collections.unmodifiableList(errors);
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/**
	 * @return the first error, null if there is none
	 */
	public ConnectorException getFirstError() {
		return errors.isEmpty() ? null : errors.get(0);
	}
}
