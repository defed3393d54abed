package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * <p>
 * Resolveable URN based on uuid for searchengine results
 * </p>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineResultURN extends URN implements LockURN {

    /** Type of SearchEngineResultURN */
    public static final String TYPE = "searchengineresult";

    /** Serial number for serialization */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new SearchEngineResultURN with valid resolver and type.
     *
     * @param id uuid of the search engine result
     */
    public SearchEngineResultURN(String id) {
        // Every result URN uses the "reddot" resolver and this type, so only the id tells them
        // apart.
        super("reddot", TYPE, id);
    }

    /**
     * The URN acts as its own lock key.
     */
    public LockURN getLockURN() {
        return this;
    }
}
