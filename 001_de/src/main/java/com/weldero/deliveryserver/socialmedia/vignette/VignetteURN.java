/*
 * Defines a URN with fixed "reddot", "vignette" and "socialmedia" parts that also acts as its own
 * lock URN.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * URN for references to vignette connector lock urns.
 * 
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class VignetteURN extends URN implements LockURN {

	private static final long serialVersionUID = 2977817894603147027L;
	public static final String TYPE = "vignette";

	/**
	 * Every instance is built from the same three fixed parts.
	 */
	public VignetteURN() {
		super("reddot", TYPE, "socialmedia");
	}

	@Override
	public LockURN getLockURN() {
		// Returns itself, so this URN is used directly as the lock URN.
		return this;
	}

}
