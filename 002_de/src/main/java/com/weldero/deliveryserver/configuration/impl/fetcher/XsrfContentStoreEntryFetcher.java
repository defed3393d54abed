/*
 * Supplies the XSRF content entry: each fetch creates a new XsrfContentStoreEntry and calls its
 * init before returning it, so callers always receive an initialized entry.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.model.XsrfContentStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Fetches the XSRF configuration entry
 *
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XsrfContentStoreEntryFetcher implements DBStoreEntryFetcher {

    public XsrfContentStoreEntryFetcher() {
    }

    @Override
    public DBStoreEntry fetch() {
        XsrfContentStoreEntry result = new XsrfContentStoreEntry();
        result.init();

        return result;
    }
}
