package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Key-value store with Serializable values. Iterating yields only the keys; read values through
 * getAttribute. setAttribute and removeAttribute return the previous value or null. getType tags
 * the underlying source, so a ParameterHandler can keep defaults specific to that source.
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface ParameterData extends Iterable<String> {

    /**
     * This method returns the value for a parameter/property key.
     * @param key the property to read
     * @return the value of the supplied key or <code>null</code>
     */
    public abstract Serializable getAttribute(String key);

    /**
     * This method sets or overwrites a value for a parameter/property key.
     * @param key the property to set or overwrite
     * @param data the new value
     * @return the previous value of the supplied key or <code>null</code>
     * if there was no previous value.
     */
    public abstract Serializable setAttribute(String key, Serializable data);

    /**
     * Removes a parameter/property value from the underlying data object
     * @param key the key to remove
     * @return the prvious property value or NULL
     */
    public abstract Serializable removeAttribute(String key);

    /**
     * An iterator over all keys present in the underlying data object
     * @return an iterator over all property keys in the underlying data object
     */
    public abstract Iterator<String> iterator();

    /**
     * This method returns a type tag for the underlying data object. The end users of the
     * {@link ParameterHandler} may store default values significant for the underlying data
     * source. This type tag may be used to store and retrieve specific values in this
     * package form while the default values applicable in a {@link ParameterHandler}
     * do not apply.
     * @return a unqioue type tag for the underlying data object.
     */
    public abstract ParameterHandlerConstants.ParameterHandlerType getType();

}
