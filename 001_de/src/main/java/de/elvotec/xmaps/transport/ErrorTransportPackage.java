/*
 * Stands in for a transport package that could not be read and wraps the Throwable that caused the
 * failure. It always reports itself corrupt and uses the throwable's toString as its description.
 * Its name and user login are empty and its precondition is null. Asking for its items throws
 * UnsupportedOperationException, so callers should check isCorrupt before asking.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Transport Package, used in case of errors. It provides a TransportPackage interface, but possibly the
 * TransportPackage could not be read completely.
 *
 */
@RevisionInfo(revision = "$Revision: 63249 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ErrorTransportPackage implements TransportPackage {

    private static final long serialVersionUID = 1L;

    private Throwable throwable;

    public ErrorTransportPackage(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public boolean isCorrupt() {
        return true;
    }

    @Override
    public ListOrderedMap getAllTransportItems() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getDescription() {
        return throwable.toString();
    }

    @Override
    public String getUserLogin() {
        return "";
    }

    @Override
    public String getPrecondition() {
        return null;
    }

    public Throwable getThrowable() {
        return throwable;
    }

}
