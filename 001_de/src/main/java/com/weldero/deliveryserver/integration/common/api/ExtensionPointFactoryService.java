package com.weldero.deliveryserver.integration.common.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.Service;
import de.elvotec.util.discovery.ServiceConfigContext;

/**
 * General extension point factory access.
 */
@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ExtensionPointFactoryService extends Service {
    /**
     * All extension point factories for one extension point.
     * 
     * @param _epId the extension point ID
     * @return the extension point factories
     */
    Iterable<ExtensionPointFactory<?, ?>> getExtensionPointFactories(ExtensionPointId _epId);

    /**
     * Find the extension point factory by extension point id and identifier.
     * 
     * @param _epId the extension point ID
     * @param _identifier the extension point factory ID
     * @return the extension point factory
     */
    <T extends ExtensionPointFactory<?, ?>> T getExtensionPointFactoryByID(ExtensionPointId _epId, String _identifier);

    /**
     * Find the extension point factory by identifier.
     * 
     * @param _identifier the extension point factory ID
     * @return the extension point factory
     */
    ExtensionPointFactory<?, ?> getExtensionPointFactoryByID(String _identifier);

    /**
     * Marker for internal extension points.
     */
    public static interface InternalExtensionPoint {
        /**
         * Configures the extension point.
         */
        void config(ServiceConfigContext _context);
    }
}
