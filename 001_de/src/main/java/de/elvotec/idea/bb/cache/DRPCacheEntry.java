package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A subclass of {@link CacheEntry}, holding a {@link DocumentRequestProtocol} in addition of a value.
 *
 * @param <T> the type of the value to be held by the entry.
 */
@RevisionInfo(revision = "$Revision: 62605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DRPCacheEntry<T> extends CacheEntry<T> {
    
    /**
     * Shared by all instances. Ids are assigned atomically and start at 1.
     */
    private static final AtomicLong ID = new AtomicLong();
    
    /**
     * The document request protocol belonging to the object held by this entry.
     */
    private DocumentRequestProtocol documentRequestProtocol;

    /**
     * <code>true</code> if this object contains draft content.
     */
    private boolean draftContent;

    private long id;

    /**
     * {@inheritDoc}
     */
    public DRPCacheEntry(T aValue) {
        super(aValue);
        this.id = ID.incrementAndGet();
        init();
    }
    
    public DRPCacheEntry() {
        this.id = ID.incrementAndGet();
        init();
    }

    public long getId() {
        return id;
    }

    private void init() {
        // setLeasingTime dereferences the protocol, so it must stay non-null. That includes values
        // passed to setDocumentRequestProtocol.
        this.documentRequestProtocol = DocumentRequestProtocolFactory.newInstance(null);
        this.draftContent = false;
    }
    

    /**
     * Sets the document request protocol.
     * @param documentRequestProtocol a document request protocol.
     */
    public void setDocumentRequestProtocol(DocumentRequestProtocol documentRequestProtocol) {
        this.documentRequestProtocol = documentRequestProtocol;    
        // Recompute the leasing time from the new protocol
        setLeasingTime(-1);     
    }
    
    /**
     * Returns the document request protocol.
     * @return a document request protocol.
     */
    public DocumentRequestProtocol getDocumentRequestProtocol() {
        return this.documentRequestProtocol;    
    }
    
 
    /**
     * Sets the leasing time of the entry.
     * @param aLeasingTime a leasing time in milliseconds.
     */
    @Override
    public void setLeasingTime(long aLeasingTime) {
        // -1 means "not set" on both sides. For example, 60000 requested with a protocol minimum
        // of 30000 gives 30000, and -1 with 30000 gives 30000. When both are -1 the current
        // leasing time stays as it is.
        long effectiveTime = documentRequestProtocol.getMinLeasingtime();
        if (aLeasingTime != -1) {
            if (effectiveTime != -1) {
                effectiveTime = Math.min(aLeasingTime, effectiveTime);
            }
            else {
                effectiveTime = aLeasingTime;
            }
        }
        if (effectiveTime != -1) {
            super.setLeasingTime(effectiveTime);
        }
    }

    /**
     * Checks, is this object contains draft content.
     * @return <code>true</code> if this object contains draft content.
     */
    public boolean isDraftContent() {
        return draftContent;
    }

    /**
     * Sets whether this object contains draft content.
     *
     * @param draftContent the flag if the content is drafted or not.
     */
    public void setDraftContent(boolean draftContent) {
        this.draftContent = draftContent;
    }
}
