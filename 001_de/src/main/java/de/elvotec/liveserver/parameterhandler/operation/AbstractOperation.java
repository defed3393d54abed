/*
 * Base for the operation types. It holds the attribute key, an index and a timestamp read from the
 * system clock at construction, and renders them as colon-separated text. Both text forms give the
 * same base string. Subclasses append their own payload and hide it only where they override
 * toStringEncrypted.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractOperation implements Operation {
    private long timestamp;
    private String key;
    private int index;

    public AbstractOperation(String key, int index) {
        this.key = key;
        this.index = index;
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return getTypeName() + ":" + key + ":" + index + ":" + timestamp;
    }

    public String toStringEncrypted() {
        return getTypeName() + ":" + key + ":" + index + ":" + timestamp;
    }
}
