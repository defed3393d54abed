package de.elvotec.idea.bb.iolet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * This interface wraps the different mechanisms that can be used to store session values.
 */
@RevisionInfo(
    revision = "$Revision: 61736 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public interface SessionValues extends Serializable {

    /**
     * @see java.util.Map#clear
     */
    void clear();

    /**
     * @see java.util.Map#put
     */
    Serializable put(final String key, final Serializable value);

    /**
     * @see Map#keySet
     */
    Collection<String> keySet();

    /**
     * This method creates a Java Util Map copy of this Object
     */
    Map<String, Serializable> toMap();

    /**
     * @see java.util.Map#remove
     */
    Serializable remove(String key);

    /**
     * @see java.util.Map#get
     */
    Serializable get(String key);
}
