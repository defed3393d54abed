/*
 * Keyed store of CookieConfiguration objects on top of MapStoreEntry; it adds no behaviour beyond
 * passing the given map to the superclass.
 */
package de.elvotec.idea.bb.attr;

import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;

/**
 * Map object store for {@link CookieConfiguration}s.
 *  
 * @see CookieConfiguration
 * 
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65568 $")
public class CookieConfigurations extends MapStoreEntry<String, CookieConfiguration>  {

	public CookieConfigurations(Map<String, CookieConfiguration> data) {
		super(data);
	}

}
