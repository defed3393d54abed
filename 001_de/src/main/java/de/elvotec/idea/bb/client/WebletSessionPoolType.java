package de.elvotec.idea.bb.client;

/**
 * The session pools: the sessions of the administration (IDEA) and those of the delivered
 * projects (XMAPS) are kept apart.
 */
public enum WebletSessionPoolType {
	/**
	 * Each constant names one pool of its own, and no session is shared between the two.
	 */
	IDEA,
	XMAPS
}
