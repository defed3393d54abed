package de.elvotec.liveserver.portlet;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.idea.bb.div.Startup;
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
        // May be null at this point; getDataStore() looks it up again later.
        dataStore = context.getService(DBDataStore.class);
    }

    /**
     * Drops the abbreviations read so far, so that the next use reads them from the registry.
     */
    public void startPortletIdAbbreviationTask() {
        DBDataStore store = getDataStore();
        if (store != null) {
            // Drops only the cached abbreviations; the next getConfiguration() reads them from the
            // registry again.
            store.clear(PortletAbbreviationConfiguration.class);
        }
    }

    /** the data store is a service of a later level, so it may be missing while this one is configured */
    private DBDataStore getDataStore() {
        if (dataStore == null) {
            // Looked up from the discovery singleton on first use and kept once it is found.
            dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
        }
        return dataStore;
    }

    /**
     * @return the abbreviations in use
     */
    public PortletAbbreviationConfiguration getConfiguration() {
        DBDataStore store = getDataStore();
        // Null while there is still no data store.
        return store == null ? null : store.get(PortletAbbreviationConfiguration.class);
    }
}
