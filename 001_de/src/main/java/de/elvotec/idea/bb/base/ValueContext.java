package de.elvotec.idea.bb.base;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of named values handed through a processing (request, dynament, naming service, ...).
 * Subclasses add values from other sources by overriding {@link #getValue(String)}.
 */
public class ValueContext {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private final Map<String, Object> values;

	public ValueContext() {
		this(null);
	}

	/**
	 * @param aValues the initial values, copied
	 */
	public ValueContext(Map<String, Object> aValues) {
		// Copied into a map of this context's own, so later changes to the given map do not reach
		// it.
		values = new HashMap<String, Object>();
		if (aValues != null) {
			values.putAll(aValues);
		}
	}

	/**
	 * @return the value of the name, null if there is none
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(String aName) {
		// Every access locks the map, so one context may be shared between threads.
		synchronized (values) {
			return (T) values.get(aName);
		}
	}

	/**
	 * @return the value of the name if it has the given type, else null
	 */
	public <T> T getValue(String aName, Class<T> aType) {
		Object value = getValue(aName);
		// A value of another type gives null, just as a missing one does. A null type throws
		// NullPointerException.
		return aType.isInstance(value) ? aType.cast(value) : null;
	}

	/**
	 * Stores the value under the name; a null value removes the name.
	 */
	public void putValue(String aName, Object aValue) {
		synchronized (values) {
			// Null is never stored, so a null from the map always means the name is absent.
			if (aValue == null) {
				values.remove(aName);
			} else {
				values.put(aName, aValue);
			}
		}
	}

	public void removeValue(String aName) {
		synchronized (values) {
			values.remove(aName);
		}
	}

	/**
	 * @return the names of the values stored in this context
	 */
	public Enumeration<String> keys() {
		synchronized (values) {
			// The keys are copied under the lock, so the enumeration neither sees nor fails on
			// later changes.
			return Collections.enumeration(new java.util.ArrayList<String>(values.keySet()));
		}
	}

	/**
	 * @return the names of the values stored in this context
	 */
	public Iterator<String> keysIterator() {
		synchronized (values) {
			return new java.util.ArrayList<String>(values.keySet()).iterator();
		}
	}

	/**
	 * Writes the names and values of this context to the debug log.
	 */
	public void reportToLog() {
		if (logger.isDebugEnabled()) {
			synchronized (values) {
				for (Map.Entry<String, Object> entry : values.entrySet()) {
					logger.debug("{}: {}={}", getClass().getSimpleName(), entry.getKey(), entry.getValue());
				}
			}
		}
	}

	@Override
	public String toString() {
		synchronized (values) {
			return getClass().getSimpleName() + values.keySet();
		}
	}
}
