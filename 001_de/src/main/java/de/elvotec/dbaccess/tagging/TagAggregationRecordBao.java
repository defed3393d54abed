/*
 * Creates new TagAggregationRecord objects as TagAggregationRecordImpl instances, with every field
 * at its default.
 */
package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link TagAggregationRecord}.
 */
public class TagAggregationRecordBao extends BAOBase
{
	public TagAggregationRecord newTagAggregationRecord()
	{
		return new TagAggregationRecordImpl();
	}
}
