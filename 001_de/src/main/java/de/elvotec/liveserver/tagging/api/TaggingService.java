/*
 * Contract for tag handling within a project: creating, reading, renaming and deleting tags,
 * assigning them to and removing them from targets, paging through targets, and building, reading
 * and deleting aggregation records. Callers get an implementation from
 * TaggingServiceFactory.getTaggingService. Most methods are scoped by a project id or a
 * TaggingConfiguration. Several read methods also take a Session, a ParameterHandler and
 * TagTargetFilterData to narrow what they return.
 */
package de.elvotec.liveserver.tagging.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.impl.BasicTagTarget;
import de.elvotec.liveserver.tagging.impl.ResultChunk;
import de.elvotec.liveserver.tagging.impl.TagAggregationRecordFilter;
import de.elvotec.liveserver.tagging.impl.TagFilter;
import de.elvotec.liveserver.tagging.impl.TagInfo;
import de.elvotec.liveserver.tagging.impl.TagTargetFilterData;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.db.TagCount;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public interface TaggingService
{
	/**
	 * Create a {@link TagAssignment} of the given tag to the given target.
	 */
	TaggingConstants.AddTagAssignmentResult addTagAssignment(
		de.elvotec.liveserver.tagging.impl.TaggingConfiguration config,
		Tag tag,
		BasicTagTarget target,
		User user,
		Session session,
		ParameterHandler handler, final boolean publishing
	);

	/**
	 * Overload that takes one prebuilt TagAssignment in place of the separate configuration, tag,
	 * target, user and session values.
	 */
	TaggingConstants.AddTagAssignmentResult addTagAssignment(TagAssignment assignment);

	/**
	 * The target is passed both as separate id strings and as a BasicTagTarget, together with a
	 * list of strings to exclude.
	 */
	void removeTagAssignment(Session ideaSession, String projectId, String actualType, String targetId, BasicTagTarget target, List<String> excludingTaggingControls);

	List<TagInfo> getAssignedTags(Session ideaSession, TaggingConfiguration taggingConfiguration, BasicTagTarget target, ParameterHandler paramHandler, TagTargetFilterData filterData);

	/**
	 * Three forceTag overloads: each later one adds parameters to the one before, first a target
	 * link id and a configuration, then an initial count.
	 */
	Tag forceTag(String projectId, String name, TaggingConstants.TagType type, String language, String category, Set<String> keysuffixes);

	Tag forceTag(String projectId, String name, TaggingConstants.TagType type, String language, String category, Set<String> keysuffixes, String targetLinkId, TaggingConfiguration taggingConfiguration);

	Tag forceTag(String projectId, String name, TaggingConstants.TagType type, String language, String category, Set<String> keysuffixes, String targetLinkId, TaggingConfiguration taggingConfiguration, int initialCount);

	Collection<Tag> readTags(String projectId, TagFilter filter, List<String> orderings);

	Tag readTag(String projectId, String tagName);

	/**
	 * Unlike readTag, which takes the project and then the name, this takes the numeric id first
	 * and the project second.
	 */
	Tag readTagById(long tagId, String projectId);

	/**
	 * Read tag count within given category for partial target.
	 */
	Collection<TagCount> readTagCount(String projectId, String tagCategory, String language, TagFilter filter, TagTarget target);

	/**
	 * Read data from aggregation records matching the given filter.
	 */
	List<TagAggregationRecord> readAggregationRecords(String projectId, TagAggregationRecordFilter filter);

	void insertTag(String projectId, Tag tag, boolean fromImport);

	void updateTag(String projectId, Tag tag);

	void deleteTag(String projectId, String tagName);

	void deleteTags(String projectId, TagFilter filter);

	boolean renameTag(String projectId, String tagName, String newName, boolean force);

	/**
	 * Returns one page of targets as a ResultChunk, selected by pageNumber and pageSize.
	 */
	ResultChunk<BasicTagTarget> getTargets(Session ideaSession, TaggingConfiguration taggingConfiguration, String tagId,
			ParameterHandler parameterHandler, TagTargetFilterData filterData, int pageNumber, int pageSize);

	/**
	 * Takes the same filter type as readAggregationRecords and readAggregations.
	 */
	void deleteAggregationRecords(String projectId, TagAggregationRecordFilter pFilter);

	List<TagAggregation> readAggregations(String projectId, TagAggregationRecordFilter pFilter);

	/**
	 * Takes a SortInfo nested in the aggregation record filter class, plus the isToHash and clear
	 * flags, and returns the consolidated records.
	 */
	List<TagAggregationRecord> consolidateData(Session ideaSession, ParameterHandler paramHandler, String projectId, TaggingConfiguration taggingConfiguration,
			TagTargetFilterData filterData, TagAggregationRecordFilter.SortInfo sortInfo, boolean isToHash, boolean clear);

	/**
	 * Suggests tags for the given search value.
	 */
	List<Tag> suggestTags(TaggingConfiguration config, String search, Set<String> usersIds, TaggingConstants.SuggestionType matchmode, int max,
			String lang, boolean resultSort);

	List<TagAssignment> getTagAssignments(Session ideaSession, TaggingConfiguration taggingConfiguration, String linkId,
			ParameterHandler paramHandler, TagTargetFilterData filterData);
	
	/**
	 * The two delete methods and the two count methods share the configuration and start interval
	 * parameters, so a count can be taken with the same values before deleting; only the deletes
	 * take a ProcessInfo.
	 */
	void deleteOldTagAssignments(TaggingConfiguration paramConfiguration, long paramStartInterval, ProcessInfo paramProcessInfo);

	void deleteOldTagAssignmentStatistics(TaggingConfiguration paramConfiguration, long paramStartInterval, ProcessInfo paramProcessInfo);

	int countOldTagAssignments(TaggingConfiguration paramConfiguration, long paramStartInterval);

	int countOldTagAssignmentStatistics(TaggingConfiguration paramConfiguration, long paramStartInterval);

	/**
	 * Returns a single string containing the ids of assigned tags divided by the given separator.
	 */
	String getIdsOfAssignedTags(BasicTagTarget target, String separator);

}
