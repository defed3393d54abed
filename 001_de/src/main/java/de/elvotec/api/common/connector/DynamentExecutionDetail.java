package de.elvotec.api.common.connector;

import de.elvotec.api.common.session.CoaSession;

import org.w3c.dom.Element;

/**
 * An error reported by a dynament executed through the dynament connector.
 */
public class DynamentExecutionDetail extends ConnectorException {

	private static final long serialVersionUID = 1L;

	private final int generalCode;
	/**
	 * Transient, so the element is not serialized and is null after deserialization.
	 */
	private final transient Element error;

	/**
	 * @param session the session
	 * @param code the error code of the dynament
	 * @param generalCode the general error code
	 * @param type 1 warning, 2 error, 3 info
	 * @param report the message of the dynament
	 * @param error the error element the dynament wrote, may be null
	 */
	public DynamentExecutionDetail(CoaSession session, int code, int generalCode, int type, String report, Element error) {
		// The report becomes the message, so code -3 with report "bad input" reads "[-3] bad
		// input"; the dynament's code is the error code.
		super(session, code, type, report);
		this.generalCode = generalCode;
		this.error = error;
	}

	public int getGeneralCode() {
		return generalCode;
	}

	/**
	 * @return the error element the dynament wrote, null if there is none
	 */
	public Element getErrorElement() {
		return error;
	}
}
