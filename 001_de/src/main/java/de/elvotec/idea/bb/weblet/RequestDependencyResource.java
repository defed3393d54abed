/*
 * Pairs the thread id of a rendered site with its leasing time, both set only by the constructor.
 * It reports the REQUESTDEPENDENCY type, which modifyResponse uses to pick these resources out.
 * unbind does nothing, as the object holds no other resource.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.util.bind.ResourceBindable;
import de.elvotec.util.bind.ResourceBinderConstants;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RequestDependencyResource implements ResourceBindable {

    private ThreadId key;
    private long leasingTime;

    /** Constructor */
    public RequestDependencyResource(ThreadId key, long leasingTime) {
        this.key = key;
        this.leasingTime = leasingTime;
    }

    public ThreadId getKey() {
        return key;
    }

    public long getLeasingTime() {
        return leasingTime;
    }

    public ResourceBinderConstants.BindableType getType() {
        return ResourceBinderConstants.BindableType.REQUESTDEPENDENCY;
    }

    public void unbind() {
        // do nothing
    }

    @Override
    public String toString() {
        return "RequestDependencyResource:" + key + "," + leasingTime;
    }
}
