package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import java.util.Map;

/**
 * Store entry of the configured swap paths (where the blobs of contents are stored), by swap
 * type. It is read from the registry
 * and, as every store entry, dropped from the store when the registry changes.
 */
public class SwapPathBeans extends MapStoreEntry<Integer, SwapPathBean> {

    public SwapPathBeans(Map<Integer, SwapPathBean> data) {
        // Keys are swap types and must equal the id of their bean.
        super(data);
    }
}
