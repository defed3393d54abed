package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Shared constants for weblet responses.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletResponseConstants
{
    /**
     * Identifier for output as a stream.
     */
    public static final int OUTPUT_AS_STREAM = 0;

    /**
     * Identifier for output as a string.
     */
    public static final int OUTPUT_AS_STRING = 1;

    /** Name of the session key for the session cms connection */
    public static final String SESSION_CMS_CONNECTION = "session.cms.connection"; //$NON-NLS-1$

    /** Subscribers: method signature for an action. */
    public static final Class[] ACTIONMETHODPARAM = new Class[] { WebletSession.class,
                                                                  DSWebletRequest.class,
                                                                  DSWebletResponse.class };
}
