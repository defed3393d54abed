package de.elvotec.idea.bb.cache.ons;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.util.ParameterHandler;

import java.util.Map;
import java.util.Set;

/**
 * Per-fetch state shared between the cache and an ObjectFetcher: type, session, parameters and the
 * hints the fetcher reports back.
 */
@RevisionInfo(revision = "$Revision: 67701 $", name = "$Name: 16.0.0.687_201612052302 $")

public interface ObjectFetchingContext {
    
    /**
     * Indicates an object of unknown type.
     */
    public static final int OBJTYPE_UNKNOWN = 0;
    
    /**
     * Indicates a content object to fetch by IOlet.
     */
    public static final int OBJTYPE_STANDARD_CONTENT = 2;
    
    /**
     * Indicates a contentData object (BLOB).
     */
    public static final int OBJTYPE_CONTENT_DATA = 6;
    
    /**
     * Indicates an object to fetch by external fetcher
     */
    public static final int OBJTYPE_EXTERNAL_FETCHER = 7;
    
    /**
     * Indicates an object to fetch by external fetcher, represents a variant of different object type
     */
    public static final int OBJTYPE_VARIANT_FETCHER = 8;
    
    /**
     * Indicates an object to have been fetched from cache. Non-volatile.
     */
    public static final int SOURCE_CACHE = 1;
    
    /**
     * Indicates an object that has been fetched from database. Non-volatile.
     */
    public static final int SOURCE_DATABASE = 2;
    
    /**
     * Key in the value context holding the bind leasing time
     */
    public static final String KEY_BIND_LEASING_TIME = "rdeBindLeasingTime";
    
    /**
     * Enables or disables binding and records the leasing time; the implementation ignores
     * negative times.
     */
    public void setBindEnabled(boolean enable, long leasingTime);

    /**
     * Gets the leasing time value set to the context.
     * @return The value corresponding to KEY_BIND_LEASING_TIME;<b>-1</b> if not present
     */
    public long getBindLeasingTime();

    /**
     * Gets the type of the object to fetch.
     * 
     * @return The value of the hint; OBJTYPE_UNKNOWN if not set.
     */
    public int getObjectType();
    
    /**
     * Sets where the object has been fetched from.
     */
    public void setSource(int data);

    /**
     * Gets details about the environment (usually the request parameters) to report if according error.
     * 
     * @return Some additional information.
     */
    public ParameterHandler getRequestParameters();

    /**
     * Gets the immediate parent of a hierarchically fetched object (maybe from the cache).
     * 
     * @return The parent cache entry (possibly null for top level objects).
     */
    public CacheEntry<?> getParent();

    /**
     * Holds the number of bytes, the object itself occupies.
     */
    public void setEstimatedBytes( int value );
            
    /**
     * Returns the size of memory which the value would occupy when stored in cache.
     * 
     * @return An estimated structure size in bytes.
     */
    public int getEstimatedObjectBytes();
    
    /**
     * Changes only the flag and leaves any stored leasing time in place.
     */
    public void setBindEnabled( boolean value );

    public boolean isBindEnabled();

    public CoaSession getSession();

    /**
     * Returns the session used for fetching. If none is set, a new session is retrieved
     * from the session pool and stored in the context.
     */
    public CoaSession forceSession();

    /**
     * Raw map read by fetchers such as ContentDataFetcher; the keys depend on the object type.
     */
    public Map getParameterMap();

    public String getProjectId();

    /**
     * Returns an additional, type-specific value, referenced by an arbitrary key.
     * 
     * @param  key   A key to determine the value to get.
     * @return The value stored at <code>key</code>.
     */   
    public <T> T getValue( String key );
    
    public void setProjectId(String pId);

    public void setObjectPath(String path);

    public String getObjectPath();

    /**
     * When false, createObjectFetcher returns null.
     */
    public boolean isFetchEnabled();

    /**
     * Creates the fetcher for the object type.
     * 
     * @return The fetcher; <code>null</code> if fetching is disabled or the type has none.
     */
    public ObjectFetcher createObjectFetcher();

    public boolean isLookupEnabled();

    /**
     * Sets an object fetcher for the content fetch when called from proxy (i.e. external fetcher)
     *
     * @param fetcher The fetcher used for external and variant object types.
     */
    public void setExternalFetcher(ObjectFetcher fetcher);


    /**
     * Starts as UNKNOWN in the implementation until a fetcher sets it.
     */
    public CacheConstants.CreationPenalty getPenalty();

    public void setPenalty( CacheConstants.CreationPenalty value );

    /**
     * Task keys derived from the entry's dependencies; null until a fetcher sets them.
     */
    public Set<String> getTaskKeys();

    public void setTaskKeys(Set<String> taskKeys);
    
    public void putValue( String key, Object value );

}
