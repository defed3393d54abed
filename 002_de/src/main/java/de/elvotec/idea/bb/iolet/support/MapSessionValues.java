/*
 * Adapts a caller-supplied Map to SessionValues by handing each call straight to that map. Thread
 * safety and null handling therefore depend on the map passed in.
 */
package de.elvotec.idea.bb.iolet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(
        revision="$Revision: 61736 $",
        name="$Name: 16.0.0.687_201612052302 $"
)
public class MapSessionValues implements SessionValues {
    /**
     * For serialisation.
     */
    private static final long serialVersionUID = 0x1;
    private final Map<String, Serializable> store;
    public MapSessionValues(Map<String, Serializable> store) {
        this.store = store;
    }
    @Override
    public void clear() {
        store.clear();
   }
    @Override
    public Serializable put(String key, Serializable value) {
        return store.put(key, value);
    }
    @Override
    public Collection<String> keySet() {
        return store.keySet();
    }
    @Override
    public Map<String, Serializable> toMap() {
        // Returns a new HashMap snapshot, so callers may change it without touching the store.
        // keySet, by contrast, hands out the store's live key view.
        return new HashMap<String, Serializable>(store);
    }
    @Override
    public Serializable remove(String key) {
        return store.remove(key);
    }
    @Override
    public Serializable get(String key) {
        return store.get(key);
    }
}
