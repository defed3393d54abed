/*
 * Builds the XXE configuration entry from the multi-valued "systemids" parameter of the
 * "reddot.idea.xxe" handler. Each fetch starts from a new empty HashSet, so nothing carries over
 * between calls.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.XXEConfiguration;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Fetches the XXE configuration entry
 *
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XXEConfigurationFetcher implements DBStoreEntryFetcher {
    private final RegistryService registryService;

    public XXEConfigurationFetcher(RegistryService registryService) {
        this.registryService = registryService;
    }

    @Override
    public DBStoreEntry fetch() {
        XXEConfiguration systemIds = new XXEConfiguration(new HashSet<String>());
        ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.xxe");
        String[] values = parameterHandler.getParameterValues("systemids");
        // When the parameter is absent, no values are added and an empty configuration is returned
        // instead of failing.
        if (values != null) {
            systemIds.addAll(Arrays.asList(values));
        }

        return systemIds;
    }
}
