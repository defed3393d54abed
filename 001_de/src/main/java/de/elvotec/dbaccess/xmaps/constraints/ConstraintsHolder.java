package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.mlsupport.dom.support.CommonXmlViewableVisitor;
import de.elvotec.mlsupport.dom.support.XmlViewable;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Holds a content for evaluating its constraints. Two holders are equal when they hold the same
 * stored content (same database and id), so the constraints cache finds the shared holder for a
 * content. The holder remembers when it was last used, for the cache's least-recently-used order.
 */
public class ConstraintsHolder implements XmlViewable, Serializable
{
	private static final long serialVersionUID = 1L;

	private final StandardContent content;
	private final boolean ownCacheEntry;
	/**
	 * Volatile so a use recorded on one thread is seen by the LRU ordering on another.
	 */
	private volatile long lastAccess;

	public ConstraintsHolder(StandardContent content, boolean ownCacheEntry)
	{
		this.content = content;
		this.ownCacheEntry = ownCacheEntry;
		this.lastAccess = System.currentTimeMillis();
	}

	/**
	 * Every call counts as a use and moves the holder forward in the LRU order.
	 */
	public StandardContent getContent()
	{
		lastAccess = System.currentTimeMillis();
		return content;
	}

	/**
	 * @return true when the held content is a copy made for this cache entry, false when it is a
	 *         shared content object
	 */
	public boolean isOwnCacheEntry()
	{
		return ownCacheEntry;
	}

	public long getLastAccess()
	{
		return lastAccess;
	}

	@Override
	public Object acceptVisitor(Visitor visitor)
	{
		return ((CommonXmlViewableVisitor) visitor).visitConstraintsHolder(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof ConstraintsHolder))
		{
			return false;
		}
		StandardContent other = ((ConstraintsHolder) obj).content;
		if (content == other)
		{
			return true;
		}
		// Without a database id only the very same content object matches; hashCode falls back to
		// identity for the same case.
		if (content == null || other == null || content.getDatabaseId() == null)
		{
			return false;
		}
		return content.getDatabaseId().equals(other.getDatabaseId())
				&& (content.getDbIdent() == null ? other.getDbIdent() == null
						: content.getDbIdent().equals(other.getDbIdent()));
	}

	@Override
	public int hashCode()
	{
		if (content == null)
		{
			return 0;
		}
		// The database id must not change while the holder is a key in a hashed collection, or
		// lookups miss it.
		return content.getDatabaseId() == null ? System.identityHashCode(content) : content.getDatabaseId().hashCode();
	}

	/**
	 * Orders holders by last use, most recently used first.
	 */
	public static class ConstraintsHolderLRU implements Comparator<ConstraintsHolder>, Serializable
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(ConstraintsHolder o1, ConstraintsHolder o2)
		{
			// Reading the field does not count as a use, unlike getContent. Example: a holder used
			// at 200 sorts before one used at 100.
			return Long.compare(o2.lastAccess, o1.lastAccess);
		}
	}
}
