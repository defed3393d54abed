package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.common.cache.CoaCacheKey;
import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class CoaCacheKeyImpl implements Serializable, CoaCacheKey {

    /**
	 * Generated serial version uid
	 */
	private static final long serialVersionUID = 206434660150075511L;


	/**
	 * These type codes select the cast used by the cache controllers, so a subclass must return
	 * the code that matches its class.
	 */
	public static final int TYPE_COACONTENT = 1;


    public static final int TYPE_COAKEYEXTERNAL = 2;


    public static final int TYPE_SEARCH = 3;


    public static final int TYPE_COMPONENT = 4;


    public static final int TYPE_INTERNAL = 5;

    /**
     * Either key may be null; component keys use only the internal key.
     */
    private final String coaKey;

    private final String internalKey;


    /**
     * Creates a cacheKey with a coaKey and an internal cachekey.
     *
     * @param coaKey      key to use as identifier for the cache object
     * @param internalKey key used to cache internal structures (eg.templetsource)
     */
    public CoaCacheKeyImpl(String coaKey, String internalKey) {
        this.internalKey = internalKey;
        this.coaKey = coaKey;

    }

    public abstract int getType();

    public String getCoaKey() {
        return coaKey;
    }

    public String getInternalKey() {
        return internalKey;
    }

}
