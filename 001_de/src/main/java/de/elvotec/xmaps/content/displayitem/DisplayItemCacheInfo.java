/*
 * Pairs a ContentDisplayItem with a flag saying whether it came from the cache rather than being
 * newly built; both values are set in the constructor and can be changed through setters.
 */
package de.elvotec.xmaps.content.displayitem;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DisplayItemCacheInfo {

	private boolean fromCache;

	private ContentDisplayItem displayItem;

	public DisplayItemCacheInfo(ContentDisplayItem displayItem, boolean fromCache) {
		this.fromCache = fromCache;
		this.displayItem = displayItem;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void setFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}

	public ContentDisplayItem getDisplayItem() {
		return displayItem;
	}

	public void setDisplayItem(ContentDisplayItem displayItem) {
		this.displayItem = displayItem;
	}

}
