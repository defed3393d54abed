/*
 * Lists the JVM's threads by climbing from the current thread's group to the root group and
 * enumerating that group recursively. Each thread gets one ThreadDump holding only its name and a
 * fixed placeholder in place of stack details.
 */
package de.elvotec.idea.sis.threaddump;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ThreadDumpCreator14 implements ThreadDumpCreator {

    @SuppressWarnings("deprecation")
    public void create(List<ThreadDump> threadDumps) {
        ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup topGroup = getTopGroup(currentGroup);
        Thread[] threads = new Thread[topGroup.activeCount()];
        // activeCount is only an estimate, so the loop stops at the count that enumerate returns.
        // This skips empty array slots.
        int count = topGroup.enumerate(threads, true);

        for (int i = 0; i < count; i++) {
            Thread thread = threads[i];
            ThreadDump dump =
                new ThreadDump(thread.getName(), "<unknown> (java.version<1.5)");
            threadDumps.add(dump);
        }
    }

    private ThreadGroup getTopGroup(ThreadGroup currentGroup) {
        ThreadGroup result = currentGroup;
        while (result.getParent() != null) {
            result = result.getParent();
        }
        return result;
    }
}
