/*
 * Keeps session values per thread. Most keys live in a thread-local map, which each thread gets
 * fresh and empty. Keys listed in PUBLICNAMES go instead to one concurrent map that every thread
 * using this instance shares. After touching the thread-local map, most calls register this
 * instance with ResourceBinder under the current thread info. unbind drops the calling thread's
 * map, so values written in one thread are not seen by another.
 */
package de.elvotec.idea.bb.iolet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.util.bind.ResourceBindable;
import de.elvotec.util.bind.ResourceBinder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RevisionInfo( revision = "$Revision: 61736 $", name = "$Name: 16.0.0.687_201612052302 $" )
public class NonPublicIdSessionValues implements SessionValues, ResourceBindable {

    /**
     * For serialisation.
     */
    private static final long serialVersionUID = 0x1;

    /**
     * Static, so every instance in one thread shares the same map. initialValue creates an empty
     * HashMap on the first get in each thread, and again after unbind has removed it.
     */
    private static final ThreadLocal<SessionValues> sessionValues = new ThreadLocal<SessionValues>() {
        @Override
        protected SessionValues initialValue() {
            return new MapSessionValues(new HashMap<String, Serializable>());
        }
    };
    /**
     * Defines functional session attributes which can be used concurrently.
     */
    private static final Set<String> PUBLICNAMES = new HashSet<String>(Arrays.asList("rde-rd:toBeInvalidated"));

    /**
     * To access public values concurrently (without the need to synchronize on the whole set of values).
     */
    private final SessionValues publicValues = new MapSessionValues( new ConcurrentHashMap<String, Serializable>() );

    public void unbind() {
        sessionValues.remove();
    }
    private void bind() {
        ResourceBinder.getInstance().bind( ThreadCenter.getThreadInfo(), this );
    }
    @Override
    public void clear() {
        sessionValues.get().clear();
        bind();
    }
    @Override
    public Serializable put( String key, Serializable value ) {
        // Only "rde-rd:toBeInvalidated" takes the shared branch, and that branch skips bind.
        if ( PUBLICNAMES.contains( key ) ) {
            return publicValues.put( key, value );
        } else {
            Serializable result = sessionValues.get().put( key, value );
            bind();
            return result;
        }
    }
    @Override
    public Collection<String> keySet() {
        HashSet<String> result = new HashSet<String>( sessionValues.get().keySet() );
        bind();
        result.addAll( publicValues.keySet() );
        return result;
    }
    @Override
    public Map<String, Serializable> toMap() {
        Map<String, Serializable> result = sessionValues.get().toMap();
        bind();
        result.putAll( publicValues.toMap() );
        return result;
    }
    @Override
    public Serializable remove( String key ) {
        // Removes the key from both maps but returns only the thread-local result. A key kept only
        // in the shared map therefore yields null here even when it was present.
        publicValues.remove( key );
        Serializable result = sessionValues.get().remove( key );
        bind();
        return result;
    }
    @Override
    public Serializable get( String key ) {
        if ( PUBLICNAMES.contains( key ) ) {
            return publicValues.get( key );
        } else {
            Serializable result = sessionValues.get().get( key );
            bind();
            return result;
        }
    }
}
