package com.weldero.deliveryserver.rest.api;

/**
 * Implementation of {@link RemoteObjectCallCache}, created by DSHelperProvider.
 */
public class RemoteObjectCallCacheImpl implements RemoteObjectCallCache {
}
