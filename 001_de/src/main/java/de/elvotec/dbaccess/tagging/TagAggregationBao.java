package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link TagAggregation}.
 */
public class TagAggregationBao extends BAOBase
{
	public TagAggregation newTagAggregation()
	{
		// Creates a new, unstored instance. Nothing is persisted here.
		return new TagAggregationImpl();
	}
}
