package de.elvotec.liveserver.tagging.impl;

import de.elvotec.dbaccess.tagging.Tag;

import java.io.Serializable;

/**
 * A tag assigned to a target, with the number of its assignments.
 */
public class TagInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Tag tag;
    /**
     * Number of assignments; 0 for a new instance, raised by one with each increaseCount call.
     */
    private int count;

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Counts one more assignment.
     */
    public void increaseCount() {
        // No upper bound is kept; callers decide when to stop counting.
        count++;
    }
}
