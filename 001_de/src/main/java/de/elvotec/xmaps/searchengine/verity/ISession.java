/*
 * Declares a two-call session lifecycle, init and cleanup, taking no arguments and returning
 * nothing, for implementations to provide.
 */
package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.4 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public interface ISession
{
    /**
     * Initalize the session
     * 
     */
    void init();

    /**
     * Cleanup
     * 
     */
    void cleanup();
}
