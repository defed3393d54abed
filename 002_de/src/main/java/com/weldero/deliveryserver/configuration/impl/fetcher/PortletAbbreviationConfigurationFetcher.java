/*
 * Copies every parameter of the portlet abbreviation registry node into a bidirectional map and
 * wraps it in a PortletAbbreviationConfiguration, so the key-value pairs can be looked up in both
 * directions.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.portlet.PortletAbbreviationConfiguration;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

@RevisionInfo(
    revision = "$Revision: 65568 $", 
    name = "$Name: 16.0.0.687_201612052302 $")
public class PortletAbbreviationConfigurationFetcher implements DBStoreEntryFetcher {

	private final RegistryService registryService;

	public PortletAbbreviationConfigurationFetcher(RegistryService registryService) {
		this.registryService = registryService;
	}

	@Override
	public DBStoreEntry fetch() {
		ParameterHandler ph = registryService.getParameterHandler("reddot.idea.portletabbr");
		// DualHashBidiMap keeps values unique. Putting a value that another key already holds
		// removes that older key, so a to x followed by b to x leaves only b to x.
		BidiMap map = new DualHashBidiMap();
		// Iterating the handler yields its parameter keys, and each key is paired with its value.
		for (String key : ph) {
			map.put(key, ph.getParameter(key));
		}
		return new PortletAbbreviationConfiguration(map);
	}

}
