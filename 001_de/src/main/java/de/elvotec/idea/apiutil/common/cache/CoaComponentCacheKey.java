/*
 * Cache key with a null coa key and the given string as its internal key, reporting the component
 * type 4; createKey builds the project "/" content strings used as task keys.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaComponentCacheKey extends CoaCacheKeyImpl {

    /**
	 * Generated serial version uid
	 */
	private static final long serialVersionUID = -2767243900831040345L;


	public CoaComponentCacheKey(String cacheKey) {
        // The null coa key makes the base invalidate and remove skip the coa-key step and act only
        // on the internal key.
        super(null, cacheKey);
    }


    /* (non-Javadoc)
     * @see de.elvotec.idea.apiutil.common.cache.CoaCacheKeyImpl#getType()
     */
    @Override
    public int getType() {
        return CoaCacheKeyImpl.TYPE_COMPONENT;
    }


    public static String createKey(String project, String content){
        // "p" and "x" give "p/x"; a null part becomes the text "null".
        return project + "/" + content;
    }
}
