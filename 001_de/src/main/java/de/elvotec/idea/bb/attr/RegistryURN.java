/*
 * URN built from "reddot", the type "registry" and a given id, which also acts as its own lock
 * URN.
 */
package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class RegistryURN extends URN implements LockURN {

	public final static String TYPE = "registry";
	private static final long serialVersionUID = 0x1L;

	public RegistryURN(String id) {
		super("reddot", TYPE, id);
	}

	public LockURN getLockURN() {
		// the registry serves as its own lock
		return this;
	}
}
