package de.elvotec.liveserver.portlet;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

/**
 * The service (PORTLETIDABBREVIATIONSERVICE) that keeps the portlet id abbreviations in use: after
 * portlet connectors were imported, the abbreviations are read again from the registry.
 */
public class PortletIdAbbreviationService extends DefaultService {
    private DBDataStore dataStore;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        dataStore = context.getService(DBDataStore.class);
    }

    /**
     * Drops the abbreviations read so far, so that the next use reads them from the registry.
     */
    public void startPortletIdAbbreviationTask() {
        if (dataStore != null) {
            dataStore.clear(PortletAbbreviationConfiguration.class);
        }
    }

    /**
     * @return the abbreviations in use
     */
    public PortletAbbreviationConfiguration getConfiguration() {
        return dataStore == null ? null : dataStore.get(PortletAbbreviationConfiguration.class);
    }
}
