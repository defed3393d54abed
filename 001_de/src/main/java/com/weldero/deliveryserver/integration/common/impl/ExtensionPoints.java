package com.weldero.deliveryserver.integration.common.impl;

import com.weldero.deliveryserver.integration.common.api.ExtensionPointId;

/**
 * The extension points of the server. The factory of a point is named in the manifest attribute
 * "ExtensionPoint-&lt;NAME&gt;" of an extension JAR in the lib directory.
 */
public enum ExtensionPoints implements ExtensionPointId {

    /** External content repositories. */
    REPOSITORY,

    /** Search servers. */
    SEARCHSERVICE;

    @Override
    public String getManifestName() {
        // For REPOSITORY this yields "ExtensionPoint-REPOSITORY". Renaming a constant changes the
        // attribute that extension JARs must carry.
        return "ExtensionPoint-" + name();
    }
}
