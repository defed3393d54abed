/*
 * Stand-in for the Apache Solr search server connector, an outside extension of the delivery
 * server: the factory of the extension point SEARCHSERVICE ("apache-solr") that the manifest of
 * its jar in WEB-INF/lib names. Its servers keep their collections in Lucene indexes in memory
 * (StandInSearchServer) instead of a Solr host.
 */
package com.weldero.deliveryserver.searchservice.standin;

import com.weldero.deliveryserver.integration.common.api.ServiceDiscovery;
import com.weldero.deliveryserver.integration.common.ui.UiConfigurationController;
import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.SearchServiceFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts one search server per connector (configuration alias); a restarted connector keeps its
 * index, as a search host does.
 */
public class StandInSearchServiceFactory implements SearchServiceFactory<StandInSearchServerConfiguration> {

    private final Map<String, StandInSearchServer> servers = new ConcurrentHashMap<String, StandInSearchServer>();

    @Override
    public String getID() {
        return "apache-solr";
    }

    @Override
    public void init(ServiceDiscovery serviceDiscovery) {
        // the servers need no service of the delivery server
    }

    @Override
    public void destroy() {
        for (String alias : servers.keySet()) {
            deleteService(alias);
        }
    }

    @Override
    public String[] getRequiredLicenseModules() {
        return null;
    }

    @Override
    public Class<StandInSearchServerConfiguration> getUiConfigurationClass() {
        return StandInSearchServerConfiguration.class;
    }

    @Override
    public UiConfigurationController getUiConfigurationController() {
        return null;
    }

    @Override
    public SearchServer getService(String configurationAlias) {
        return servers.get(configurationAlias);
    }

    @Override
    public Iterator<String> getServiceAliases() {
        return servers.keySet().iterator();
    }

    @Override
    public void startService(String configurationAlias, StandInSearchServerConfiguration configuration) {
        StandInSearchServer server = servers.get(configurationAlias);
        if (server == null) {
            servers.put(configurationAlias, new StandInSearchServer(configurationAlias, getID(), configuration));
        } else {
            server.setConfiguration(configuration);
        }
    }

    @Override
    public void deleteService(String configurationAlias) {
        StandInSearchServer server = servers.remove(configurationAlias);
        if (server != null) {
            server.close();
        }
    }
}
