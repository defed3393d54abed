package de.elvotec.idea.util;

import com.weldero.deliveryserver.configuration.model.DefaultStoreEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * The system ids (URLs of DTDs and other external entities) that XML parsing may load
 * (registry "reddot.idea.xxe.systemids"); all others are refused.
 */
public class XXEConfiguration extends DefaultStoreEntry {

	private final Set<String> systemIds;

	public XXEConfiguration(Set<String> systemIds) {
		// The set is kept, not copied: addAll changes the caller's set.
		this.systemIds = systemIds;
	}

	public void addAll(Collection<String> ids) {
		systemIds.addAll(ids);
	}

	/**
	 * @return true if the system id may be loaded
	 */
	public boolean isAllowed(String systemId) {
		// Exact string comparison; a null id is never allowed.
		return systemId != null && systemIds.contains(systemId);
	}

	public Set<String> getSystemIds() {
		// A read-only view that shows later additions.
		return Collections.unmodifiableSet(systemIds);
	}
}
