package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Aggregation run of tag assignments over a time range.
 */
public interface TagAggregation extends DAO
{
	String getProject();

	void setProject(String value);

	String getTaggingConfiguration();

	void setTaggingConfiguration(String value);

	String getAggregationRule();

	void setAggregationRule(String value);

	long getStartTime();

	void setStartTime(long value);

	long getEndTime();

	void setEndTime(long value);

	long getTimeStep();

	void setTimeStep(long value);

	void setEndTime(int value);
}
