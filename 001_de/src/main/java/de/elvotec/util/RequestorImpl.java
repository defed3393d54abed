/*
 * Describes a requestor that is no session by a fixed id, name and type; it serves texts in the
 * default locale and creates its per-requestor cache on first use.
 */
package de.elvotec.util;

import de.elvotec.idea.bb.cache.SmallCache;

import java.io.Serializable;

/**
 * A requestor that is no session, such as a service or a background thread.
 */
public class RequestorImpl implements Requestor, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final RequestorType requestorType;
	/**
	 * Transient, so after deserialization it is null and getCache builds a fresh cache named after
	 * the same id.
	 */
	private transient SmallCache cache;

	public RequestorImpl(String id, String name, RequestorType requestorType) {
		this.id = id;
		this.name = name;
		this.requestorType = requestorType;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public RequestorType getRequestorType() {
		return requestorType;
	}

	/**
	 * @return the texts in the program's default language
	 */
	@Override
	public de.elvotec.idea.util.i18n.CisResourceBundle getResourceBundle() {
		return de.elvotec.idea.util.i18n.CisResourceBundleImpl.getBundle(de.elvotec.common.util.LocaleUtils.getDefaultLocale());
	}

	@Override
	public synchronized SmallCache getCache() {
		if (cache == null) {
			cache = new SmallCache("requestor:" + id);
		}
		return cache;
	}

	@Override
	public String toString() {
		return "Requestor[" + id + ", " + name + ", " + requestorType + "]";
	}
}
