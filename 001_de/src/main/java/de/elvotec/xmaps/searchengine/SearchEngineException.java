/*
 * Checked exception for search engine failures, created empty, with a message, wrapping another
 * exception, or with both a message and a cause.
 */
package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineException extends Exception {
    private static final long serialVersionUID = -2586076122354980051L;

    public SearchEngineException() {}

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public SearchEngineException(final Exception e) {
        super(e);
    }

    public SearchEngineException(final String message) {
        super(message);
    }

    public SearchEngineException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
