/*
 * Carries out the tagging service: it creates and removes tag assignments, creates, renames, reads
 * and deletes tags, and reads or consolidates aggregation data. Almost every public method
 * resolves the DBIdent of a tag storage project, takes a manager from ManagerFactory and hands the
 * work to it. Writes that can meet lock contention retry up to MAX_COUNT times on
 * LockNotGrantedException. When an assignment is added, the insert and the following aggregation
 * update share one ExceptionHandlerCallback, and an exception recorded on it turns the result into
 * NOT_ADDED. Adding a NEW assignment, or removing one, queues a search-engine metadata update for
 * content targets.
 */
package de.elvotec.liveserver.tagging.impl;

import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerCallbackAdapter;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.utils.TagAssignmentUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.api.TaggingConfigurationService;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.liveserver.tagging.db.TagAggregationRecordManager;
import de.elvotec.liveserver.tagging.db.TagAssignmentManager;
import de.elvotec.liveserver.tagging.db.TagManager;
import de.elvotec.liveserver.tagging.db.TagTargetManager;
import de.elvotec.liveserver.tagging.impl.db.TagCount;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TaggingServiceImpl offers methods to work with tags, tag assignments and aggregations by delegating to the
 * database managers.
 * 
 * @version $Revision: 1.91 $, $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.91 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TaggingServiceImpl implements TaggingService {

    /** Logger */
    private static Logger taggingLogger = LoggerFactory.getLogger(BasicLoggerConstants.TAGGING);

    /** Maximum number of transaction retries in case of a LockNotGrantedException */
    private static final int MAX_COUNT = 3;

    /**
     * {@inheritDoc}
     */
    @Override
    public TaggingConstants.AddTagAssignmentResult addTagAssignment(TaggingConfiguration taggingConfig, Tag tag,
            BasicTagTarget target, User assigningUser, Session session, ParameterHandler requestParams,
            boolean forceUpdate) {
        // The result starts as NOT_ADDED, so a refused permission check, or a run in which every
        // insert attempt loses its lock, returns this value unless a later branch changes it.
        TaggingConstants.AddTagAssignmentResult result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;

        // The permission check runs before anything touches storage; a refusal here skips the
        // insert, the aggregation and the indexing.
        boolean taggingPermitted = isTaggingPermitted(taggingConfig, session, assigningUser, requestParams, target);
        // Community tags also need the configuration's allowCommunityTags switch. Being refused
        // only because of it yields COMMUNITY_NOT_ADDED, which sets it apart from a plain refusal.
        if (taggingPermitted && TaggingConstants.TagType.COMMUNITY == BAO.Tag().getType(tag)) {
            taggingPermitted = taggingConfig.getAllowCommunityTags();
            if (!taggingPermitted) {
                result = TaggingConstants.AddTagAssignmentResult.COMMUNITY_NOT_ADDED;
            }
        }

        if (taggingPermitted) {
            ExceptionHandlerCallback callback = null;
            // Every storage call below addresses the configured tag storage project, while the
            // assignment itself records the configuration project and the configuration name.
            DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());

            // At most MAX_COUNT (3) attempts. Each LockNotGrantedException resets the result to
            // NOT_ADDED and loops again, and a returned insert breaks out at once, so three lock
            // failures in a row leave NOT_ADDED.
            int retry = 0;
            while (retry < TaggingServiceImpl.MAX_COUNT) {
                try {
                    TagAssignmentManager assignmentManager = ManagerFactory.getTagAssignmentManager();

                    TagAssignment tagAssignment = BAO.TagAssignment().newTagAssignment();
                    tagAssignment.setTaggingConfigurationProject(taggingConfig.getConfigProject());
                    tagAssignment.setTaggingConfiguration(taggingConfig.getName());
                    tagAssignment.setAssigningUser(assigningUser.getLogin());
                    // The assignment time is taken from the wall clock on each attempt, so a
                    // retried insert carries the time of the attempt that got through.
                    tagAssignment.setAssignmentTime(System.currentTimeMillis());
                    // A new callback is made for each attempt, so getException later reflects only
                    // the attempt that last reached the manager.
                    callback = new ExceptionHandlerCallback();

                    // The manager decides the outcome, and failures inside its transaction are
                    // reported to the callback, which is checked only after aggregation.
                    result = assignmentManager.insertTagAssignment(dbIdent, null, tagAssignment, tag.getName(),
                            target.toTagTarget(), requestParams, session, taggingConfig, forceUpdate, true, callback);
                    break;
                } catch (NoSuchObjectException e) {
                    // A missing object is rethrown to the caller without a retry, so neither
                    // aggregation nor indexing happens.
                    throw e;
                } catch (LockNotGrantedException e) {
                    result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
                    // The stack trace goes to Console.ignore, so a lock retry leaves no visible
                    // trace.
                    e.printStackTrace(Console.ignore);
                }
                retry++;
            }
            // Aggregation runs only when the insert recorded no exception and gave a result other
            // than NOT_ADDED. The callback stays null only if no attempt got as far as creating
            // it.
            if (callback == null || (callback.getException() == null
                    && result != TaggingConstants.AddTagAssignmentResult.NOT_ADDED)) {
                // aggregation only if no error occurred

                retry = 0;
                // The aggregation records get the same three-attempt lock retry. The insert result
                // is passed along, so the rules see what the insert did. If all three attempts
                // fail on locks, this is swallowed and the insert result stands.
                while (retry < TaggingServiceImpl.MAX_COUNT) {
                    try {
                        TagAggregationRecordManager aggregationRecordManager = ManagerFactory
                                .getTagAggregationRecordManager();

                        // now update revision and count of the aggregation records
                        aggregationRecordManager.triggerAggregationRules(dbIdent, null,
                                taggingConfig.getConfigProject(), taggingConfig, tag.getName(), session,
                                target.toTagTarget(), result, callback);
                        break;
                    } catch (LockNotGrantedException e) {
                        e.printStackTrace(Console.ignore);
                    }
                    retry++;
                }
            }
            // The same callback went to triggerAggregationRules, so an exception recorded in
            // either the insert or the aggregation step downgrades the result to NOT_ADDED.
            if (callback != null && callback.getException() != null) {
                // if the callback gives an exception, the transaction fails
                // and the assignment is not possible
                result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
            }
        }
        // Only a NEW result queues an index update, and only for content targets (see
        // insertSearchEngineTask). Every other result leaves the search index untouched.
        if (TaggingConstants.AddTagAssignmentResult.NEW == result) {
            insertSearchEngineTask(target.toTagTarget());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaggingConstants.AddTagAssignmentResult addTagAssignment(TagAssignment tagAssignment) {
        // This overload takes an assignment that is already filled in. It runs no permission check
        // and no community-tag check, and it never queues a search-engine task.
        TaggingConstants.AddTagAssignmentResult result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
        ExceptionHandlerCallback callback = null;

        String configurationProject = tagAssignment.getTaggingConfigurationProject();
        String configurationName = tagAssignment.getTaggingConfiguration();

        TaggingConfigurationService taggingConfigurationService = TaggingServiceFactory
                .getTaggingConfigurationService(configurationProject);
        // The configuration is looked up through the service of the configuration project that is
        // stored in the assignment, using the configuration name that is also stored there.
        TaggingConfiguration taggingConfig = taggingConfigurationService.getTaggingConfiguration(configurationName,
                true);

        // If no configuration is found, nothing is written and NOT_ADDED is returned.
        if (taggingConfig != null) {
            String tagName = tagAssignment.getTag().getName();
            TagTarget tagTarget = tagAssignment.getTagTarget();

            DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());

            int retry = 0;
            while (retry < TaggingServiceImpl.MAX_COUNT) {
                try {
                    // A new callback per attempt, just as in the other overload.
                    callback = new ExceptionHandlerCallback();
                    TagAssignmentManager assignmentManager = ManagerFactory.getTagAssignmentManager();
                    // Each attempt hands the manager the object returned by
                    // DBReplicationVisitor.replicate instead of the assignment's own target. A
                    // null target stays null.
                    TagTarget replTagTarget = tagTarget == null ? null : (TagTarget) new DBReplicationVisitor()
                            .replicate(tagTarget);

                    // No request parameters and no session are passed, and forceUpdate is false,
                    // so this path never forces an update.
                    result = assignmentManager.insertTagAssignment(dbIdent, null, tagAssignment, tagName,
                            replTagTarget, null, null, taggingConfig, false, true, callback);
                    break;
                } catch (NoSuchObjectException e) {
                    throw e;
                } catch (LockNotGrantedException e) {
                    result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
                    e.printStackTrace(Console.ignore);
                }
                retry++;
            }
            // The same gate applies: aggregation follows only an insert that recorded no exception
            // and returned something other than NOT_ADDED.
            if (callback == null || (callback.getException() == null
                    && result != TaggingConstants.AddTagAssignmentResult.NOT_ADDED)) {
                // aggregation only if no error occurred

                retry = 0;
                while (retry < TaggingServiceImpl.MAX_COUNT) {
                    try {
                        TagAggregationRecordManager aggregationRecordManager = ManagerFactory
                                .getTagAggregationRecordManager();

                        // The target is replicated again for the aggregation call instead of
                        // reusing the object from the insert attempt.
                        TagTarget replTagTarget = tagTarget == null ? null : (TagTarget) new DBReplicationVisitor()
                                .replicate(tagTarget);

                        // now update revision and count of the aggregation records
                        aggregationRecordManager.triggerAggregationRules(dbIdent, null,
                                taggingConfig.getConfigProject(), taggingConfig, tagName, null, replTagTarget, result,
                                callback);
                        break;
                    } catch (LockNotGrantedException e) {
                        e.printStackTrace(Console.ignore);
                    }
                    retry++;
                }
            }
            // An exception recorded in either step turns the result into NOT_ADDED, just as in the
            // permission-checked overload.
            if (callback != null && callback.getException() != null) {
                // if the callback gives an exception, the transaction fails
                // and the assignment is not possible
                result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTagAssignment(Session session, String tagStorageProject, String tagName, String assigningUser,
            BasicTagTarget target, List<String> uniquenessValues) {
        // A null list becomes a list holding one null, so the loop deletes once with no uniqueness
        // value. An empty, non-null list deletes nothing and queues no index task.
        List<String> uniqueValues = uniquenessValues;
        if (uniqueValues == null) {
            uniqueValues = new ArrayList<String>();
            uniqueValues.add(null);
        }
        boolean success = false;
        // Each uniqueness value gets its own up to three attempts. The do-while stops after the
        // third lock failure, when count reaches 3, or after the first attempt that returns.
        for (String uniqueValue : uniqueValues) {
            boolean retry = false;
            int count = 0;
            do {
                try {
                    retry = false;
                    // The DBIdent and the manager are fetched again on each attempt, so a retry
                    // starts from a fresh lookup.
                    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
                    TagAssignmentManager assignmentManager = ManagerFactory.getTagAssignmentManager();

                    TagTarget tagTarget = target.toTagTarget();
                    assignmentManager.deleteTagAssignment(dbIdent, null, tagName, assigningUser, tagTarget, uniqueValue,
                            null);
                    // Success is set once any single delete returns normally, even if the other
                    // values ran out of retries.
                    success = true;
                } catch (LockNotGrantedException e) {
                    retry = true;
                    count++;
                    // A lock failure is only counted and hidden; after three failures the value is
                    // skipped silently.
                    e.printStackTrace(Console.ignore);
                }
            } while (retry && count < TaggingServiceImpl.MAX_COUNT);
        }
        // One index task is queued for the whole call, however many uniqueness values were
        // deleted.
        if (success) {
            insertSearchEngineTask(target.toTagTarget());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteTag(String tagStorageProject, String tagName) {
        // The same three-attempt lock retry is used, with the read and the delete inside one try,
        // so both are repeated together.
        boolean retry = false;
        int count = 0;

        do {
            try {
                retry = false;
                TagManager tagManager = ManagerFactory.getTagManager();
                Tag tag = tagManager.readByName(DBIdent.getProject(tagStorageProject), null, tagName, null);
                // A name that does not exist is a silent no-op, because the delete runs only when
                // the read found the tag.
                if (tag != null) {
                    tagManager.deleteByName(DBIdent.getProject(tagStorageProject), null, tagName, true, null);
                }
            } catch (LockNotGrantedException e) {
                retry = true;
                count++;
                e.printStackTrace(Console.ignore);
            }
        } while (retry && count < TaggingServiceImpl.MAX_COUNT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TagInfo> getAssignedTags(Session session, TaggingConfiguration taggingConfig, BasicTagTarget target,
            ParameterHandler requestParams, TagTargetFilterData filterInfo) {
        TagAssignmentManager tagAssignmentManager = ManagerFactory.getTagAssignmentManager();

        // The statistics filter is built from the session, the configuration, the request
        // parameters and the filter data. getTargets, getTagAssignments and consolidateData build
        // their filters the same way.
        Filter tagAssignmentStatisticsFilter = TagAssignmentUtils.createTagAssignmentStatisticsFilter(session,
                taggingConfig, requestParams, filterInfo);
        TagTarget tagTarget = target.toTagTarget();

        // The assigned tags of the target are read from the configuration's tag storage project,
        // narrowed by both the built filter and the raw filter data.
        List<TagInfo> result = tagAssignmentManager.getAssignedTags(DBIdent.getProject(taggingConfig
                .getTagStorageProject()), null, tagTarget, taggingConfig, tagAssignmentStatisticsFilter, filterInfo,
                null);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tag readTag(String tagStorageProject, String name) {
        Tag result = null;
        try {
            DBIdent dbIdent = DBIdent.getProject(tagStorageProject);

            TagManager tagManager = ManagerFactory.getTagManager();

            // dbIdent and the manager are created inside the try, so a failure while resolving
            // them is also caught below.
            result = tagManager.readByName(dbIdent, null, name, null);
        } catch (Exception e) {
            // Every exception is logged and swallowed, so a null result means either that no tag
            // has this name or that the read failed.
            taggingLogger.log("Unexpected exception while reading a tag, tagName={}, tagStorageProject={}", e, name,
                    tagStorageProject);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tag forceTag(String tagStorageProject, String name, TaggingConstants.TagType type, String author,
            String description, Set<String> rubrics) {
        // There is no language rubric and no configuration here. This works because the language
        // branch checks languageRubric first and never touches the null configuration.
        return forceTag(tagStorageProject, name, type, author, description, rubrics, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tag forceTag(String tagStorageProject, String name, TaggingConstants.TagType type, String author,
            String description, Set<String> rubrics, String languageRubric, TaggingConfiguration taggingConfig) {
        // The default weight is 1.
        Tag result = forceTag(tagStorageProject, name, type, author, description, rubrics, languageRubric, taggingConfig,
                1);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tag forceTag(String tagStorageProject, String name, TaggingConstants.TagType type, String author,
            String description, Set<String> rubrics, String languageRubric, TaggingConfiguration taggingConfig,
            int weight) {
        Set<String> currentRubrics = rubrics;
        // A null rubric set is replaced by an empty one. A non-null set is used as it is, so the
        // language rubric added below also appears in the caller's set.
        if (currentRubrics == null) {
            currentRubrics = new HashSet<String>();
        }

        // The configuration is consulted only when languageRubric is non-null, because of the
        // short-circuit, and the rubric is added only when the configuration assigns language
        // rubrics automatically.
        if (languageRubric != null && taggingConfig.getAssignLanguageRubricAutomatically()) {
            currentRubrics.add(languageRubric);

            // first check for existence of community rubric tag:
            Tag languageRubricTag = readTag(tagStorageProject, languageRubric);
            // A language rubric tag that is missing is created as an indexed COMMUNITY tag, with
            // the same author and description as the main tag.
            if (languageRubricTag == null) {
                // not found: insert as community rubric
                languageRubricTag = BAO.Tag().newTag(TaggingConstants.TagType.COMMUNITY);
                languageRubricTag.setName(languageRubric);
                languageRubricTag.setAuthor(author);
                languageRubricTag.setDescription(description);
                languageRubricTag.setLastChange(System.currentTimeMillis());
                languageRubricTag.setProject(tagStorageProject);
                languageRubricTag.setIsIndexedRubric(1);

                try {
                    // A RuntimeException while creating the rubric tag is logged only, so the main
                    // tag is still built and inserted.
                    insertTag(tagStorageProject, languageRubricTag, false);
                } catch (RuntimeException e) {
                    taggingLogger.log("Cannot create language rubric tag, rubric={}, tagStorageProject={}", e,
                            languageRubric, tagStorageProject);
                }
            }
        }

        Tag result = null;

        Tag tag = BAO.Tag().newTag(type);
        tag.setName(name);
        tag.setAuthor(author);
        tag.setDescription(description);
        tag.setLastChange(System.currentTimeMillis());
        tag.setProject(tagStorageProject);
        tag.setWeight(weight);

        // Each rubric name becomes a new COMMUNITY tag holding only name, author, time and
        // project, attached to the main tag. For example, rubrics {r1} plus language rubric r2
        // attach two rubric tags.
        for (String rubric : currentRubrics) {
            Tag rubricTag = BAO.Tag().newTag(TaggingConstants.TagType.COMMUNITY);
            rubricTag.setName(rubric);
            rubricTag.setAuthor(author);
            rubricTag.setLastChange(System.currentTimeMillis());
            rubricTag.setProject(tagStorageProject);
            tag.rubricsAdd(rubricTag);
        }

        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);

        TagManager tagManager = ManagerFactory.getTagManager();
        // The main tag is inserted with idFix false, just as the language rubric tag was.
        tagManager.insertTag(dbIdent, null, tag, null, false);

        // The tag is read back by name, so the caller gets what storage holds. If that read fails,
        // readTag logs it and null is returned.
        result = readTag(tagStorageProject, name);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteOldTagAssignments(TaggingConfiguration taggingConfig, long timeStamp, ProcessInfo processInfo) {
        // This method and the three after it all target the configuration's tag storage project
        // and pass timeStamp to the manager unchanged.
        DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());

        TagAssignmentManager assignmentManager = ManagerFactory.getTagAssignmentManager();
        assignmentManager.deleteOldTagAssignments(dbIdent, null, taggingConfig, timeStamp, processInfo, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteOldTagAssignmentStatistics(TaggingConfiguration taggingConfig, long timeStamp,
            ProcessInfo processInfo) {
        DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());

        TagAssignmentManager assignmentManager = ManagerFactory.getTagAssignmentManager();
        assignmentManager.deleteOldTagAssignmentStatistics(dbIdent, null, taggingConfig, timeStamp, processInfo, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int countOldTagAssignments(TaggingConfiguration taggingConfig, long timeStamp) {
        DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());

        TagAssignmentManager assignmentManager = ManagerFactory.getTagAssignmentManager();
        // The count comes straight from the manager for the same storage project and timestamp
        // that deleteOldTagAssignments would use.
        int result = assignmentManager.countOldTagAssignments(dbIdent, null, taggingConfig, timeStamp, null);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int countOldTagAssignmentStatistics(TaggingConfiguration taggingConfig, long timeStamp) {
        DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());

        TagAssignmentManager assignmentManager = ManagerFactory.getTagAssignmentManager();
        int result = assignmentManager.countOldTagAssignmentStatistics(dbIdent, null, taggingConfig, timeStamp, null);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertTag(String tagStorageProject, Tag tag, boolean idFix) {
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);

        TagManager tagManager = ManagerFactory.getTagManager();
        // idFix is passed through unchanged, and there is no retry on lock contention here, unlike
        // in deleteTag.
        tagManager.insertTag(dbIdent, null, tag, null, idFix);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTag(String tagStorageProject, Tag tag) {
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
        TagManager tagManager = ManagerFactory.getTagManager();
        // The caller's tag object is stamped with the current time and the storage project before
        // the update, overwriting the values it carried.
        tag.setLastChange(System.currentTimeMillis());
        tag.setProject(tagStorageProject);
        tagManager.updateTag(dbIdent, null, tag, null);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteTags(String tagStorageProject, TagFilter filter) {
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
        TagManager tagManager = ManagerFactory.getTagManager();

        // All matching tags are read first, then each is deleted by name through deleteTag. Every
        // tag thus gets its own lock retry, and a tag whose retries run out is skipped without
        // stopping the loop.
        Collection<Tag> tags = tagManager.readByFilter(dbIdent, null, filter, null);

        for (Tag tag : tags) {
            deleteTag(tagStorageProject, tag.getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Tag> readTags(String tagStorageProject, TagFilter filter, List<String> tagNames) {
        Collection<Tag> result = null;
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
        TagManager tagManager = ManagerFactory.getTagManager();

        // A non-empty list of names takes precedence and the filter is ignored. A null or empty
        // list falls back to the filter.
        if (tagNames != null && !tagNames.isEmpty()) {
            // Keying by name makes a repeated name yield one tag. Names that are not found are
            // dropped, and the order of the values follows the HashMap, not the input list.
            Map<String, Tag> resultMap = new HashMap<String, Tag>();

            for (String tagName : tagNames) {
                Tag tag = tagManager.readByName(DBIdent.getProject(tagStorageProject), null, tagName, null);
                if (tag != null) {
                    resultMap.put(tag.getName(), tag);
                }
            }
            result = resultMap.values();
        } else {
            result = tagManager.readByFilter(dbIdent, null, filter, null);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TagCount> readTagCount(String tagStorageProject, String configurationProject,
            String configurationName, TagFilter filter, TagTarget target) {
        Collection<TagCount> result = null;
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
        TagManager tagManager = ManagerFactory.getTagManager();

        // The counts come straight from the manager, narrowed by configuration project,
        // configuration name, filter and target.
        result = tagManager.countByFilter(dbIdent, null, configurationProject, configurationName, filter, target, null);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TagAggregation> readAggregations(String tagStorageProject, TagAggregationRecordFilter filter) {
        TagAggregationRecordManager recordManager = ManagerFactory.getTagAggregationRecordManager();
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);

        List<TagAggregation> result = recordManager.readAggregations(dbIdent, null, filter, null);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TagAggregationRecord> consolidateData(Session session, ParameterHandler requestParams,
            String project, TaggingConfiguration taggingConfiguration, TagTargetFilterData filterData,
            TagAggregationRecordFilter.SortInfo sortedBy, boolean consolidateTarget, boolean multicount) {
        TagAggregationRecordManager recordManager = ManagerFactory.getTagAggregationRecordManager();
        DBIdent dbIdent = DBIdent.getProject(taggingConfiguration.getTagStorageProject());

        Filter assignmentFilter = TagAssignmentUtils.createTagAssignmentStatisticsFilter(session, taggingConfiguration,
                requestParams, filterData);
        // The statistics filter is cast to FilterImpl because consolidateAssignments takes that
        // type. The sort order and both flags go through unchanged.
        List<TagAggregationRecord> result = recordManager.consolidateAssignments(dbIdent, null, project,
                taggingConfiguration, (FilterImpl) assignmentFilter, filterData, sortedBy, consolidateTarget,
                multicount, null);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TagAggregationRecord> readAggregationRecords(String tagStorageProject,
            TagAggregationRecordFilter filter) {
        TagAggregationRecordManager recordManager = ManagerFactory.getTagAggregationRecordManager();
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);

        List<TagAggregationRecord> result = recordManager.readAggregationRecords(dbIdent, null, filter, null);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAggregationRecords(String tagStorageProject, TagAggregationRecordFilter filter) {
        TagAggregationRecordManager recordManager = ManagerFactory.getTagAggregationRecordManager();
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);

        recordManager.deleteAggregationRecords(dbIdent, null, filter, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean renameTag(String tagStorageProject, String oldName, String newName, boolean allowMerge) {
        // Returns false when all three lock attempts fail, or when the callback recorded an
        // exception during the rename.
        boolean result = false;
        boolean retry = false;
        int count = 0;

        ExceptionHandlerCallback callback = null;

        do {
            try {
                TagManager tagManager = ManagerFactory.getTagManager();
                DBIdent dbIdent = DBIdent.getProject(tagStorageProject);

                // A new callback per attempt, so only the attempt that reached the manager decides
                // the final check.
                callback = new ExceptionHandlerCallback();

                // allowMerge goes to the manager, which decides whether renaming onto an existing
                // name merges.
                result = tagManager.renameTag(dbIdent, null, oldName, newName, allowMerge, callback);
                break;
            } catch (NoSuchObjectException e) {
                // A missing object is rethrown at once, without a retry.
                throw e;
            } catch (LockNotGrantedException e) {
                retry = true;
                result = false;
                count++;
                e.printStackTrace(Console.ignore);
            }
        } while (retry && count < TaggingServiceImpl.MAX_COUNT);

        // An exception reported through the callback overrides a true result from the manager.
        if (callback != null && callback.getException() != null) {
            result = false;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultChunk<BasicTagTarget> getTargets(Session session, TaggingConfiguration taggingConfig, String tagName,
            ParameterHandler requestParams, TagTargetFilterData filterData, int chunkNo, int chunkSize) {
        ResultChunk<BasicTagTarget> result = null;
        // Callers count chunks from 1 and the manager counts from 0. For example, chunk 2 becomes
        // 1, and 0 stays 0, so 0 and 1 both ask for the first chunk.
        int realChunkNo = chunkNo;

        if (realChunkNo > 0) {
            realChunkNo--;
        }

        ResultChunk<TagTarget> tagTargets = null;

        List<BasicTagTarget> resultList = new ArrayList<BasicTagTarget>();

        TagTargetManager tagTargetManager = ManagerFactory.getTagTargetManager();

        FilterImpl tagAssignmentStatisticsFilter = (FilterImpl) TagAssignmentUtils.createTagAssignmentStatisticsFilter(
                session, taggingConfig, requestParams, filterData);
        tagTargets = tagTargetManager.getTagTargets(DBIdent.getProject(taggingConfig.getTagStorageProject()), null,
                tagName, tagAssignmentStatisticsFilter, filterData, taggingConfig, realChunkNo, chunkSize, null);
        // A null or empty answer yields an empty chunk with number, count and hits all 0, and no
        // previous or next chunk (-1).
        if (tagTargets != null && !tagTargets.getData().isEmpty()) {
            for (TagTarget tagTarget : tagTargets.getData()) {
                resultList.add(BasicTagTarget.fromTagTarget(tagTarget));
            }

            // The chunk number is turned back to 1-based. For example, manager chunk 1 of 3 gives
            // chunk 2, previous 1 and next 3. At chunk 3 of 3, next becomes -1, and at chunk 1,
            // previous is -1.
            int resultChunkNo = tagTargets.getChunkNo() + 1;
            int previousChunk = resultChunkNo > 1 ? resultChunkNo - 1 : -1;
            int chunkCount = tagTargets.getChunkCount();
            int nextChunk = resultChunkNo < chunkCount ? resultChunkNo + 1 : -1;

            result = new ResultChunk<BasicTagTarget>(resultList, resultChunkNo, tagTargets.getChunkCount(), nextChunk,
                    previousChunk, tagTargets.getHits());
        } else {
            result = new ResultChunk<BasicTagTarget>(new LinkedList<BasicTagTarget>(), 0, 0, -1, -1, 0);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TagAssignment> getTagAssignments(Session session, TaggingConfiguration taggingConfig, String tagName,
            ParameterHandler requestParams, TagTargetFilterData filterData) {
        TagAssignmentManager tagAssignmentManager = ManagerFactory.getTagAssignmentManager();

        FilterImpl tagAssignmentStatisticsFilter = (FilterImpl) TagAssignmentUtils.createTagAssignmentStatisticsFilter(
                session, taggingConfig, requestParams, filterData);

        // The assignments of the named tag are read from the configuration's tag storage project,
        // narrowed by the built statistics filter and the filter data.
        List<TagAssignment> result = tagAssignmentManager.findTagAssignmentsByTagName(DBIdent.getProject(taggingConfig
                .getTagStorageProject()), null, tagName, tagAssignmentStatisticsFilter, filterData, taggingConfig, null);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Tag> suggestTags(TaggingConfiguration taggingConfig, String tagName, Set<String> rubrics,
            TaggingConstants.SuggestionType suggestionType, int maxTags, String suggestionListVariant,
            boolean suggestionListOnly) {

        TagManager tagManager = ManagerFactory.getTagManager();

        // Suggestions come straight from the manager, limited to maxTags and narrowed by rubrics,
        // the suggestion list variant and the list-only flag.
        List<Tag> result = tagManager.suggestTags(DBIdent.getProject(taggingConfig.getTagStorageProject()), null,
                taggingConfig, tagName, rubrics, maxTags, suggestionListVariant, suggestionListOnly, null);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIdsOfAssignedTags(Session session, BasicTagTarget target, String tagStorageProject) {
        // The result starts with two '#' characters and each id is followed by one. For example,
        // ids 5 and 9 give "##5#9#", and no tags give "##".
        StringBuilder result = new StringBuilder("#").append("#");

        // Only storage projects known to ProjectPropertyUtils are queried. Any other name returns
        // "##" without touching storage.
        if (ProjectPropertyUtils.getProjectNames().contains(tagStorageProject)) {
            // A minimal configuration carrying only the storage project is enough for
            // getAssignedTags. The tag filter keeps only tags whose project equals that storage
            // project.
            TaggingConfigurationImpl taggingConfig = new TaggingConfigurationImpl();
            taggingConfig.setTagStorageProject(tagStorageProject);

            TagTargetFilterData filterInfo = new TagTargetFilterData();
            TagFilter tagFilter = new TagFilter();
            tagFilter.addFilter(TagFilter.TagFilterType.PROJECT, TagFilter.TagFilterOperator.EQ, tagStorageProject);

            filterInfo.setTagFilter(tagFilter);

            List<TagInfo> assignedTags = getAssignedTags(session, taggingConfig, target, new MapParameterHandler(),
                    filterInfo);

            for (Iterator<TagInfo> iter = assignedTags.iterator(); iter.hasNext();) {
                result.append(iter.next().getTag().getId());
                result.append("#");
            }
        }

        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tag readTagById(long tagId, String tagStorageProject) {
        Tag result = null;

        // An unknown storage project returns null without querying.
        if (ProjectPropertyUtils.getProjectNames().contains(tagStorageProject)) {
            TagManager tagManager = ManagerFactory.getTagManager();
            result = tagManager.readTagById(DBIdent.getProject(tagStorageProject), null, tagId, null);
        }
        return result;
    }

    /**
     * Checks if tagging is possible for the current user.
     * 
     * @param iTaggingConfig The tagging configuration.
     * @param session The current session.
     * @param assigningUser The current user.
     * @param requestParams the request parameter.
     * @param target The target to be tagged.
     * @return If tagging is permitted.
     */
    private boolean isTaggingPermitted(TaggingConfiguration iTaggingConfig, Session session, User assigningUser,
            ParameterHandler requestParams, BasicTagTarget target) {

        // The cast assumes the configuration is a TaggingConfigurationImpl; any other
        // implementation raises a ClassCastException here.
        TaggingConfigurationImpl taggingConfig = (TaggingConfigurationImpl) iTaggingConfig;

        boolean result = false;
        // Any permission value without a case of its own leaves the result false.
        switch (taggingConfig.getUserPermission()) {
        case ALL_USERS:
            result = true;
            break;
        case AUTHENTICATED_USERS:
            // Under AUTHENTICATED_USERS, only a logged-in assigning user may tag.
            result = BAO.User().isLoggedIn(assigningUser);
            break;
        case USER_CONSTRAINT:
            ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
            // The constraint sees the session, the target's project and owner, the locale taken
            // from the target's variant and the request parameters.
            BasicInlineFunctionParserDatas basicInlineFunctionParserData = new BasicInlineFunctionParserDatas(session,
                    target.getProject(), target.getOwner(), LocaleHelper.getInstance().toLocale(target.getVariant()),
                    LocalePolicy.NONE, requestParams);
            constraintsEvaluationContext.getInlineFunctionParser().setDatas(basicInlineFunctionParserData);
            // Parsed constraint expressions come from the shared cache registered with the
            // discovery singleton.
            ConstraintExpressionCache cache = (ConstraintExpressionCache) Startup.getDiscoverSingleton().get(
                    SingletonEnum.CONSTRAINTEXPRESSIONCACHE);
            Expression expr = cache.fetch(taggingConfig.getUserConstraint(), constraintsEvaluationContext);
            // If fetching the expression left an error message on the context, the constraint is
            // not evaluated and tagging is refused.
            if (constraintsEvaluationContext.getErrorMessage() == null) {
                result = expr.evaluate(constraintsEvaluationContext);
            }
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Callback class which is able to detect if an error has occured.
     */
    @RevisionInfo(revision = "$Revision: 1.91 $", name = "$Name: 11.0.0.329_201201102318 $")
    private static class ExceptionHandlerCallback extends ManagerCallbackAdapter implements
            TransactionHandler.ExceptionLogHandler {

        /**
         * Holds the throwable last passed to afterOperation; getException hands it out.
         */
        private Exception e;

        /**
         * {@inheritDoc}
         */
        public void setTransactionHandler(TransactionHandler tha) {
            // This registration makes the transaction handler consult shouldLog before it logs an
            // exception.
            tha.setExceptionLogHandler(this);
        }

        /**
         * {@inheritDoc}
         */
        public void afterOperation(Throwable ex) {
            // The reported throwable is cast to Exception and replaces any value stored before.
            e = (Exception) ex;
        }

        /**
         * Returns the given exception. Will return null if no exception was thrown.
         * 
         * @return The exception which was thrown during the operation.
         */
        public Exception getException() {
            return e;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean shouldLog(Throwable ex) {
            // Returns false for every exception, so the transaction handler logs none itself; only
            // this debug line is written.
            taggingLogger.debug(
                    "ExHandlerCallback.shouldLog -> false (database returns expected 'duplicate key' when creating a"
                            + " TagAssignment/TagTarget)", new Object[0]);
            return false;
        }
    }

    /**
     * Inserts a new search engine task to indicate which content document needs to be updated in the index. Use
     * cases are:<br>
     * - add tag assignment <br>
     * - delete tag assignment
     * 
     * @param tagTarget the tag target
     */
    private void insertSearchEngineTask(TagTarget tagTarget) {
        // insert tasks only for targets of type content
        if (TaggingConstants.TagTargetType.CONTENT == BAO.TagTarget().getType(tagTarget)) {
            // Only content targets queue a task, and the task asks the search engine to update the
            // metadata of the document given by the target's project and owner.
            SearchEngineUtils.insertContentTask(tagTarget.getProject(), tagTarget.getOwner(),
                    SearchEngineTaskAction.Action.UPDATEMETADATA);
        }
    }
}
