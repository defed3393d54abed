package com.weldero.deliveryserver.integration.common.api;

/**
 * Identifies an extension point.
 */
public interface ExtensionPointId {

    /**
     * @return the name of the JAR manifest attribute that names the factory class of the point
     */
    String getManifestName();
}
