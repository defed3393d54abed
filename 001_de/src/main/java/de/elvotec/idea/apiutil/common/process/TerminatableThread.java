/*
 * Thread that registers itself with ThreadCenter while its run body executes and carries a
 * termination flag and a termination priority. Setting the flag does not stop or interrupt the
 * thread; the run body has to poll isToTerminate. compareTo orders instances by termination
 * priority from high to low.
 */
package de.elvotec.idea.apiutil.common.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;

@Deprecated
@RevisionInfo(revision = "$Revision: 63234 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TerminatableThread extends Thread implements Terminatable {
    
    private boolean toTerminate = false;
    /**
     * The priority defaults to Integer.MIN_VALUE until setTerminationPriority is called.
     */
    private int terminationPriority = Integer.MIN_VALUE;
    
    public TerminatableThread(String name) {
        super(name);
        init();
    }
    
    public TerminatableThread(Runnable runnable, String name) {
        super(runnable);
        setName(name);
        init();
    }
    
    private void init() {
        
    }

    @Override
    public void run() {

        // Registration and unregistration happen inside run, so on the running thread itself. The
        // finally block unregisters even when the body throws. The thread name is passed twice to
        // RequestorImpl.
        registerWithCps();

        try {
            super.run();
        } finally {
            unregisterWithCps();
        }
    }

    public void registerWithCps() {
        ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD, new RequestorImpl(getName(), getName(), Requestor.RequestorType.SERVICE));
    }

    public void unregisterWithCps() {
        ThreadCenter.getInstance().unregisterThread();
    }

    public void setToTerminate() {
        // TODO adapt to new CPS?
        toTerminate = true;
    }

    public void setToTerminate(boolean toTerminate) {
        this.toTerminate = toTerminate;
    }

    public boolean isToTerminate() {
        return toTerminate;
    }

    public int compareTo(Object obj) {
        // Any object that is not Terminatable sorts after this one.
        if (!(obj instanceof Terminatable)) {
            return -1;
        }
        // The arguments are reversed, so higher priorities sort first: with this at 5 and the
        // other at 10, compare(10, 5) returns 1, placing this one after the other.
        return Integer.compare(((Terminatable) obj).getTerminationPriority(), terminationPriority);
    }

    public int getTerminationPriority() {
        return terminationPriority;
    }

    public void setTerminationPriority(int priority) {
        terminationPriority = priority;
    }
}
