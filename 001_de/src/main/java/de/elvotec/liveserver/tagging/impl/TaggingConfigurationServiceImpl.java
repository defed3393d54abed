/*
 * Looks up the tagging configurations of one project in a shared registry data store. The store
 * holds a map from project id to a map from configuration name to configuration, and the project
 * id comes from the DBIdent given at construction. getTaggingConfiguration returns one named
 * configuration, and getTaggingConfigurations collects only the active ones.
 */
package de.elvotec.liveserver.tagging.impl;

import com.weldero.deliveryserver.configuration.api.RegistryDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.liveserver.tagging.api.TaggingConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RevisionInfo(
	revision="$Revision: 1.13 $", 
	name="$Name: 11.0.0.329_201201102318 $")
public class TaggingConfigurationServiceImpl implements TaggingConfigurationService {

	/**
	 * Its project id selects which project's configurations every lookup sees.
	 */
	private DBIdent dbIdent;
	
	public TaggingConfigurationServiceImpl(DBIdent dbIdent) {
		this.dbIdent = dbIdent;
	}
	
	/* (non-Javadoc)
	 * @see de.elvotec.liveserver.tagging.api.TaggingConfigurationService#getTaggingConfiguration(java.lang.String, boolean)
	 */
	public TaggingConfiguration getTaggingConfiguration(String configName, boolean activeOnly) {
		TaggingConfiguration result = null;
		Map<String, TaggingConfiguration> configurations = getTaggingConfigurationsFromRegistry();
		result = (TaggingConfiguration) configurations.get(configName);
		
		// An inactive configuration is dropped only when activeOnly is true; with activeOnly false
		// it is returned as is, and an unknown name gives null in both cases.
		result = (result != null && activeOnly && !result.isActive()) ? null : result;
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see de.elvotec.liveserver.tagging.api.TaggingConfigurationService#getTaggingConfigurations()
	 */
	public List<TaggingConfiguration> getTaggingConfigurations() {
		// A new list is built on each call, so callers may change it; its order follows the map's
		// value iteration.
		List<TaggingConfiguration> result = new ArrayList<TaggingConfiguration>();
		Map<String, TaggingConfiguration> configurations = getTaggingConfigurationsFromRegistry();
		if (configurations != null) {
			for (TaggingConfiguration configuration : configurations.values()) {
				if (configuration.isActive()) {			
					result.add(configuration);
				}
			}
		}
		
		return result;
	}

	private Map<String, TaggingConfiguration> getTaggingConfigurationsFromRegistry() {
		Map<String, Map<String, TaggingConfiguration>> datas = 
			(Map<String, Map<String, TaggingConfiguration>>) RegistryUtils.getRegistryDataStore()
		    .get(RegistryDataStore.RegistryData.TAGGINGCONFIGURATION);
		
		// The outer registry map is keyed by project id, and the inner map by configuration name.
		Map<String, TaggingConfiguration> result = (Map<String, TaggingConfiguration>) datas.get(dbIdent.getProjectId());
		
		if (result == null) {
			// A project with no registry entry yields an empty map, so both public methods work
			// without null checks.
			result = Collections.emptyMap();
		}
		
		return result;
	}		
}
