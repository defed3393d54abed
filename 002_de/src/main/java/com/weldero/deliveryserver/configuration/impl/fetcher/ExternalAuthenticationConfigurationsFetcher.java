/*
 * Gathers the active external authentication configurations into an
 * ExternalAuthenticationConfigurations entry. Each child of the external authentication registry
 * node is read through a handler scoped to that child and parsed into a configuration named after
 * it. Only configurations that report themselves active are kept.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.authentication.api.ExternalAuthenticationConfiguration;
import com.weldero.deliveryserver.authentication.api.ExternalAuthenticationConfigurations;
import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(
    revision = "$Revision: 65568 $", 
    name = "$Name: 16.0.0.687_201612052302 $")
public class ExternalAuthenticationConfigurationsFetcher implements DBStoreEntryFetcher {

	private final RegistryService registryService;

	public ExternalAuthenticationConfigurationsFetcher(RegistryService registryService) {
		this.registryService = registryService;
	}

	@Override
	public DBStoreEntry fetch() {
		// Keeps the order in which getChildren yields names. Inactive entries are left out, so the
		// list may end up empty.
		final List<ExternalAuthenticationConfiguration> configurations = new ArrayList<ExternalAuthenticationConfiguration>();
		ParameterHandler handler = registryService
				.getParameterHandler("reddot.idea.auth.externalauthentication");
		for (String name : handler.getChildren("")) {
			// The scoped handler lets the configuration read its keys relative to this child's
			// node.
			ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, name);
			ExternalAuthenticationConfiguration configuration = new ExternalAuthenticationConfiguration(name,
					childHandler);
			if (configuration.isActive()) {
				configurations.add(configuration);
			}
		}

		return new ExternalAuthenticationConfigurations(configurations);
	}

}
