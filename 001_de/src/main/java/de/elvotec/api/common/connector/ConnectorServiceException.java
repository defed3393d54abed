/*
 * Marks a failed connector execution. It adds nothing to ConnectorException, so the "[code] text"
 * message, the cause, the error code and the type are all built there.
 */
package de.elvotec.api.common.connector;

import de.elvotec.api.common.session.CoaSession;

/**
 * The execution of a connector failed.
 */
public class ConnectorServiceException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public ConnectorServiceException(CoaSession session, int errorCode, int type, Object detail) {
		super(session, errorCode, type, detail);
	}
}
