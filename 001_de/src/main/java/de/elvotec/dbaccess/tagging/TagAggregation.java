/*
 * Persistent aggregation run with a project, tagging configuration, aggregation rule, type, start
 * and end time, and a time step.
 */
package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Aggregation run of tag assignments over a time range.
 */
public interface TagAggregation extends DAO, XmlViewable
{
	String getProject();

	void setProject(String value);

	String getTaggingConfiguration();

	void setTaggingConfiguration(String value);

	String getAggregationRule();

	void setAggregationRule(String value);

	int getAggregationType();

	void setAggregationType(int value);

	long getStartTime();

	void setStartTime(long value);

	long getEndTime();

	void setEndTime(long value);

	int getTimeStep();

	void setTimeStep(int value);

	/**
	 * Int overload beside setEndTime(long). TagAggregationImpl widens the value and calls the long
	 * setter, so both forms write the same endTime.
	 */
	void setEndTime(int value);
}
