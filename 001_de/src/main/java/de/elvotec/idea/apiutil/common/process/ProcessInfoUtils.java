/*
 * Static helpers for looking up or removing the ProcessInfo that an IoletSession holds under a
 * process key.
 */
package de.elvotec.idea.apiutil.common.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProcessInfoUtils {
    
    private ProcessInfoUtils(){
    }

    /**
     * Removes the entry from the session's live map and resets its report. A null map, a null key
     * or an unknown key gives null and resets nothing.
     */
    public static ProcessInfo removeProcessInfo(IoletSession session, String processKey) {
        Map<String, ProcessInfo> infos = session.getProcessInfos();
        ProcessInfo procInfo = null;
        if (infos != null && processKey != null) {
            procInfo = infos.remove(processKey);
        }

        if (procInfo != null) {
            procInfo.resetReport();
        }

        return procInfo;
    }
    
    public static ProcessInfo getCurrentProcessInfo(IoletSession aSession, String processKey) {
        ProcessInfo processInfo = null;

        // A null key selects the session's first process info, an empty key gives null, and any
        // other key is handed to forceProcessKey.
        if (processKey == null) {
            processInfo = aSession.getFirstProcessInfo(); // no key given, use first
        } else if (processKey.length() > 0) {
            processInfo = aSession.forceProcessKey(processKey);
        }
        
        return processInfo;
    }
}
