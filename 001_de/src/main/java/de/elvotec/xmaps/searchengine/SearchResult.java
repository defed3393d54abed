/*
 * Collects the document records of a search in insertion order. It also keeps a total size that is
 * set separately, so getTotalSize can differ from getNumberOfMembers, which counts only the
 * records held.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the result set of a search
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchResult {
    private List<DocumentRecord> members = null;
    private int totalSize = 0;

    public SearchResult() {
        this.members = new ArrayList<DocumentRecord>();
        this.totalSize = 0;
    }

    /**
     * Clears both the count and the records by replacing the list with a new empty one.
     */
    public void invalidate() {
        this.totalSize = 0;
        this.members = null;
        this.members = new ArrayList<DocumentRecord>();
    }

    /**
     * Rank is one-based: rank 1 returns the first record, and rank 0 throws.
     */
    public DocumentRecord getMember(int rank) {
        return members.get(rank - 1);
    }

    public void addMember(DocumentRecord newMember) {
        members.add(newMember);
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getNumberOfMembers() {
        return members.size();
    }
}
