/*
 * Assembles cookie settings for the system level and for each registered project into one
 * CookieConfigurations entry. The system configuration is built first under the key CookieHandler
 * derives from a null project id. Each child of the projects registry subtree then gets its own
 * configuration, or reuses the system one when it asks to. All keys come from
 * CookieHandler.getCookieConfigurationCacheKey, so lookups must use that same key function.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.CookieConfiguration;
import de.elvotec.idea.bb.attr.CookieConfigurations;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(
    revision = "$Revision: 65568 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class CookieConfigurationsFetcher implements DBStoreEntryFetcher {

	private final RegistryService registryService;

	public CookieConfigurationsFetcher(RegistryService registryService) {
		this.registryService = registryService;
	}

	@Override
	public DBStoreEntry fetch() {
		// Maps cache keys to configurations; the key for a null project id stands for the system
		// level.
		Map<String, CookieConfiguration> projectCookieConfigurationCache = new HashMap<String, CookieConfiguration>();
		String cacheKey = CookieHandler.getCookieConfigurationCacheKey(null);
		ParameterHandler systemConfiguration = registryService.getParameterHandler(CookieHandler
				.getRegistryAttributePrefix(null));
		CookieConfiguration systemCookieConfiguration = new CookieConfiguration(null, systemConfiguration);
		projectCookieConfigurationCache.put(cacheKey, systemCookieConfiguration);
		ParameterHandler handler = registryService.getParameterHandler("reddot.xmaps.projects");
		// Each child name is taken as a project id, and the project's settings are read through a
		// handler scoped to that child.
		for (String projectId : handler.getChildren("")) {
			ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, projectId);
			cacheKey = CookieHandler.getCookieConfigurationCacheKey(projectId);
			CookieConfiguration cookieConfiguration = new CookieConfiguration(projectId, childHandler);
			// A project that opts into the system settings maps to the very same system object.
			// For example, if projects A and B are both flagged, both keys point to one shared
			// instance and their own parsed settings are dropped.
			if (cookieConfiguration.isUseSystemConfiguration()) {
				projectCookieConfigurationCache.put(cacheKey, systemCookieConfiguration);
			} else {
				projectCookieConfigurationCache.put(cacheKey, cookieConfiguration);
			}
		}
		return new CookieConfigurations(projectCookieConfigurationCache);
	}

}
