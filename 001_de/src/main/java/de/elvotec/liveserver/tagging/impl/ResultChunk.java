package de.elvotec.liveserver.tagging.impl;

import java.io.Serializable;
import java.util.List;

/**
 * One page (chunk) of a result: its data, its number, the number of chunks, the numbers of the next
 * and previous chunk (-1 for none) and the number of hits in all.
 */
public class ResultChunk<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<T> data;
    private final int chunkNo;
    private final int chunkCount;
    private final int nextChunk;
    private final int previousChunk;
    private final int hits;

    /**
     * No argument is checked, and the list is kept as given rather than copied, so later changes
     * the caller makes to it show through getData.
     */
    public ResultChunk(List<T> data, int chunkNo, int chunkCount, int nextChunk, int previousChunk, int hits) {
        this.data = data;
        this.chunkNo = chunkNo;
        this.chunkCount = chunkCount;
        this.nextChunk = nextChunk;
        this.previousChunk = previousChunk;
        this.hits = hits;
    }

    public List<T> getData() {
        return data;
    }

    public int getChunkNo() {
        return chunkNo;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    /**
     * This is -1 on the last chunk, just as getPreviousChunk is -1 on the first.
     */
    public int getNextChunk() {
        return nextChunk;
    }

    public int getPreviousChunk() {
        return previousChunk;
    }

    public int getHits() {
        return hits;
    }
}
