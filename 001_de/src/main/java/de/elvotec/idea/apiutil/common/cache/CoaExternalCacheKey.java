/*
 * Cache key for an externally named entry: the base receives "coa:" plus the name as its prefixed
 * key and no second key, and type 2 sends it to the controllers' external-key branches.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 62883 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaExternalCacheKey extends CoaCacheKeyImpl
{
    private static final long serialVersionUID = 7678108150792668421L;

    public static final String PREFIX = "coa";

    private final String name;

    public CoaExternalCacheKey(final String name)
    {
        super("coa:" + name, null);
        this.name = name;
    }

    @Override
    public int getType()
    {
        return 2;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "CoaExternalCacheKey{" + "name=" + name + '}';
    }
}
