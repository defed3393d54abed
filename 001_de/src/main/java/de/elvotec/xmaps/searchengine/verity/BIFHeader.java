package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.searchengine.Compare;

import java.util.Date;

/**
 * BIFHeader.
 * This class represents a BIF file header entry.
 */
@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $",
              revision = "$Revision: 1.2 $")
public class BIFHeader
{
    private Date timestamp;
    private String method;
    private String action;
    private String bifFileName;
    private String collectionAlias;
    private Integer collectionIndex;
    private Integer numEntries;
    private Boolean collectionFound;
    
    /**
     * Constructor
     * @param bifFileName
     * @param timestamp
     * @param method
     * @param collectionAlias
     * @param collectionIndex
     * @param action
     * @param numEntries
     */
    public BIFHeader(final String bifFileName, final Date timestamp, final String method, final String collectionAlias, final Integer collectionIndex, final String action, final Integer numEntries)
    {
        this.bifFileName = bifFileName;
        this.timestamp = timestamp;
        this.method = method;
        this.action = action;
        this.collectionAlias = collectionAlias;
        this.collectionIndex = collectionIndex;
        this.numEntries = numEntries;
        
        /** Check whether the collection is registered in the local collection index **/
        int idxDb = VerityRegistry.getInstance().getVerityLocalCollectionIndex();
        // Looked up once at construction; later registry changes are not reflected.
        this.collectionFound = VerityRegistry.getInstance().getCollection(idxDb, collectionAlias) != null;
    }
    /** Getter, will be included in {@link Compare} */
    @Compare(comparisonId = "timestamp")
    public Date getTimestamp()
    {
        return this.timestamp;
    }
    /** Getter, will be included in {@link Compare} */
    @Compare(comparisonId = "method")
    public String getMethod()
    {
        return this.method;
    }
    /** Getter, will be included in {@link Compare} */
    @Compare(comparisonId = "action")
    public String getAction()
    {
        return this.action;
    }
    /** Getter, will be included in {@link Compare} */
    @Compare(comparisonId = "filename")
    public String getBifFileName()
    {
        return this.bifFileName;
    }
    /** Getter, will be included in {@link Compare} */
    @Compare(comparisonId = "collectionAlias")
    public String getCollectionAlias()
    {
        return this.collectionAlias;
    }
    /** Getter, will be included in {@link Compare} */
    @Compare(comparisonId = "collectionIndex")
    public Integer getCollectionIndex()
    {
        return this.collectionIndex;
    }
    /** Getter, will be included in {@link Compare} */
    @Compare(comparisonId = "numEntries")
    public Integer getNumEntries()
    {
        return this.numEntries;
    }
    /** @return true if the content collection is found in the local collection index registry */
    public Boolean getCollectionFound()
    {
        return this.collectionFound;
    }
    
    /** Decrement the number of entries by one */
    public void entryRemoved()
    {
        // Unboxes numEntries; a null count throws NullPointerException here.
        this.numEntries--;
    }
    /** Decrement the number of entries by the given count */
    public void entryRemoved(int remove)
    {
        // No lower bound; the count can become negative.
        this.numEntries-= remove;
    }
}
