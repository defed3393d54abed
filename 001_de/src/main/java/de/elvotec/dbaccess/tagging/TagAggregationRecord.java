/*
 * Persistent result row that links one tag, one target and one aggregation run. It carries a
 * qualifying value, an assignment count, a weight sum and a weight average.
 */
package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Aggregated assignments of one tag on one target.
 */
public interface TagAggregationRecord extends DAO, XmlViewable
{
	Tag getTag();

	void setTag(Tag value);

	TagTarget getTagTarget();

	void setTagTarget(TagTarget value);

	TagAggregation getTagAggregation();

	void setTagAggregation(TagAggregation value);

	String getQualifyingValue();

	void setQualifyingValue(String value);

	int getAssignmentCount();

	void setAssignmentCount(int value);

	int getAssignmentWeightSum();

	void setAssignmentWeightSum(int value);

	double getAssignmentWeightAverage();

	void setAssignmentWeightAverage(double value);
}
