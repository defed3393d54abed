package com.weldero.deliveryserver.rest.api;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

/**
 * Helper of the REST interface for remote object calls, registered by the DSHELPERPROVIDER service
 * on non-central servers; the implementation is {@link RemoteObjectCallCacheImpl}.
 */
public interface RemoteObjectCallCache extends DSHelper {
}
