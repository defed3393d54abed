/*
 * Returns the first active OtdsAuthenticationConfiguration among the children of its registry node
 * as the store entry. Each child is parsed through a handler scoped to it, and the search stops at
 * the first one that reports active.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.authentication.api.OtdsAuthenticationConfiguration;
import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

@RevisionInfo(
    revision = "$Revision: 65568 $", 
    name = "$Name: 16.0.0.687_201612052302 $")
public class OtdsAuthenticationConfigurationFetcher implements DBStoreEntryFetcher {

	private final RegistryService registryService;

	public OtdsAuthenticationConfigurationFetcher(RegistryService registryService) {
		this.registryService = registryService;
	}

	@Override
	public DBStoreEntry fetch() {
		// Stays null when there are no children or none is active, so fetch returns null in that
		// case.
		OtdsAuthenticationConfiguration result = null;
		ParameterHandler handler = registryService.getParameterHandler("reddot.idea.auth.otdsauthentication");
		for (String name : handler.getChildren("")) {
			ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, name);
			OtdsAuthenticationConfiguration configuration = new OtdsAuthenticationConfiguration(name,
					childHandler);
			if (configuration.isActive()) {
				result = configuration;
				// Later active children are never examined, so the one chosen depends on the order
				// in which getChildren returns names.
				break;
			}
		}
		return result;
	}

}
