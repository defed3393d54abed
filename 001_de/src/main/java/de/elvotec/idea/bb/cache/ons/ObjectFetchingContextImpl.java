/*
 * Carries the state of one object fetch for the cache: the object type fixed at construction,
 * lookup, fetch and bind switches, the session, project id, object path and bind leasing time. It
 * also holds results a fetcher writes back, such as estimated size, task keys and creation
 * penalty. Session, project id, object path and leasing time live in the inherited ValueContext
 * under string keys, and everything else is a plain field. createObjectFetcher turns the object
 * type into a fetcher, which then reads from and writes into this same context, as
 * CoaCacheFetcherWrapper, ContentDataFetcher and ObjectFetcherByIolet do.
 */
package de.elvotec.idea.bb.cache.ons;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.Requestor;

import java.util.Map;
import java.util.Set;

/**
 * Holds object-type specific compile-time knowledge about an object to fetch (hierarchically or independently).
 */
@RevisionInfo(revision = "$Revision: 67701 $", name = "$Name: 16.0.0.687_201612052302 $")

public class ObjectFetchingContextImpl extends ValueContext implements CacheConstants, ObjectFetchingContext {
    
    // Keys in the value context
    public static final String KEY_SESSION = "rdeSession";
    /**
     * These values are kept in the value context rather than in fields; the setters write them and
     * the getters read them back as String.
     */
    public static final String KEY_PROJECT_ID = "rdeProjectId";
    public static final String KEY_OBJECT_PATH = "rdeObjectPath";

    /**
     * Assigned only by the constructor; it selects the fetcher in createObjectFetcher.
     */
    private int objectType = OBJTYPE_UNKNOWN;
    /**
     * All three switches start enabled; inside this class only fetchEnabled is consulted, by
     * createObjectFetcher.
     */
    private boolean lookupEnabled = true;
    private boolean fetchEnabled = true;
    private boolean bindEnabled = true;
    /**
     * 0 matches neither SOURCE_CACHE nor SOURCE_DATABASE, so it marks a source not yet set.
     */
    private int source = 0;
    private ParameterHandler requestParameters;
    private Map<?,?> parameterMap;
    private CacheEntry<?> parent;
    /**
     * Stays -1 until a fetcher reports a size via setEstimatedBytes, as CoaCacheFetcherWrapper
     * does.
     */
    private int estimatedObjectBytes = -1;
    /**
     * Null until setTaskKeys is called; the set is held by reference.
     */
    private Set<String> taskKeys;
    /**
     * Returned by createObjectFetcher for both external and variant types; it is null if
     * setExternalFetcher was never called.
     */
    private ObjectFetcher externalFetcher;
    /**
     * UNKNOWN until a fetcher sets it; CoaCacheFetcherWrapper sets IMPOSSIBLE for server-scoped
     * entries.
     */
    private CreationPenalty penalty = CreationPenalty.UNKNOWN;
    
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getPenalty()
     */
    public CreationPenalty getPenalty() {
        return penalty;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setPenalty(de.elvotec.idea.bb.cache.CacheConstants.CreationPenalty)
     */
    public void setPenalty( CreationPenalty penalty ) {
        this.penalty = penalty;
    }
    
    /**
     * The requestor is stored under KEY_SESSION, the same key that getSession and forceSession
     * read.
     */
    public ObjectFetchingContextImpl( int objType, Requestor aSession ) {

        this.objectType = objType;
        putValue( KEY_SESSION, aSession );
                
    }
    
    public void setLookupEnabled(boolean value) {
        lookupEnabled = value;
    }
    
    public void setFetchEnabled(boolean value) {
        fetchEnabled = value;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setBindEnabled(boolean)
     */
    public void setBindEnabled(boolean value) {
        bindEnabled = value;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setBindEnabled(boolean, long)
     */
    public void setBindEnabled(boolean value, long leasingTime ) {
        // Unlike the one-argument overload, this also records the leasing time, but only when it
        // is zero or more. A negative time keeps whatever was stored before, so
        // setBindEnabled(true, 60) followed by setBindEnabled(true, -1) still reports 60.
        bindEnabled = value;
        if(leasingTime >= 0) {
            // Store the leasing time.
            putValue( KEY_BIND_LEASING_TIME, leasingTime );
        }
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#isFetchEnabled()
     */
    public boolean isFetchEnabled() {
        return fetchEnabled;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#isBindEnabled()
     */
    public boolean isBindEnabled() {
        return bindEnabled;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#isLookupEnabled()
     */
    public boolean isLookupEnabled() {
        return lookupEnabled;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getBindLeasingTime()
     */
    public long getBindLeasingTime(){
        // The long was boxed to a Long when stored, so it is read back as Long; with nothing
        // stored, the result is -1.
        Long time = getValue(KEY_BIND_LEASING_TIME, Long.class );
        return time != null ? time : -1;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getObjectType()
     */
    public int getObjectType() {
        return objectType;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getSession()
     */
    public CoaSession getSession() {
        CoaSession session = getValue( KEY_SESSION, CoaSession.class );
        return session;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#forceSession()
     */
    public CoaSession forceSession() {
        // Lazily obtains a WebletSessionPoolType.IDEA iolet session from the maintenance session
        // pool and stores it under KEY_SESSION, so later calls on this context reuse it instead of
        // drawing another.
        CoaSession session = getSession();
        if( session == null ){

            MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
            session = sessionPoolHelper.newIoletSession(WebletSessionPoolType.IDEA);
            putValue( KEY_SESSION, session );
            
        }        
        return session;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setProjectId(java.lang.String)
     */
    public void setProjectId( String id ) {
        putValue( KEY_PROJECT_ID, id );
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setObjectPath(java.lang.String)
     */
    public void setObjectPath( String path ) {
        putValue( KEY_OBJECT_PATH, path );
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getProjectId()
     */
    public String getProjectId() {
        return getValue( KEY_PROJECT_ID, String.class );
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getObjectPath()
     */
    public String getObjectPath() {
        return getValue( KEY_OBJECT_PATH, String.class );
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#createObjectFetcher()
     */
    public ObjectFetcher createObjectFetcher(){
      
      ObjectFetcher objFetcher = null;
      
      // With fetching disabled, or a type with no case here such as OBJTYPE_UNKNOWN, the result is
      // null. The two built-in types get a new fetcher on every call.
      if(isFetchEnabled()) {
        switch( getObjectType() ){
  
          case OBJTYPE_STANDARD_CONTENT:
            // The fetcher comes back without an IoletRequest; the caller must set one, or its
            // fetchObject only logs and returns null.
            objFetcher = new ObjectFetcherByIolet();
            break;

          case OBJTYPE_CONTENT_DATA:
            // This fetcher reads all its inputs from getParameterMap, so setParameterMap must have
            // been called with the blob entries.
            objFetcher = new ContentDataFetcher();
            break;

          case OBJTYPE_EXTERNAL_FETCHER:
              objFetcher = externalFetcher;
              break;

          case OBJTYPE_VARIANT_FETCHER:
              objFetcher = externalFetcher;
              break;

        }      
      }
      
      return objFetcher;
      
    }

    /**
     * Not declared in ObjectFetchingContext; callers need this class to read back what setSource
     * stored.
     */
    public int getSource() {
        return source;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setSource(int)
     */
    public void setSource(int value) {
        source = value;
    }

    public void setRequestParameters( ParameterHandler value ){
        requestParameters = value;
    }
        
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getRequestParameters()
     */
    public ParameterHandler getRequestParameters(){
      return requestParameters;
    }

    /**
     * Kept by reference; ContentDataFetcher reads its dbident, blobid, blobsize, cachekey and
     * filekey entries.
     */
    public void setParameterMap( Map<?,?> value ){
        parameterMap = value;
    }
        
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getParameterMap()
     */
    public Map<?,?> getParameterMap(){
      return parameterMap;
    }

    public void setParent( CacheEntry<?> value ){
        parent = value;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getParent()
     */
    public CacheEntry<?> getParent(){
      return parent;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setEstimatedBytes(int)
     */
    public void setEstimatedBytes(int value) {
        estimatedObjectBytes = value;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getEstimatedObjectBytes()
     */
    public int getEstimatedObjectBytes(){
        return estimatedObjectBytes;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setTaskKeys(java.util.Set)
     */
    public void setTaskKeys( Set<String> taskKeys ) {
        this.taskKeys = taskKeys;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#getTaskKeys()
     */
    public Set<String> getTaskKeys() {
        return taskKeys;
    }

    public ObjectFetcher getExternalFetcher() {
        return externalFetcher;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetchingContext#setExternalFetcher(de.elvotec.idea.bb.cache.ons.ObjectFetcher)
     */
    public void setExternalFetcher( ObjectFetcher externalFetcher ) {
        this.externalFetcher = externalFetcher;
    }

}
