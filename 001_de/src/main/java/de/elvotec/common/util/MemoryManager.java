package de.elvotec.common.util;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps track of the program's long-living maps (caches, registries) by name, so their sizes can
 * be reported. The maps are held weakly.
 */
public final class MemoryManager {

	/**
	 * LinkedHashMap keeps registration order for the report. Every access is synchronized on this
	 * map.
	 */
	private static final Map<String, WeakReference<Map<?, ?>>> MAPS = new LinkedHashMap<>();

	private MemoryManager() {
	}

	/**
	 * Registers the map under the name (replacing an earlier one of the name).
	 *
	 * @return the map
	 */
	public static <T extends Map<?, ?>> T register(String name, T map) {
		synchronized (MAPS) {
			MAPS.put(name, new WeakReference<Map<?, ?>>(map));
		}
		return map;
	}

	/**
	 * @return the registered names with the current sizes of their maps
	 */
	public static Map<String, Integer> getSizes() {
		Map<String, Integer> result = new LinkedHashMap<>();
		synchronized (MAPS) {
			// Drops names whose maps were collected. The null check below covers a map collected
			// between the two steps.
			MAPS.entrySet().removeIf(e -> e.getValue().get() == null);
			for (Map.Entry<String, WeakReference<Map<?, ?>>> entry : MAPS.entrySet()) {
				Map<?, ?> map = entry.getValue().get();
				if (map != null) {
					result.put(entry.getKey(), map.size());
				}
			}
		}
		return result;
	}
}
