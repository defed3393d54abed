package de.elvotec.idea.importcis;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * URN identifying an import task; it also serves as its own lock URN.
 */

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class ImportTaskURN extends URN implements LockURN {
    public static final String TYPE = "importtask";
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param id the import task id
     */
    public ImportTaskURN(String id) {
        // All import task URNs share the "reddot" namespace and the "importtask" type; only the id
        // differs.
        super("reddot", TYPE, id);
    }

    public LockURN getLockURN() {
        // The task URN is its own lock, so locking uses the same identity as the task.
        return this;
    }
}
