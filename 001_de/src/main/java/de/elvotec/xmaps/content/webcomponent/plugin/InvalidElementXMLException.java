package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.common.revision.RevisionInfo;

/**
 * This exception is used in the case when the WCP cannot parse an elements XML.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class InvalidElementXMLException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Used when the plugin cannot parse an element's XML and there is no underlying exception to
     * chain.
     */
    public InvalidElementXMLException(String reason) {
        super(reason);
    }

    /**
     * Keeps the original parse failure as the cause, so its stack trace is not lost.
     */
    public InvalidElementXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
