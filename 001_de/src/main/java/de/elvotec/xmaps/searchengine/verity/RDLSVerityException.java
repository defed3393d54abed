/*
 * Checked failure type for the Verity collection code; each of the three constructors only
 * forwards its argument, or nothing, to the matching SearchEngineException constructor.
 */
package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.searchengine.SearchEngineException;

/**
 * RDLSVerityException
 */
@RevisionInfo(revision = "$Revision: 1.4 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class RDLSVerityException extends SearchEngineException
{
    /** Serial Version UID */
    private static final long serialVersionUID = 5227068702546875883L;

    /**
     * constructor
     */
    public RDLSVerityException()
    {
        super();
    }

    /**
     * constructor
     * 
     * @param e wrapped exception
     */
    public RDLSVerityException(Exception e)
    {
        super(e);
    }

    /**
     * constructor
     * 
     * @param message error message
     */
    public RDLSVerityException(String message)
    {
        // Use this form when the failure has only a text and no underlying exception to carry.
        super(message);
    }
}
