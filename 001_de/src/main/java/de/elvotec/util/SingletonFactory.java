package de.elvotec.util;

import de.elvotec.cache.FetchException;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that creates one object per key on first use and keeps it. Subclasses give the
 * class of a key ({@link #getSingletonClass(Object)}, created with its no-argument constructor)
 * or create the object themselves ({@link #fetch(Object)}).
 *
 * @param <K> the key type
 * @param <V> the type of the objects
 */
public abstract class SingletonFactory<K, V> extends DefaultService {

	/**
	 * ConcurrentHashMap: a null key makes lookup throw NullPointerException.
	 */
	private final Map<K, V> singletons = new ConcurrentHashMap<>();

	@Override
	public void init(ServiceInitContext initcontext) {
		super.init(initcontext);
		singletons.clear();
	}

	@Override
	public void destroy() {
		singletons.clear();
		super.destroy();
	}

	/**
	 * @return the object of the key, created on first use
	 * @throws FetchException if it cannot be created
	 */
	public V lookup(K key) {
		V result = singletons.get(key);
		if (result == null) {
			// One lock for all keys: only one fetch runs at a time, and a slow one holds up
			// lookups of every key not yet created.
			synchronized (singletons) {
				result = singletons.get(key);
				if (result == null) {
					try {
						result = fetch(key);
					} catch (FetchException ex) {
						// Passed on unchanged; other exceptions are wrapped. A failed or null
						// fetch stores nothing, so the next lookup tries again.
						throw ex;
					} catch (Exception ex) {
						throw new FetchException("no object for key " + key, ex);
					}
					if (result == null) {
						throw new FetchException("no object for key " + key);
					}
					singletons.put(key, result);
				}
			}
		}
		return result;
	}

	/**
	 * Creates the object of the key; by default an instance of {@link #getSingletonClass(Object)}.
	 */
	protected V fetch(K key) throws Exception {
		return getSingletonClass(key).getDeclaredConstructor().newInstance();
	}

	/**
	 * @return the class of the object of the key
	 * @throws IllegalArgumentException if the factory knows no class for the key
	 */
	protected Class<V> getSingletonClass(K key) throws Exception {
		throw new IllegalArgumentException("no class for key " + key);
	}
}
