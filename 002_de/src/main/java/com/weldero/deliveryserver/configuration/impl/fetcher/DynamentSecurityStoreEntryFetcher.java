/*
 * Collects each project's dynament security declarations into one DynamentSecurityStoreEntry.
 * Every child name of the projects registry subtree is taken as a project name.
 * DynamentSecurityHandler reads that project's security attribute and turns it into a map of
 * declarations, which is stored under the project name.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.dynament.security.DynamentSecurityDeclaration;
import de.elvotec.xmaps.dynament.security.DynamentSecurityHandler;
import de.elvotec.xmaps.dynament.security.DynamentSecurityStoreEntry;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(
    revision = "$Revision: 65570 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class DynamentSecurityStoreEntryFetcher implements DBStoreEntryFetcher {
	private final RegistryService registryService;

	public DynamentSecurityStoreEntryFetcher(RegistryService registryService) {
		this.registryService = registryService;
	}

	@Override
	public DBStoreEntry fetch() {
		// The outer key is the project name. The inner map is stored exactly as
		// getMapDynamentDeclaration returns it.
		Map<String, Map<String, DynamentSecurityDeclaration>> securityConfigurations = new HashMap<String, Map<String, DynamentSecurityDeclaration>>();
		ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.xmaps.projects");
		// The registry is used only to list project names. The declarations themselves come from
		// static DynamentSecurityHandler calls.
		for (String projectName : parameterHandler.getChildren("")) {
			Map<String, DynamentSecurityDeclaration> mapDynamentDeclaration = DynamentSecurityHandler
					.getMapDynamentDeclaration(DynamentSecurityHandler
							.getDynamentSecurityAttribute(projectName));
			securityConfigurations.put(projectName, mapDynamentDeclaration);
		}
		return new DynamentSecurityStoreEntry(securityConfigurations);
	}

}
