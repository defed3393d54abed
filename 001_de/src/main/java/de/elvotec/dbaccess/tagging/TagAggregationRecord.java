package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Aggregated assignments of one tag on one target.
 */
public interface TagAggregationRecord extends DAO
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
