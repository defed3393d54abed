/*
 * Immutable-field, serializable event holding a source name, a type name and any data object,
 * stamped with its creation time; EventService hands such events to its listeners.
 */
package de.elvotec.common.util.event;

import java.io.Serializable;

/**
 * An event: its source, its type and its data.
 */
public class DefaultEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String source;
	private final String type;
	private final Object data;
	/**
	 * Taken in milliseconds when the object is constructed, not when it is broadcast, and not
	 * shown by toString.
	 */
	private final long time = System.currentTimeMillis();

	public DefaultEvent(String source, String type, Object data) {
		this.source = source;
		this.type = type;
		this.data = data;
	}

	public String getSource() {
		return source;
	}

	public String getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "Event[" + source + ", " + type + ", " + data + "]";
	}
}
