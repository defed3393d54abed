package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;

import java.rmi.server.UID;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Map URLs to static strings and the other way round.
 * <p>
 * Implements a simple LRU-Algorithm.
 * </p>
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class URLMapper {
	private final Object lockItems = new Object();

	/**
	 * The deque holds the keys in least-recently-used order, oldest first. itemMap and urlMap are
	 * the two directions of the same pairs and must change together.
	 */
	private int maxSize;
	private Deque<String> itemList;
	private Map<String, String> itemMap;
	private Map<String, String> urlMap;
	private boolean isActive;
	private String separator;

	public static URLMapper createURLMapper(final String separator) {
		// The capacity comes from a system property and defaults to 3000 pairs.
		final URLMapper result = new URLMapper(SysProp.getInteger("reddot.papp.urlmapper.size", 3000));
		result.setSeparator(separator);
		return result;
	}

	/**
	 * Creates a new URLMapper. The parameter <code>maxSize</code> gives the maximum number of url/key pairs.
	 * 
	 * @param maxSize
	 *            maximum number of url/key pairs
	 */
	public URLMapper(final int maxSize) {
		this.maxSize = maxSize;
		this.itemMap = new HashMap<String, String>();
		this.urlMap = new HashMap<String, String>();
		this.itemList = new LinkedList<String>();
		this.isActive = false;
		this.separator = null;
	}

	public String getKey(final String url) {
		String result = url;
		// When the mapper is inactive, the URL is returned unchanged and nothing is stored.
		if (isActive) {
			result = null;
			synchronized (lockItems) {
				String key = urlMap.get(url);
				if (key == null) {
					key = createKey();
					urlMap.put(url, key);
					itemMap.put(key, url);
					itemList.add(key);
					gc();
				} else {
					// Moving the key to the tail marks it as most recently used, so gc() evicts it
					// last.
					itemList.remove(key);
					itemList.add(key);
				}
				result = key;
			}
		}
		return result;
	}

	/**
	 * 
	 * @param key
	 *            the key to look up
	 * @return the URL that was mapped to the given key, or <code>null</code> if no URL belongs to the given key; the
	 *         key itself if the mapper is not active
	 */
	public String getUrl(final String key) throws NoSuchElementException {
		String result = key;
		if (isActive) {
			result = null;
			synchronized (lockItems) {
				final Object obj = itemMap.get(key);
				if (obj != null) {
					result = (String) obj;
					itemList.remove(key);
					itemList.add(key);
				}
			}
		}
		return result;
	}

	private void gc() {
		// Each insert grows the list by at most one entry, so the loop usually evicts a single
		// entry. With a maxSize of zero or less, a new key is evicted at once and cannot be
		// resolved back.
		if (itemList.size() > maxSize) {
			synchronized (lockItems) {
				while (itemList.size() > maxSize) {
					final String item = itemList.removeFirst();
					final String url = itemMap.remove(item);
					urlMap.remove(url);
				}
			}
		}
	}

	private String createKey() {
		// A UID string uses ':' between its fields. The separator replaces that character when it
		// is set.
		String result = new UID().toString();
		if (separator != null) {
			result = BasicStringTool.replace(result, ":", separator);
		}
		return result;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setIsActive(final boolean isActive) {
		this.isActive = isActive;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(final String separator) {
		this.separator = separator;
	}
}
