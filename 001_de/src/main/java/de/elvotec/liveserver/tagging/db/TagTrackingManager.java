/*
 * Declares one write operation that records a tag assignment (its tag, project, user, quality,
 * accuracy and a long date) inside a transaction the caller supplies.
 */
package de.elvotec.liveserver.tagging.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.TransactionHandler;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface TagTrackingManager {

    void insert(TransactionHandler transactionHandler, String tagName, String project, String userName, String tagAssignmentQuality,
            String tagAssignmentAccuracy, long tagAssignmentDate);
}
