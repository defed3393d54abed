package de.elvotec.dbaccess.tagging;

import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * URN of the aggregation record of one tag (or one target) under a tagging configuration. Either
 * the tag or the target may be null; the id then holds an empty part for it.
 */
public class TagAggregationURN extends URN implements LockURN
{
	private static final long serialVersionUID = 1L;

	/** URN type of tag aggregation records. */
	public static final String TYPE = "tagaggregation";

	/**
	 * Either tag or target may be null, and so may the configuration. Their parts of the id are
	 * then left empty.
	 */
	public TagAggregationURN(Tag tag, TagTarget target, TaggingConfiguration taggingConfiguration)
	{
		super("reddot", TYPE, buildId(tag, target, taggingConfiguration));
	}

	private static String buildId(Tag tag, TagTarget target, TaggingConfiguration taggingConfiguration)
	{
		StringBuilder id = new StringBuilder();
		// Example: configuration "c" and tag project "p", name "n", with no target, gives
		// "c:p:n:". If all three are null the id is "::".
		id.append(taggingConfiguration == null ? "" : taggingConfiguration.getName());
		id.append(':');
		if (tag != null)
		{
			id.append(tag.getProject()).append(':').append(tag.getName());
		}
		// This separator is always written, so the target part always starts after the
		// second-to-last fixed colon of the tag part.
		id.append(':');
		if (target != null)
		{
			id.append(target.getProject()).append(':').append(target.getOwner()).append(':')
					.append(target.getGuid()).append(':').append(target.getVariant()).append(':')
					.append(target.getType()).append(':').append(target.getOwnerType());
		}
		return id.toString();
	}

	@Override
	public LockURN getLockURN()
	{
		// The URN is its own lock key.
		return this;
	}
}
