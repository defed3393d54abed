/*
 * Declares the persistent record that links one Tag to one TagTarget, together with the assigning
 * user, assignment time, weight, a uniqueness value and the name and project of the tagging
 * configuration it belongs to. TagAssignmentBao creates instances as TagAssignmentImpl, which
 * serves every accessor through its interceptor chain.
 */
package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.fattr.TagAssignmentStatistics;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * Assignment of a tag to a tag target.
 */
public interface TagAssignment extends DAO, XmlViewable
{
	Tag getTag();

	void setTag(Tag value);

	TagTarget getTagTarget();

	void setTagTarget(TagTarget value);

	String getAssigningUser();

	void setAssigningUser(String value);

	long getAssignmentTime();

	void setAssignmentTime(long value);

	int getWeight();

	void setWeight(int value);

	String getUniquenessExprValue();

	void setUniquenessExprValue(String value);

	String getTaggingConfiguration();

	void setTaggingConfiguration(String value);

	String getTaggingConfigurationProject();

	void setTaggingConfigurationProject(String value);

	/**
	 * The tagAssignmentStatistics methods mirror the java.util.List operations of the same names;
	 * TagAssignmentImpl runs each one against a fresh list view taken from its interceptor chain.
	 */
	boolean tagAssignmentStatisticsContains(TagAssignmentStatistics value);

	TagAssignmentStatistics tagAssignmentStatisticsGet(int index);

	TagAssignmentStatistics tagAssignmentStatisticsSet(int index, TagAssignmentStatistics value);

	TagAssignmentStatistics tagAssignmentStatisticsRemove(int index);

	void tagAssignmentStatisticsAdd(int index, TagAssignmentStatistics value);

	int tagAssignmentStatisticsSize();

	boolean tagAssignmentStatisticsIsEmpty();

	void tagAssignmentStatisticsAdd(TagAssignmentStatistics value);

	void tagAssignmentStatisticsClear();

	Iterator<TagAssignmentStatistics> tagAssignmentStatisticsIterator();

	boolean tagAssignmentStatisticsRemove(TagAssignmentStatistics value);
}
