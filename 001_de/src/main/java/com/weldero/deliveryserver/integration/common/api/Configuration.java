package com.weldero.deliveryserver.integration.common.api;

import java.io.Serializable;

/**
 * The configuration bean of a service an extension point factory starts.
 */
public interface Configuration extends Serializable {
}
