/*
 * Lock identifier for one project's security tree. The project id becomes the id of a URN of type
 * dynamentsecurity, and the URN returns itself as its lock URN, which DynamentSecurityUtils locks
 * for writing.
 */
package de.elvotec.xmaps.dynament.security;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentSecurityURN extends URN implements LockURN {

    private static final long serialVersionUID = 1L;
    public static final String TYPE = "dynamentsecurity";

    public DynamentSecurityURN(String id) {
        super("reddot", TYPE, id);
    }

    @Override
    public LockURN getLockURN() {
        return this;
    }
}
