/*
 * Holds a single row-limit constant, MAX_ROW, for the tagging voting pages.
 */
package de.elvotec.liveserver.weblet;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TaggingVotingConstants {
    public static final int MAX_ROW = 30;

    
}
