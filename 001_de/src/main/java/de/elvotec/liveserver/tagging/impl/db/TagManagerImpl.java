/*
 * Stores, reads, counts, renames, deletes and suggests tags in a project database. Each public
 * method packs its arguments into an Object array and hands it to transactionalOp together with an
 * operation number. delegateOp maps that number back to its op method and unpacks the array in the
 * order the public method packed it. The op methods that change data lock the URN of each tag name
 * they touch, look the tag up by name, change it, and then call commitOnCleanup. Numbers for new
 * tags come from nextId, which scans all tags under a project-wide lock.
 */
package de.elvotec.liveserver.tagging.impl.db;

import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerEnum;
import de.elvotec.db.access.manager.ManagerImpl;
import de.elvotec.db.access.manager.ManagerUtils;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.ObjectQuery;
import de.elvotec.db.access.manager.TagIdentity;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.db.TagManager;
import de.elvotec.liveserver.tagging.impl.BlackListController;
import de.elvotec.liveserver.tagging.impl.SuggestionListController;
import de.elvotec.liveserver.tagging.impl.TagFilter;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;
import de.elvotec.liveserver.urn.model.StringURN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads and writes the tags (class 114) of a tag storage project. Tag names are unique in a
 * project; each tag has a number (id) of its own besides the database id. Changes of a tag are
 * done under the lock of its URN.
 */
public class TagManagerImpl extends ManagerImpl<ObjectIdentityImpl<Tag>, Tag> implements TagManager {

    /** class id of tags */
    private static final int TAG = 114;
    /** class id of tag assignments */
    private static final int TAG_ASSIGNMENT = 8;
    /** class id of tag aggregation records */
    private static final int TAG_AGGREGATION_RECORD = 16;

    /** members of a tag */
    private static final int TAG_NAME = 0;
    /**
     * The member opReadById filters on. Stored tags take its value from nextId unless inserted
     * with idFix and a positive id.
     */
    private static final int TAG_ID = 1;
    /** members of a tag assignment */
    private static final int TA_CONFIGURATION = 0;
    /**
     * opCountByFilter compares this member of an assignment with the configuration project.
     */
    private static final int TA_CONFIGURATION_PROJECT = 1;
    /**
     * findAssignments follows this reference to the tag's name member, so it matches assignments
     * by tag name.
     */
    private static final int TA_TAG = 6;
    /**
     * In opCountByFilter, paths (TA_TARGET, n) reach into the target: 0 type, 1 project, 2 owner,
     * 4 guid, 5 variant.
     */
    private static final int TA_TARGET = 8;
    /** member of the tag of a tag aggregation record */
    private static final int TAR_TAG = 5;

    /**
     * Operation numbers passed to transactionalOp and matched in delegateOp; any other number is
     * passed on to the base class delegateOp.
     */
    private static final int OP_READ_BY_NAME = 7;
    private static final int OP_READ_BY_ID = 8;
    private static final int OP_READ_BY_FILTER = 9;
    private static final int OP_COUNT_BY_FILTER = 10;
    private static final int OP_INSERT = 11;
    private static final int OP_UPDATE = 12;
    private static final int OP_DELETE_BY_NAME = 13;
    private static final int OP_RENAME = 14;
    private static final int OP_SUGGEST = 15;

    @Override
    public Tag readByName(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, ManagerCallback callback) {
        return transactionalOp(callback, dbIdent, parentHandler, OP_READ_BY_NAME, new Object[] { tagName });
    }

    @Override
    public Tag readTagById(DBIdent dbIdent, TransactionHandler parentHandler, long tagId, ManagerCallback callback) {
        return transactionalOp(callback, dbIdent, parentHandler, OP_READ_BY_ID, new Object[] { Long.valueOf(tagId) });
    }

    @Override
    public Collection<Tag> readByFilter(DBIdent dbIdent, TransactionHandler parentHandler, TagFilter tagFilter, ManagerCallback callback) {
        return transactionalOp(callback, dbIdent, parentHandler, OP_READ_BY_FILTER, new Object[] { tagFilter });
    }

    @Override
    public Collection<TagCount> countByFilter(DBIdent dbIdent, TransactionHandler parentHandler, String configurationProject,
            String configurationName, TagFilter tagFilter, TagTarget tagTarget, ManagerCallback callback) {
        // The four values are packed in the order delegateOp casts them back (project, name,
        // filter, target). Changing the order here needs the same change there.
        return transactionalOp(callback, dbIdent, parentHandler, OP_COUNT_BY_FILTER,
                new Object[] { configurationProject, configurationName, tagFilter, tagTarget });
    }

    @Override
    public void insertTag(DBIdent dbIdent, TransactionHandler parentHandler, Tag tag, ManagerCallback callback, boolean idFix) {
        transactionalOp(callback, dbIdent, parentHandler, OP_INSERT, new Object[] { tag, Boolean.valueOf(idFix) });
    }

    @Override
    public void updateTag(DBIdent dbIdent, TransactionHandler parentHandler, Tag tag, ManagerCallback callback) {
        transactionalOp(callback, dbIdent, parentHandler, OP_UPDATE, new Object[] { tag });
    }

    @Override
    public void deleteByName(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, boolean withAssignments,
            ManagerCallback callback) {
        transactionalOp(callback, dbIdent, parentHandler, OP_DELETE_BY_NAME, new Object[] { tagName, Boolean.valueOf(withAssignments) });
    }

    @Override
    public boolean renameTag(DBIdent dbIdent, TransactionHandler parentHandler, String oldName, String newName, boolean allowMerge,
            ManagerCallback callback) {
        Boolean result = transactionalOp(callback, dbIdent, parentHandler, OP_RENAME,
                new Object[] { oldName, newName, Boolean.valueOf(allowMerge) });
        // A null result counts as false, the same as a refused merge.
        return result != null && result.booleanValue();
    }

    @Override
    public List<Tag> suggestTags(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfiguration, String tagName,
            Set<String> rubrics, int maxTags, String variant, boolean suggestionListOnly, ManagerCallback callback) {
        // Six values in the order opSuggestTags expects them; maxTags and suggestionListOnly are
        // boxed and unboxed again in delegateOp.
        return transactionalOp(callback, dbIdent, parentHandler, OP_SUGGEST,
                new Object[] { taggingConfiguration, tagName, rubrics, Integer.valueOf(maxTags), variant, Boolean.valueOf(suggestionListOnly) });
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T delegateOp(ManagerCallback callback, TransactionHandler parentHandler, int opId, Object[] params) {
        Object result = null;
        // The params are cast back by position. An array of the wrong length or types fails here
        // with an ArrayIndexOutOfBoundsException or ClassCastException.
        switch (opId) {
            case OP_READ_BY_NAME:
                result = opReadByName(callback, parentHandler, (String) params[0]);
                break;
            case OP_READ_BY_ID:
                result = opReadById(parentHandler, ((Long) params[0]).longValue());
                break;
            case OP_READ_BY_FILTER:
                result = opReadByFilter(parentHandler, (TagFilter) params[0]);
                break;
            case OP_COUNT_BY_FILTER:
                result = opCountByFilter(parentHandler, (String) params[0], (String) params[1], (TagFilter) params[2], (TagTarget) params[3]);
                break;
            case OP_INSERT:
                // Insert, update and delete produce no value, so result stays null for them.
                opInsertTag(parentHandler, (Tag) params[0], ((Boolean) params[1]).booleanValue());
                break;
            case OP_UPDATE:
                opUpdateTag(parentHandler, (Tag) params[0]);
                break;
            case OP_DELETE_BY_NAME:
                opDeleteByName(parentHandler, (String) params[0], ((Boolean) params[1]).booleanValue());
                break;
            case OP_RENAME:
                result = Boolean.valueOf(opRenameTag(parentHandler, (String) params[0], (String) params[1], ((Boolean) params[2]).booleanValue()));
                break;
            case OP_SUGGEST:
                result = opSuggestTags(parentHandler, (TaggingConfiguration) params[0], (String) params[1], (Set<String>) params[2],
                        ((Integer) params[3]).intValue(), (String) params[4], ((Boolean) params[5]).booleanValue());
                break;
            default:
                result = super.delegateOp(callback, parentHandler, opId, params);
                break;
        }
        // The cast is unchecked: the caller's expected type must match what the case produced, or
        // a ClassCastException is raised where the value is used.
        return (T) result;
    }

    /**
     * @return the tag with the name in the database of the handler, or null
     */
    public Tag opReadByName(ManagerCallback callback, TransactionHandler parentHandler, String tagName) {
        // A null name returns null without querying.
        if (tagName == null) {
            return null;
        }
        Query query = new QueryImpl(TAG);
        query.setFilter(FilterImpl.eq(TAG_NAME, tagName));
        // Only the first match is returned.
        return getDatabase(parentHandler).getFirst(parentHandler, query, null, 0);
    }

    protected Tag opReadById(TransactionHandler parentHandler, long tagId) {
        Query query = new QueryImpl(TAG);
        query.setFilter(FilterImpl.eq(TAG_ID, Long.valueOf(tagId)));
        return getDatabase(parentHandler).getFirst(parentHandler, query, null, 0);
    }

    /**
     * The tags the filter selects, ordered by name; with a chunk size &gt; 0 only the chunk (from 1)
     * of the filter.
     */
    protected List<Tag> opReadByFilter(TransactionHandler parentHandler, TagFilter tagFilter) {
        // Callers in this class pass a null filter to scan every tag in name order.
        Query query = newQuery(tagFilter == null ? null : tagFilter.getDbFilter(), TAG_NAME, true);
        List<Tag> all = new ArrayList<Tag>();
        QueryResult<Tag> queryResult = getDatabase(parentHandler).executeQuery(parentHandler, query, null, 0);
        for (Tag tag : queryResult) {
            all.add(tag);
        }
        List<Tag> result = all;
        if (tagFilter != null && tagFilter.getChunkSize() > 0) {
            // Paging happens in memory after all tags are read. Chunks count from 1, and a chunk
            // of 0 or below is treated as 1. For example, chunk 3 with chunk size 10 gives first
            // 20 and end min(size, 30). With 25 tags that returns tags 20 to 24; with 15 tags
            // first is not below end, so the list is empty.
            int first = Math.max(0, tagFilter.getChunk() - 1) * tagFilter.getChunkSize();
            int end = Math.min(all.size(), first + tagFilter.getChunkSize());
            result = first < end ? new ArrayList<Tag>(all.subList(first, end)) : new ArrayList<Tag>();
        }
        return result;
    }

    /**
     * Counts the assignments of each tag the filter selects, of the tagging configuration (if
     * given) and of the target (if given); ordered by name.
     */
    protected Collection<TagCount> opCountByFilter(TransactionHandler parentHandler, String configurationProject, String configurationName,
            TagFilter tagFilter, TagTarget tagTarget) {
        // Each criterion is added only when given; the assignments, not the tags, are queried.
        List<Filter> filters = new ArrayList<Filter>();
        if (tagFilter != null) {
            filters.add(tagFilter.getDbFilterTA());
        }
        if (configurationProject != null) {
            filters.add(FilterImpl.eq(TA_CONFIGURATION_PROJECT, configurationProject));
        }
        if (configurationName != null) {
            filters.add(FilterImpl.eq(TA_CONFIGURATION, configurationName));
        }
        if (tagTarget != null) {
            filters.add(FilterImpl.eq(TA_TARGET, 0, tagTarget.getType()));
            filters.add(FilterImpl.eq(TA_TARGET, 1, ManagerUtils.getNonEmptyString(tagTarget.getProject())));
            filters.add(FilterImpl.eq(TA_TARGET, 2, ManagerUtils.getNonEmptyString(tagTarget.getOwner())));
            filters.add(FilterImpl.eq(TA_TARGET, 4, ManagerUtils.getNonEmptyString(tagTarget.getGuid())));
            filters.add(FilterImpl.eq(TA_TARGET, 5, ManagerUtils.getNonEmptyString(tagTarget.getVariant())));
        }
        Query query = new QueryImpl(TAG_ASSIGNMENT);
        query.setFilter(FilterImpl.and(filters));
        // The TreeMap keyed by name gives the name order of the result, while counts holds the
        // running number per name. For example, three assignments to "b" and one to "a" yield
        // [a:1, b:3]. Assignments without a tag are skipped.
        Map<String, Tag> tags = new TreeMap<String, Tag>();
        Map<String, Integer> counts = new HashMap<String, Integer>();
        QueryResult<TagAssignment> queryResult = getDatabase(parentHandler).executeQuery(parentHandler, query, null, 0);
        for (TagAssignment assignment : queryResult) {
            Tag tag = assignment.getTag();
            if (tag != null) {
                // When several assignments reach the same name, the later Tag object replaces the
                // earlier one, but the count keeps adding up.
                tags.put(tag.getName(), tag);
                Integer count = counts.get(tag.getName());
                counts.put(tag.getName(), Integer.valueOf(count == null ? 1 : count.intValue() + 1));
            }
        }
        List<TagCount> result = new ArrayList<TagCount>();
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            // Both maps are filled together for every name, so counts has an entry for each key of
            // tags and the unboxing cannot hit null.
            result.add(new TagCount(entry.getValue(), counts.get(entry.getKey()).intValue()));
        }
        return result;
    }

    /**
     * Stores a new tag. A tag of the same name that exists already is kept as it is. Without idFix
     * the tag gets the next free number. Rubrics are stored as the tags of their names, created
     * where they don't exist.
     */
    protected void opInsertTag(TransactionHandler parentHandler, Tag tag, boolean idFix) {
        // The name lock is taken before the existence check, so the check and the store happen
        // under the same lock.
        String projectId = parentHandler.getDBIdent().getProjectId();
        parentHandler.lock(getURN(projectId, tag.getName()));
        if (opReadByName(null, parentHandler, tag.getName()) == null) {
            // A new COMMUNITY tag is filled from the given one, so the caller's object is not the
            // one made persistent. copyFields then overwrites the type with the given tag's type.
            Tag toStore = BAO.Tag().newTag(TaggingConstants.TagType.COMMUNITY);
            copyFields(tag, toStore);
            toStore.setName(tag.getName());
            // A tag without a project gets the project of the database it is stored in.
            if (toStore.getProject() == null) {
                toStore.setProject(projectId);
            }
            // The given number is kept only with idFix and a positive id; otherwise nextId assigns
            // one.
            if (idFix && tag.getId() > 0) {
                toStore.setId(tag.getId());
            } else {
                toStore.setId(nextId(parentHandler));
            }
            getDatabase(parentHandler).makePersistent(parentHandler, toStore, 0);
            // setRubrics runs after the tag is persistent and may store more tags, each with its
            // own nextId number.
            setRubrics(parentHandler, toStore, tag);
            // A commit is requested only when a tag was stored; an existing name leaves the
            // transaction untouched.
            parentHandler.commitOnCleanup();
        }
    }

    /**
     * Copies the fields and rubrics of the given tag to the stored tag of its name.
     *
     * @throws NoSuchObjectException if there is no tag of the name
     */
    protected void opUpdateTag(TransactionHandler parentHandler, Tag tag) {
        parentHandler.lock(getURN(parentHandler.getDBIdent().getProjectId(), tag.getName()));
        Tag databaseTag = opReadByName(null, parentHandler, tag.getName());
        if (databaseTag == null) {
            throw new NoSuchObjectException(new TagIdentity(parentHandler.getDBIdent(), tag.getName()));
        }
        // copyFields sets neither name nor number, so an update cannot rename or renumber a tag;
        // renaming goes through opRenameTag.
        copyFields(tag, databaseTag);
        setRubrics(parentHandler, databaseTag, tag);
        parentHandler.commitOnCleanup();
    }

    /**
     * Deletes the tag of the name (if there is one), takes it out of the rubrics of other tags and,
     * if asked for, deletes its assignments (with their statistics) and aggregation records.
     */
    protected void opDeleteByName(TransactionHandler parentHandler, String tagName, boolean withAssignments) {
        // The lock is taken even when no tag of the name turns out to exist.
        parentHandler.lock(getURN(parentHandler.getDBIdent().getProjectId(), tagName));
        Tag databaseTag = opReadByName(null, parentHandler, tagName);
        if (databaseTag != null) {
            Database database = getDatabase(parentHandler);
            if (withAssignments) {
                // The statistics are first gathered into a list and then removed. This keeps the
                // assignment's iterator from being used while its collection changes.
                for (TagAssignment assignment : findAssignments(parentHandler, tagName)) {
                    List<TagAssignmentStatistics> statistics = new ArrayList<TagAssignmentStatistics>();
                    Iterator<TagAssignmentStatistics> iter = assignment.tagAssignmentStatisticsIterator();
                    while (iter.hasNext()) {
                        statistics.add(iter.next());
                    }
                    for (TagAssignmentStatistics statistic : statistics) {
                        assignment.tagAssignmentStatisticsRemove(statistic);
                        database.delete(parentHandler, statistic, 0);
                    }
                    database.delete(parentHandler, assignment, 0);
                }
                for (TagAggregationRecord record : findAggregationRecords(parentHandler, tagName)) {
                    database.delete(parentHandler, record, 0);
                }
            }
            // Every other tag is scanned and loses the deleted name from its rubrics before the
            // tag itself is deleted.
            for (Tag other : opReadByFilter(parentHandler, null)) {
                if (other != databaseTag) {
                    removeRubric(other, tagName);
                }
            }
            database.delete(parentHandler, databaseTag, 0);
        }
        // A commit is requested even when no tag of the name existed.
        parentHandler.commitOnCleanup();
    }

    /**
     * Renames a tag. If a tag of the new name exists, the old tag is merged into it (its assignments,
     * aggregation records and rubric uses go to the other tag, then it is deleted), but only if
     * merging is allowed.
     *
     * @return false if a merge would be needed but is not allowed
     * @throws NoSuchObjectException if there is no tag of the old name
     */
    protected boolean opRenameTag(TransactionHandler parentHandler, String oldName, String newName, boolean allowMerge) {
        String projectId = parentHandler.getDBIdent().getProjectId();
        // Both the old and the new name are locked, since a merge changes the tags of both names.
        parentHandler.lock(getURN(projectId, oldName));
        parentHandler.lock(getURN(projectId, newName));
        Tag oldTag = opReadByName(null, parentHandler, oldName);
        if (oldTag == null) {
            throw new NoSuchObjectException(new TagIdentity(parentHandler.getDBIdent(), oldName));
        }
        // Renaming to the same name still needs the old tag to exist (checked above), but it
        // changes nothing and requests no commit.
        if (oldName.equals(newName)) {
            return true;
        }
        Tag newTag = opReadByName(null, parentHandler, newName);
        if (newTag == null) {
            // The tag is renamed in place and its lastChange is refreshed; its number stays.
            oldTag.setName(newName);
            oldTag.setLastChange(System.currentTimeMillis());
        } else if (!allowMerge) {
            // A refused merge returns false before anything is changed or committed.
            return false;
        } else {
            // The merge moves every assignment and aggregation record of the old name to newTag.
            for (TagAssignment assignment : findAssignments(parentHandler, oldName)) {
                assignment.setTag(newTag);
            }
            for (TagAggregationRecord record : findAggregationRecords(parentHandler, oldName)) {
                record.setTag(newTag);
            }
            for (Tag other : opReadByFilter(parentHandler, null)) {
                // removeRubric runs for every tag other than oldTag and strips the old name. A tag
                // gets newTag only if it had the old rubric, is not newTag itself and lacks the
                // new name. For example, X with [old] ends with [new], and X with [old, new] ends
                // with [new]. newTag with [old] ends with none, so it never becomes its own
                // rubric.
                if (other != oldTag && removeRubric(other, oldName) && other != newTag && !hasRubric(other, newName)) {
                    other.rubricsAdd(newTag);
                }
            }
            newTag.setLastChange(System.currentTimeMillis());
            // The old tag is deleted only after all references to it have moved to newTag.
            getDatabase(parentHandler).delete(parentHandler, oldTag, 0);
        }
        parentHandler.commitOnCleanup();
        return true;
    }

    /**
     * The tags whose names start with the given text (any case), ordered by name: only those with
     * one of the rubrics (if given), none of the blacklist and, with suggestionListOnly, only those
     * on the suggestion list of the variant; at most maxTags (all for maxTags &lt;= 0).
     */
    protected List<Tag> opSuggestTags(TransactionHandler parentHandler, TaggingConfiguration taggingConfiguration, String tagName,
            Set<String> rubrics, int maxTags, String variant, boolean suggestionListOnly) {
        // Both the prefix and each name are lower-cased with the English locale for a
        // case-insensitive match. A null name gives the empty prefix, which matches every named
        // tag.
        String prefix = tagName == null ? "" : tagName.toLowerCase(Locale.ENGLISH);
        // The blacklist is only consulted for a TaggingConfigurationImpl; any other configuration
        // skips it.
        BlackListController blackList = taggingConfiguration instanceof TaggingConfigurationImpl
                ? new BlackListController((TaggingConfigurationImpl) taggingConfiguration) : null;
        SuggestionListController suggestionList = new SuggestionListController(taggingConfiguration, variant);
        List<Tag> result = new ArrayList<Tag>();
        for (Tag tag : opReadByFilter(parentHandler, null)) {
            // The limit is checked before the filters, so the loop stops once maxTags tags are
            // collected; maxTags of 0 or below never stops it. Tags arrive in name order, so the
            // alphabetically first matches are the ones kept.
            if (maxTags > 0 && result.size() >= maxTags) {
                break;
            }
            String name = tag.getName();
            if (name == null || !name.toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
                continue;
            }
            // A null or empty rubric set does not restrict.
            if (rubrics != null && !rubrics.isEmpty() && !hasAnyRubric(tag, rubrics)) {
                continue;
            }
            if (blackList != null && blackList.blacklistContainsTag(name)) {
                continue;
            }
            if (suggestionListOnly && !suggestionList.suggestionListContainsTag(tag)) {
                continue;
            }
            result.add(tag);
        }
        return result;
    }

    /**
     * @return the lock URN of the tag of the name in the project
     */
    public StringURN getURN(String projectId, String tagName) {
        // For example, project p1 and tag news give tag:p1:news. Every op that changes a tag locks
        // this URN; opRenameTag locks two.
        return new StringURN("tag:" + ManagerUtils.getNonEmptyString(projectId) + ":" + ManagerUtils.getNonEmptyString(tagName));
    }

    private List<TagAssignment> findAssignments(TransactionHandler parentHandler, String tagName) {
        Query query = new QueryImpl(TAG_ASSIGNMENT);
        query.setFilter(FilterImpl.eq(TA_TAG, TAG_NAME, tagName));
        List<TagAssignment> result = new ArrayList<TagAssignment>();
        QueryResult<TagAssignment> queryResult = getDatabase(parentHandler).executeQuery(parentHandler, query, null, 0);
        for (TagAssignment assignment : queryResult) {
            result.add(assignment);
        }
        return result;
    }

    private List<TagAggregationRecord> findAggregationRecords(TransactionHandler parentHandler, String tagName) {
        Query query = new QueryImpl(TAG_AGGREGATION_RECORD);
        query.setFilter(FilterImpl.eq(TAR_TAG, TAG_NAME, tagName));
        List<TagAggregationRecord> result = new ArrayList<TagAggregationRecord>();
        QueryResult<TagAggregationRecord> queryResult = getDatabase(parentHandler).executeQuery(parentHandler, query, null, 0);
        for (TagAggregationRecord record : queryResult) {
            result.add(record);
        }
        return result;
    }

    /**
     * @return the highest number of the tags plus one
     */
    private long nextId(TransactionHandler parentHandler) {
        // The project-wide tagid lock orders the number assignments. The scan reads all tags:
        // numbers 3, 7 and 5 give 8, and no tags give 1.
        parentHandler.lock(new StringURN("tagid:" + ManagerUtils.getNonEmptyString(parentHandler.getDBIdent().getProjectId())));
        long max = 0;
        QueryResult<Tag> queryResult = getDatabase(parentHandler).getAll(parentHandler, TAG, 0);
        for (Tag tag : queryResult) {
            max = Math.max(max, tag.getId());
        }
        return max + 1;
    }

    /**
     * Name and number are left out. The project is copied only when set, so a null project keeps
     * the existing one. A lastChange of 0 or below becomes the current time.
     */
    private static void copyFields(Tag from, Tag to) {
        if (from.getProject() != null) {
            to.setProject(from.getProject());
        }
        to.setAuthor(from.getAuthor());
        to.setDescription(from.getDescription());
        to.setType(from.getType());
        to.setWeight(from.getWeight());
        to.setLastChange(from.getLastChange() > 0 ? from.getLastChange() : System.currentTimeMillis());
        to.setIsIndexedRubric(from.getIsIndexedRubric());
    }

    /**
     * Sets the rubrics of the stored tag to the stored tags of the rubric names of the given tag;
     * a rubric tag that doesn't exist is stored as well.
     */
    private void setRubrics(TransactionHandler parentHandler, Tag databaseTag, Tag tag) {
        // The LinkedHashMap keeps the given order and drops repeated names, with the last object
        // of a name winning. Rubrics without a name, and one named like the tag itself, are
        // skipped, so a tag is never its own rubric.
        Map<String, Tag> rubrics = new LinkedHashMap<String, Tag>();
        Iterator<Tag> iter = tag.rubricsIterator();
        while (iter.hasNext()) {
            Tag rubric = iter.next();
            if (rubric != null && rubric.getName() != null && !rubric.getName().equals(databaseTag.getName())) {
                rubrics.put(rubric.getName(), rubric);
            }
        }
        // Clearing first makes the stored rubrics exactly the given ones rather than a union with
        // the old ones.
        databaseTag.rubricsClear();
        for (Tag rubric : rubrics.values()) {
            // Each name is resolved to the stored tag. A missing one is created as a COMMUNITY tag
            // with a fresh number, ignoring any number the given rubric carries, and gets the
            // tag's project when it has none.
            Tag databaseRubric = opReadByName(null, parentHandler, rubric.getName());
            if (databaseRubric == null) {
                databaseRubric = BAO.Tag().newTag(TaggingConstants.TagType.COMMUNITY);
                copyFields(rubric, databaseRubric);
                databaseRubric.setName(rubric.getName());
                if (databaseRubric.getProject() == null) {
                    databaseRubric.setProject(databaseTag.getProject());
                }
                databaseRubric.setId(nextId(parentHandler));
                getDatabase(parentHandler).makePersistent(parentHandler, databaseRubric, 0);
            }
            databaseTag.rubricsAdd(databaseRubric);
        }
    }

    private static boolean hasRubric(Tag tag, String rubricName) {
        for (int i = 0; i < tag.rubricsSize(); i++) {
            Tag rubric = tag.rubricsGet(i);
            // Compares by name; null entries are skipped.
            if (rubric != null && rubricName.equals(rubric.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyRubric(Tag tag, Set<String> rubricNames) {
        for (int i = 0; i < tag.rubricsSize(); i++) {
            Tag rubric = tag.rubricsGet(i);
            if (rubric != null && rubricNames.contains(rubric.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the tag had the rubric
     */
    private static boolean removeRubric(Tag tag, String rubricName) {
        boolean result = false;
        // Walks backwards so removing index i does not shift the entries still to be checked.
        // Every entry of the name is removed, not only the first.
        for (int i = tag.rubricsSize() - 1; i >= 0; i--) {
            Tag rubric = tag.rubricsGet(i);
            if (rubric != null && rubricName.equals(rubric.getName())) {
                tag.rubricsRemove(i);
                result = true;
            }
        }
        return result;
    }

    @Override
    protected int getDaoClassId() {
        return TAG;
    }

    @Override
    protected ManagerEnum getManagerId() {
        return null;
    }

    @Override
    protected Object getOffset(ObjectIdentityImpl<Tag> oid) {
        return null;
    }

    @Override
    protected FieldRef getMemberIdForPaging() {
        // Paging in the base manager goes by the tag name member.
        return new Field(TAG_NAME);
    }

    @Override
    protected Filter createFilter(ObjectQuery query) {
        return null;
    }

    @Override
    protected ObjectIdentityImpl<Tag> createOid(DBIdent dbIdent, Tag dao) {
        // A tag is identified by its database and its name, not by its number.
        return new ObjectIdentityImpl<Tag>(dbIdent, dao.getName());
    }
}
