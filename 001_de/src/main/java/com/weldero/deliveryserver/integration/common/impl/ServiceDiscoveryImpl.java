/*
 * Answers each service lookup by passing it to the discover singleton of Startup; no state is kept
 * here.
 */
package com.weldero.deliveryserver.integration.common.impl;

import com.weldero.deliveryserver.integration.common.api.ServiceDiscovery;

import de.elvotec.idea.bb.div.Startup;

/**
 * Finds the running services of the server.
 */
public class ServiceDiscoveryImpl implements ServiceDiscovery {

    @Override
    public <T> T getService(Class<T> type) {
        return Startup.getDiscoverSingleton().get(type);
    }
}
