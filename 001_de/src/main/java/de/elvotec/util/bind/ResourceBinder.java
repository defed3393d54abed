package de.elvotec.util.bind;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds resources to keys (session ids, thread infos, ...) and releases them all when the key
 * is unbound. A service of the framework (SingletonEnum.RESOURCE_BINDER); {@link #getInstance()}
 * gives the running instance.
 */
public class ResourceBinder extends DefaultService {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

	private static volatile ResourceBinder instance;

	private final Map<Object, Set<ResourceBindable>> resources = new ConcurrentHashMap<>();

	public ResourceBinder() {
		// The newest instance wins, so the framework's service replaces one made earlier by
		// getInstance.
		instance = this;
	}

	/**
	 * @return the running binder (created on first use if the framework has not yet)
	 */
	public static ResourceBinder getInstance() {
		ResourceBinder result = instance;
		if (result == null) {
			synchronized (ResourceBinder.class) {
				if (instance == null) {
					// The constructor stores itself in instance.
					new ResourceBinder();
				}
				result = instance;
			}
		}
		return result;
	}

	/**
	 * Binds the resource to the key (once; binding an equal resource again does nothing).
	 */
	public void bind(Object key, ResourceBindable resource) {
		if (key == null || resource == null) {
			return;
		}
		// The set is made atomically per key; it keeps bind order and ignores equal resources.
		resources.computeIfAbsent(key, k -> Collections.synchronizedSet(new LinkedHashSet<>())).add(resource);
	}

	/**
	 * @return the resources bound to the key (a copy; empty if none)
	 */
	public Collection<ResourceBindable> get(Object key) {
		Set<ResourceBindable> bound = key == null ? null : resources.get(key);
		if (bound == null) {
			return Collections.emptyList();
		}
		// A synchronized set must be locked by hand while it is copied.
		synchronized (bound) {
			return new ArrayList<>(bound);
		}
	}

	/**
	 * Releases all resources bound to the key; a failing resource does not stop the others.
	 */
	public void unbind(Object key) {
		// Taken out of the map first: resources bound to the key meanwhile go to a new set and
		// stay bound.
		Set<ResourceBindable> bound = key == null ? null : resources.remove(key);
		if (bound == null) {
			return;
		}
		Collection<ResourceBindable> copy;
		synchronized (bound) {
			copy = new ArrayList<>(bound);
		}
		for (ResourceBindable resource : copy) {
			try {
				resource.unbind();
			} catch (RuntimeException ex) {
				// Only RuntimeException is caught; an Error stops the remaining resources.
				logger.warn("ResourceBinder.unbind: key={}, resource={}", ex, key, resource);
			}
		}
	}

	@Override
	public void stop() {
		for (Object key : new ArrayList<>(resources.keySet())) {
			unbind(key);
		}
		super.stop();
	}
}
