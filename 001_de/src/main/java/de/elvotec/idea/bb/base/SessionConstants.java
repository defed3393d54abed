package de.elvotec.idea.bb.base;

/**
 * Constants of sessions.
 */
public interface SessionConstants {

	/** session values the infrastructure keeps for itself; they are not copied or shown */
	String[] internallyUsedParameters = {"default"};
}
