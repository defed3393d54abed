package de.elvotec.api.common.connector;

import de.elvotec.api.common.session.CoaSession;

/**
 * A parameter of a connector request is missing or wrong.
 */
public class ConnectorParamException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds nothing to its parent; it only lets callers catch parameter errors apart from other
	 * connector errors.
	 */
	public ConnectorParamException(CoaSession session, int errorCode, int type, Object detail) {
		super(session, errorCode, type, detail);
	}
}
