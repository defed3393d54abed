/*
 * Layers a second handler over a source handler so that changes never reach the source. Reads ask
 * the proxy handler first and fall back to the original only when the key has not been removed
 * through this handler. The overridden writes and removals touch only the proxy handler and the
 * removed set. Setting a key again takes it back out of that set. Iteration merges the names of
 * both layers, and getChanges reports the proxy contents plus the removed keys.
 */
package de.elvotec.idea.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameter handler that reads from the original handler but keeps all changes in a proxy
 * handler, so the original stays unchanged. {@link #reset()} drops the changes.
 */
public class ProxyParameterHandler extends AbstractParameterHandler implements ParameterHandlerWrapper {

	private static final long serialVersionUID = 1L;

	private ParameterHandler originalParameters;
	private ParameterHandler proxyParameters;
	/**
	 * Keys removed through this handler; they hide the original's values until the key is set
	 * again.
	 */
	private final Set<String> removed = ConcurrentHashMap.newKeySet();

	public ProxyParameterHandler(ParameterHandler originalParameters) {
		// The default proxy is an empty map-backed handler over a ConcurrentHashMap.
		this(originalParameters, new MapParameterHandler(new ConcurrentHashMap<>()));
	}

	public ProxyParameterHandler(ParameterHandler originalParameters, ParameterHandler proxyParameters) {
		this.originalParameters = originalParameters;
		this.proxyParameters = proxyParameters;
	}

	@Override
	public ParameterHandler getParameterHandler() {
		return originalParameters;
	}

	public void setOriginalParameters(ParameterHandler originalParameters) {
		this.originalParameters = originalParameters;
	}

	public ParameterHandler getProxyParameters() {
		return proxyParameters;
	}

	public void setProxyParameters(ParameterHandler proxyParameters) {
		this.proxyParameters = proxyParameters;
		// Removal marks belong to the changes of the previous proxy, so they are dropped together
		// with it.
		removed.clear();
	}

	/**
	 * Drops all changes.
	 */
	public void reset() {
		// The keys are copied to an array first, so removing them does not happen while iterating
		// the map being changed.
		for (String key : proxyParameters.getParameters().keySet().toArray(new String[0])) {
			proxyParameters.removeParameter(key);
		}
		removed.clear();
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		return ParameterHandlerConstants.ParameterHandlerType.PROXY;
	}

	@Override
	public String[] getParameterValues(String key) {
		String[] values = proxyParameters.getParameterValues(key);
		// Suppose "a" was removed here. The proxy then returns null and "a" is in removed, so null
		// is returned even if the original still has "a".
		if (values == null && !removed.contains(key) && originalParameters != null) {
			values = originalParameters.getParameterValues(key);
		}
		return values;
	}

	@Override
	public String[] getParameterValuesDecrypted(String key) {
		// Proxy values are returned as stored; only values taken from the original are decrypted.
		String[] values = proxyParameters.getParameterValues(key);
		if (values == null && !removed.contains(key) && originalParameters != null) {
			values = originalParameters.getParameterValuesDecrypted(key);
		}
		return values;
	}

	@Override
	public String[] setParameter(String key, String[] values) {
		// The old values are read before the change, so they come from the merged view of proxy or
		// original.
		String[] old = getParameterValues(key);
		if (values == null) {
			proxyParameters.removeParameter(key);
			removed.add(key);
		} else {
			proxyParameters.setParameter(key, values);
			removed.remove(key);
		}
		return old;
	}

	@Override
	public String[] removeParameter(String key) {
		String[] old = getParameterValues(key);
		proxyParameters.removeParameter(key);
		removed.add(key);
		return old;
	}

	@Override
	public Iterator<String> iterator() {
		Set<String> names = new LinkedHashSet<>();
		if (originalParameters != null) {
			Iterator<String> it = originalParameters.iterator();
			while (it.hasNext()) {
				names.add(it.next());
			}
		}
		// Removed names are dropped before the proxy names are added, so a name set again in the
		// proxy reappears; the LinkedHashSet lists original names first, without duplicates.
		names.removeAll(removed);
		Iterator<String> it = proxyParameters.iterator();
		while (it.hasNext()) {
			names.add(it.next());
		}
		return names.iterator();
	}

	@Override
	public boolean isPasswordFlag(String key) {
		// True if either the value from super or the original handler reports the flag.
		return super.isPasswordFlag(key) || (originalParameters != null && originalParameters.isPasswordFlag(key));
	}

	@Override
	public boolean isReadOnlyFlag(String key) {
		return super.isReadOnlyFlag(key) || (originalParameters != null && originalParameters.isReadOnlyFlag(key));
	}

	@Override
	public boolean isPersistentFlag(String key) {
		return super.isPersistentFlag(key) || (originalParameters != null && originalParameters.isPersistentFlag(key));
	}

	/**
	 * @return the changed parameters (removed ones with null values)
	 */
	public Map<String, String[]> getChanges() {
		// A copy, so callers cannot change the proxy through it; removed keys are put in with null
		// values.
		Map<String, String[]> result = new java.util.LinkedHashMap<>(proxyParameters.getParameters());
		for (String key : removed) {
			result.put(key, null);
		}
		return result;
	}
}
