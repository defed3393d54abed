package de.elvotec.xmaps.reddotmode;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.lru.LRUHandler;

import java.io.Serializable;

/**
 * LRU handler for favorite preview attribute paths.
 */
@RevisionInfo(revision = "$Revision: 68930 $",
name = "$Name: 16.0.0.687_201612052302 $")
public final class PreviewAttributeLRUHandler extends LRUHandler
implements Serializable
{
	
	private static final long serialVersionUID = -5381396659603566324L;

    /**
     * LRU name of the favorite preview attributes
     */
    public static final String PREVIEW_ATTR_LRU_NAME = "favorite_attribute";
    
    /**
     * The session key of the favorite preview attributes LRU
     */
    public static final String SESSION_PREVIEW_ATTR_LRU =
            "reddot.lru." + PREVIEW_ATTR_LRU_NAME;
    
    
    /**
     * Creates a new instance of the PreviewAttributeLRUHandler class.
     * @param aSession current weblet session
     */
    public PreviewAttributeLRUHandler(WebletSession aSession)
    {
        // Every instance shares the same LRU name, so favorites are not split per project.
        super(PREVIEW_ATTR_LRU_NAME, aSession);        
    }
    
    /**
     * Entries are attribute paths, so "/" splits them into path segments rather than separating
     * whole entries.
     */
    @Override
    public String getTokenSeparator()
    {
        return "/";
    }
    

    /**
     * Stores a preview attribute path.
     * @param path the attribute path
     */
    public void putAttrPath(String path)
    {
        // The path is stored as a single entry, unlike the preview LRU, which stores several
        // tokens per entry.
        putLRU(path);
    }
    
}
