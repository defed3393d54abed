/*
 * Creates and edits tag-assignment statistics rows. Creation asks the shared FAttrTarget BAO for a
 * target and falls back to a field-backed object; every value accessor passes straight on to that
 * same BAO.
 */
package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link TagAssignmentStatistics}, the index rows kept for tag assignments.
 */
public class TagAssignmentStatisticsBao extends BAOBase
{
	public TagAssignmentStatistics newTagAssignmentStatistics(int targetDaoClassId, int indexId)
	{
		FAttrTarget target = BAO.FAttrTarget().newFAttrTarget(targetDaoClassId, indexId);
		// If the target BAO returns some other FAttrTarget type, a fresh
		// TagAssignmentStatisticsImpl is used instead and that target is dropped.
		TagAssignmentStatistics result = target instanceof TagAssignmentStatistics ? (TagAssignmentStatistics) target
				: new TagAssignmentStatisticsImpl();
		result.setTargetDaoClassId(targetDaoClassId);
		result.setIndexId(indexId);
		return result;
	}

	public void setAlias(TagAssignmentStatistics dao, String alias)
	{
		dao.setAlias(alias);
	}

	public String getStringValue(TagAssignmentStatistics dao, int fieldId)
	{
		return BAO.FAttrTarget().getStringValue(dao, fieldId);
	}

	public long getIntValue(TagAssignmentStatistics dao, int fieldId)
	{
		return BAO.FAttrTarget().getIntValue(dao, fieldId);
	}

	public void setValue(TagAssignmentStatistics dao, int fieldId, String value)
	{
		BAO.FAttrTarget().setValue(dao, fieldId, value);
	}

	public void setValue(TagAssignmentStatistics dao, int fieldId, long value)
	{
		BAO.FAttrTarget().setValue(dao, fieldId, value);
	}
}
