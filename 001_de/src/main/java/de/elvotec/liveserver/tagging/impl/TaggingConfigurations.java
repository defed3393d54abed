package de.elvotec.liveserver.tagging.impl;

import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import java.util.Map;

/**
 * Store entry of the tagging configurations: project id -> (configuration name -> configuration).
 */
public class TaggingConfigurations extends MapStoreEntry<String, Map<String, TaggingConfiguration>> {

    /**
     * The map is kept by the store entry as given. Outer keys are project ids, inner keys
     * configuration names.
     */
    public TaggingConfigurations(Map<String, Map<String, TaggingConfiguration>> data) {
        super(data);
    }
}
