/*
 * URN of type "schedule" in the "reddot" namespace that names one schedule by ID and, as a
 * LockURN, acts as its own lock key.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class ScheduleURN extends URN implements LockURN{
    
    public static final String TYPE = "schedule";
    
    private static final long serialVersionUID = 1L;

    public ScheduleURN(String id) {
        super("reddot", TYPE, id);
    }
    
    /**
     * Returns itself, so a lock on a schedule uses this same URN.
     */
    public LockURN getLockURN(){
        return this;
    }

}
