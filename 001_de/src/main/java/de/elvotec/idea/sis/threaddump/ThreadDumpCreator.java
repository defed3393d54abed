/*
 * Contract for appending ThreadDump entries to a list that the caller creates and owns.
 */
package de.elvotec.idea.sis.threaddump;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface ThreadDumpCreator {

    public void create(List<ThreadDump> threadDumps); // NO_UCD

}
