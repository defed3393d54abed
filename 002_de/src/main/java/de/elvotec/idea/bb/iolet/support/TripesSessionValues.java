/*
 * Keeps session values in a Tomcat Tribes LazyReplicatedMap whose context name is the session id,
 * so the contents can be replicated across a cluster channel. Every SessionValues operation
 * delegates directly to that map, except toMap, which copies it.
 */
package de.elvotec.idea.bb.iolet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.tribes.Channel;
import org.apache.catalina.tribes.tipis.LazyReplicatedMap;

@RevisionInfo(
    revision = "$Revision: 61736 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class TripesSessionValues implements SessionValues {
    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so Java serialization of this object leaves the replicated map out.
     */
    private final transient LazyReplicatedMap<String, Serializable> map;

    public TripesSessionValues(final String sessionId) {
        Channel channel = null;
        // The session id becomes the replicated map's context name, and the timeout argument is 0.
        this.map = new LazyReplicatedMap<String, Serializable>(null, channel, 0, sessionId, null);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Serializable put(final String key, final Serializable value) {
        return map.put(key, value);
    }

    @Override
    public Collection<String> keySet() {
        return map.keySet();
    }

    @Override
    public Map<String, Serializable> toMap() {
        // Copies the entries into a new HashMap, so later puts or removes on either map don't show
        // up in the other.
        return new HashMap<String, Serializable>(map);
    }

    @Override
    public Serializable remove(final String key) {
        return map.remove(key);
    }

    @Override
    public Serializable get(final String key) {
        return map.get(key);
    }
}
