/*
 * Pairs a tag with its assignment count; both fields are final and set only in the constructor, so
 * unlike TagInfo a count can't be raised afterwards.
 */
package de.elvotec.liveserver.tagging.impl.db;

import de.elvotec.dbaccess.tagging.Tag;

import java.io.Serializable;

/**
 * A tag and the number of its assignments.
 */
public class TagCount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Tag tag;
    private final int count;

    public TagCount(Tag tag, int count) {
        this.tag = tag;
        this.count = count;
    }

    public Tag getTag() {
        return tag;
    }

    public int getCount() {
        return count;
    }
}
