package de.elvotec.api.common.connector;

import de.elvotec.api.common.session.CoaSession;

/**
 * A connector cannot be created (unknown, not permitted or failing).
 */
public class ConnectorServiceFactoryException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds nothing to its parent; it only lets callers catch failures to create a connector apart.
	 */
	public ConnectorServiceFactoryException(CoaSession session, int errorCode, int type, Object detail) {
		super(session, errorCode, type, detail);
	}
}
