package de.elvotec.xmaps.dynament;

import de.elvotec.api.common.connector.TargetDynamentResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.connector.DynamentResultImpl;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Basic implementation of the TargetDynamentResult interface.
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetDynamentResultImpl extends DynamentResultImpl implements TargetDynamentResult {

    private static final long                  serialVersionUID = -1281247125120559763L;

    /** The result items. */
    private List<TargetDynamentResultItemImpl> resultItems;

    /** The cache key. */
    private String                             cacheKey;

    /** The chunk. */
    private int                                chunk            = 1;

    /** The chunk size. */
    private int                                chunkSize        = 10;

    /** The hits. */
    private int                                hits;

    /** The last chunk. */
    private int                                lastChunk;

    /** The locale. */
    private String                             locale;

    /** The project. */
    private String                             project;

    /** The sorted by. */
    private String                             sortedBy;

    /** The sort order. */
    private String                             sortOrder;

    /** The cachingtime. */
    private int                                cachingtime;

    private boolean                            apiCall;

    /**
     * Inits the result.
     * 
     * @param request
     *            the request
     */
    public void init(TargetDynamentRequestImpl request) {
        // Copies request settings, so setDefaults should run on the request first, or locale,
        // project and caching time may still be unset or -1.
        this.chunkSize = request.getChunksize();
        this.project = request.getProject();
        this.sortedBy = request.getSortedby();
        this.sortOrder = request.getSortorder();
        this.locale = request.getLocale();
        this.cachingtime = request.getCachingTime();
    }

    /**
     * Sets the hit information.
     * 
     * @param chunk
     *            the chunk
     * @param lastChunk
     *            the last chunk
     * @param hits
     *            the hits
     */
    public void setHitInfo(int chunk, int lastChunk, int hits) {
        // Overwrites the chunk default of 1; before this call, hits and lastChunk stay 0.
        this.lastChunk = lastChunk;
        this.chunk = chunk;
        this.hits = hits;
    }

    /**
     * Adds a result item to the result.
     * 
     * @param resultItem
     *            the result item
     */
    public void addResultItem(TargetDynamentResultItemImpl resultItem) {
        // Null items are ignored, and the list is created on first add, so a result with no items
        // keeps a null list.
        if (resultItem != null) {
            if (this.resultItems == null) {
                this.resultItems = new LinkedList<TargetDynamentResultItemImpl>();
            }
            // A linked list keeps items in the order they were added, which is the order the
            // iterator returns.
            this.resultItems.add(resultItem);
        }
    }

    /**
     * Gets the result items iterator.
     * 
     * @return the iterator
     */
    public Iterator<TargetDynamentResultItemImpl> resultItems() {
        // Returns an empty iterator instead of null when nothing was added, so callers need no
        // null check.
        Iterator<TargetDynamentResultItemImpl> result = Collections.<TargetDynamentResultItemImpl> emptyList().iterator();

        if (this.resultItems != null) {
            result = this.resultItems.iterator();
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String getCacheKey() {
        return this.cacheKey;
    }

    /**
     * {@inheritDoc}
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * {@inheritDoc}
     */
    public int getChunk() {
        return chunk;
    }

    /**
     * {@inheritDoc}
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * {@inheritDoc}
     */
    public int getHits() {
        return hits;
    }

    /**
     * {@inheritDoc}
     */
    public int getLastChunk() {
        return lastChunk;
    }

    /**
     * {@inheritDoc}
     */
    public String getLocale() {
        return locale;
    }

    /**
     * {@inheritDoc}
     */
    public String getProject() {
        return project;
    }

    /**
     * {@inheritDoc}
     */
    public String getSortedBy() {
        return sortedBy;
    }

    /**
     * {@inheritDoc}
     */
    public String getSortedOrder() {
        return sortOrder;
    }

    /**
     * {@inheritDoc}
     */
    public int getCachingtime() {
        return cachingtime;
    }

    /**
     * {@inheritDoc}
     */
    public void setCachingtime(int cachingtime) {
        this.cachingtime = cachingtime;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isApiCall() {
        return apiCall;
    }

    /**
     * {@inheritDoc}
     */
    public void setApiCall(boolean apiCall) {
        this.apiCall = apiCall;
    }
}
