/*
 * Holds a single eagerly created instance reachable through getInstance; the private constructor
 * keeps other code from making more, and the class has no further state.
 */
package de.elvotec.liveserver.tagging.impl;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TagAssignmentStatisticHelper {

    private static final TagAssignmentStatisticHelper INSTANCE = new TagAssignmentStatisticHelper();

    private TagAssignmentStatisticHelper() {
    }

    public static TagAssignmentStatisticHelper getInstance() {
        return INSTANCE;
    }

}
