/*
 * Looks up tagging configurations for one project in the shared database data store, which it
 * finds through the startup discovery singleton. The project id of the held database identifier
 * selects a map from configuration name to configuration, and the public methods filter that map
 * by name and by the active flag. Nothing is cached, so every call reads the store again and
 * changes there show on the next call.
 */
package de.elvotec.liveserver.tagging.impl;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.tagging.api.TaggingConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of LiveServer-side tagging configuration service.
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TaggingConfigurationServiceImpl implements TaggingConfigurationService {

	/**
	 * Logical database identifier.
	 */
	private DBIdent dbIdent;

	/**
	 * Creates the tagging configuration service.
	 * @param dbIdent Logical database identifier.
	 */
	public TaggingConfigurationServiceImpl(DBIdent dbIdent) {
		this.dbIdent = dbIdent;
	}

	/**
	 * Returns null both for an unknown name and, when activeOnly is true, for an inactive
	 * configuration, so callers cannot tell these two cases apart.
	 */
	@Override
	public TaggingConfiguration getTaggingConfiguration(String configName,
	        boolean activeOnly) {
		Map<String, TaggingConfiguration> configurations = getTaggingConfigurationsFromRegistry();
		
		TaggingConfiguration result = configurations.get(configName);
		
		if(result != null &&
		   activeOnly &&
		   !result.isActive()) {
			result = null;
		}
		
		return result;
	}

	/**
	 * The no-argument form lists active configurations only.
	 */
	public List<TaggingConfiguration> getTaggingConfigurations() { 
		List<TaggingConfiguration> result = getTaggingConfigurations(true);
		
		return result;
	}

	public List<TaggingConfiguration> getTaggingConfigurations(
	        boolean activeOnly) {
		// A new list is built on each call, and its order follows the iteration order of the map's
		// values.
		List<TaggingConfiguration> result = new ArrayList<TaggingConfiguration>();
		
		Map<String, TaggingConfiguration> configurations = getTaggingConfigurationsFromRegistry();
		
		for(TaggingConfiguration configuration : configurations.values()) {
			if(activeOnly &&
			   !configuration.isActive()) {
				continue;
			}
			
			result.add(configuration);
		}
		
		return result;
	}

	/**
	 * Returns map of tagging configurations stored in LiveServer's global dbregistry.
	 * @return map of tagging configurations.
	 */
	private Map<String, TaggingConfiguration> getTaggingConfigurationsFromRegistry() {
		DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
		
		TaggingConfigurations datas = dataStore.get(TaggingConfigurations.class);
		
		Map<String, TaggingConfiguration> result = datas.get(dbIdent.getProjectId());
		
		// A project with no entry yields an empty immutable map, so callers get an empty list or
		// null instead of a NullPointerException.
		if(result == null) {
			result = Collections.emptyMap();
		}
		
		return result;
	}

}
