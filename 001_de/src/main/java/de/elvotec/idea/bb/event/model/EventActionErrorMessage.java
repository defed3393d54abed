package de.elvotec.idea.bb.event.model;

import java.io.Serializable;

/**
 * The error an event action reports: the action, an error code (negative, -500 stops the
 * remaining actions of the event) and a message.
 */
public class EventActionErrorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String actionName;
	private final int errorCode;
	private final String msg;

	public EventActionErrorMessage(String actionName, int errorCode, String msg) {
		this.actionName = actionName;
		this.errorCode = errorCode;
		this.msg = msg;
	}

	public String getActionName() {
		return actionName;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		// An action "mail" with code -500 and message "stop" gives "mail: -500 stop". Null parts
		// print as "null".
		return actionName + ": " + errorCode + " " + msg;
	}
}
