/*
 * Carries out tagging operations against a per-project tag store: it builds a DBIdent for the
 * storage project and hands each read, write or count to a tag, tag assignment, tag target or
 * aggregation record manager obtained from ManagerFactory. Writes that can collide on database
 * locks (adding or removing an assignment, deleting or renaming a tag) are repeated up to
 * MAX_COUNT times when a LockNotGrantedException is thrown, while plain reads and counts are
 * called once. Adding an assignment has two steps, insert and then aggregation, and both steps
 * share one ExceptionHandlerCallback whose recorded exception downgrades the result to NOT_ADDED.
 * A NEW assignment, or a removal, on a content target queues a search engine metadata update task.
 */
package de.elvotec.liveserver.tagging.impl;

import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.common.util.StringUtils;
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
import de.elvotec.liveserver.logging.LoggerConstants;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of tagging service
 * Each time a Manager is called, a LockNotGranted exception can be thrown.
 * We try to retry this operation 3 times.
 * <p/>
 * Implementação do serviço de tagging
 * Cada vez que um Gerente é chamado, uma exceção LockNotGranted pode ser lançada.
 * Tentamos tentar esta operação 3 vezes.
 *
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TaggingServiceImpl implements TaggingService {

  /**
   * Shared by readTag, forceTag and the nested callback; static, so every instance writes to the
   * same tagging logger.
   */
  private static Logger taggingLogger = LoggerFactory.getLogger(LoggerConstants.TAGGING);

  /**
   * Number of attempts, not extra retries: a lock-guarded manager call refused three times in a
   * row is given up and the method goes on with its fallback value.
   */
  private static final int MAX_COUNT = 3;

  /**
   * {@inheritDoc}
   */
  @Override
  public TaggingConstants.AddTagAssignmentResult addTagAssignment(final TaggingConfiguration taggingConfig, final Tag iTag,
                                                 final BasicTagTarget tagTarget, final User assigningUser,
                                                 final Session session, final ParameterHandler requestParams, final boolean forceUpdate) {

    // At the beginning false, so if an exception occurs the method will return false.
    // Inicialmente falso, de modo que, se ocorrer uma exceção, o método retornará false
    TaggingConstants.AddTagAssignmentResult result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;

    // Permission depends on the user-permission mode of the configuration; a refused user ends
    // with NOT_ADDED, because the community check below only runs when permission was granted.
    boolean isTaggingPermitted = isTaggingPermitted(taggingConfig, session, assigningUser, requestParams, tagTarget);

    // Community tags need a separate switch in the configuration; when the user is permitted but
    // that switch is off, the result becomes COMMUNITY_NOT_ADDED, so callers can tell this refusal
    // apart from a general NOT_ADDED.
    if (isTaggingPermitted && TaggingConstants.TagType.COMMUNITY == BAO.Tag().getType(iTag)) {
      isTaggingPermitted = taggingConfig.getAllowCommunityTags();
      if (!isTaggingPermitted) {
        result = TaggingConstants.AddTagAssignmentResult.COMMUNITY_NOT_ADDED;
      }
    }

    if (isTaggingPermitted) {

      ExceptionHandlerCallback callback = null;
      // The storage project selects the database, while the configuration project and name are
      // written into the assignment itself so it can later be tied back to its configuration.
      final DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());
      // At most MAX_COUNT attempts; the first attempt that does not throw LockNotGrantedException
      // leaves the loop through the break, whatever result the manager returned.
      for (int i = 0; i < MAX_COUNT; i++) {
        try {
          TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();

          // Each attempt builds a new assignment, stamped with the time of that attempt.
          TagAssignment tagAssignment = BAO.TagAssignment().newTagAssignment();
          tagAssignment.setTaggingConfigurationProject(taggingConfig.getConfigProject());
          tagAssignment.setTaggingConfiguration(taggingConfig.getName());
          tagAssignment.setAssigningUser(assigningUser.getLogin());
          tagAssignment.setAssignmentTime(System.currentTimeMillis());

          // A new callback per attempt means an exception recorded during a lock-refused attempt
          // does not survive into the checks after the loop. The insert runs with no uniqueness
          // value and allows aggregation and filter execution, and it receives the request
          // parameters, session and forceUpdate flag unchanged.
          callback = new ExceptionHandlerCallback();
          // No uniqueness value, aggregate and filter execution allowed
          // Sem valor de unicidade, agregação e execução do filtro permitida
          result = tam.insertTagAssignment(dbIdent, null, tagAssignment, iTag.getName(), tagTarget.toTagTarget(),
                  requestParams, session, taggingConfig, forceUpdate, true, callback);
          break;
        } catch (NoSuchObjectException e) {
          // A missing object is not retried; it propagates out of addTagAssignment, so neither
          // aggregation nor the search engine task happens.
          throw e;
        } catch (LockNotGrantedException e) {
          // If we got locked, we want to retry, except is we've reached the max retry count
          result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
          // The refusal is printed to Console.ignore and the loop tries again; after the third
          // refusal result is still NOT_ADDED, which makes the check below skip aggregation.
          e.printStackTrace(Console.ignore);
        }
      }
      // If we've not reached the max retry, it means that its well done (the assignment was added or it didn't meet
      // one of the conditions)
      // Se não atingirmos o máximo de tentativas, significa que ele está bem feito
      // (a atribuição foi adicionada ou não cumpriu uma das condições)
      if (callback != null && (callback.getException() != null || result == TaggingConstants.AddTagAssignmentResult.NOT_ADDED)) {
        /*We are doing nothing to aggregation*/
        /*Não estamos fazendo nada para a agregacao*/
      } else {
        // Cleanup old & update real time aggregation
        // Limpar antigos e atualizar agregação em tempo real
        for (int i = 0; i < MAX_COUNT; i++) {
          // Reached when the insert recorded no exception and did not return NOT_ADDED, or when no
          // callback was created. The insert result and the same callback go to the aggregation
          // rules, so a database exception raised there is also caught by the final check.
          try {
            TagAggregationRecordManager trm = ManagerFactory.getTagAggregationRecordManager();
            // Aggregation rules are looked up through the configuration project, while the records
            // live in the storage database given by dbIdent.
            trm.triggerAggregationRules(dbIdent, null, taggingConfig.getConfigProject(), taggingConfig,
                    iTag.getName(), session, tagTarget.toTagTarget(), result, callback);
            break;
          } catch (LockNotGrantedException e) {
            // If all three aggregation attempts are refused, the loop ends without touching
            // result, so the assignment stays counted as added.
            e.printStackTrace(Console.ignore);
          }
        }
      }
      // Any exception recorded by the callback, from the insert or from aggregation, turns even a
      // NEW result into NOT_ADDED, and that also suppresses the search engine task below.
      if (callback != null && callback.getException() != null) {
        // if the callbackException (where we retrieve information about the exception thrown inside the manager triggerAggregationRules)
        // is not null then it means that we encountered an Exception, if we encounter it then the function should return false
        // se a exceção de devolução de chamada (onde recuperamos informações sobre a exceção lançada dentro do gerenciador triggerAggregationRules)
        // não é nulo, entao isso significa que encontramos uma exceção, se encontrarmos, a função deve retornar falso
        result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
      }
    }
    /*
    * If the new assignment must be indexed by the SearchEngine, create a task
    * */
    if (TaggingConstants.AddTagAssignmentResult.NEW == result) {
      // Only NEW queues a task; COMMUNITY_NOT_ADDED, NOT_ADDED and any other outcome leave the
      // index alone.
      insertSearchEngineTask(tagTarget.toTagTarget());
    }
    return result;
  }

  /**
   * Variant for an already built assignment: the configuration is found from the project and name
   * stored in the assignment, and there is no permission or community-tag check, no session, no
   * request parameters, forceUpdate is false and no search engine task is queued.
   */
  @Override
  public TaggingConstants.AddTagAssignmentResult addTagAssignment(final TagAssignment tagAssignment) {
    // At the beginning false, so if an exception occurs the method will return false.
    // Inicialmente falso, de modo que, se ocorrer uma exceção, o método retornará false
    TaggingConstants.AddTagAssignmentResult result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;

    ExceptionHandlerCallback callback = null;
    String tcp = tagAssignment.getTaggingConfigurationProject();
    String tcn = tagAssignment.getTaggingConfiguration();

    TaggingConfigurationService tcs = TaggingServiceFactory.getTaggingConfigurationService(tcp);
    TaggingConfiguration taggingConfig = tcs.getTaggingConfiguration(tcn, true);

    // When the configuration cannot be found, nothing is written and NOT_ADDED is returned.
    if (taggingConfig != null) {
      // Requires the assignment to carry a tag; only its name is passed on, and the manager
      // resolves it.
      String tn = tagAssignment.getTag().getName();
      TagTarget target = tagAssignment.getTagTarget();

      DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());

      for (int i = 0; i < MAX_COUNT; i++) {
        try {
          // Here the callback is created before any manager call, so after the loop it is never
          // null.
          callback = new ExceptionHandlerCallback();

          TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();
          // No uniqueness value, aggregate and filter execution allowed
          // Sem valor de unicidade, agregação e execução do filtro permitida
          TagTarget targetRepl = target == null ? null : new DBReplicationVisitor().replicate(target);
          // The assignment's target goes through DBReplicationVisitor.replicate on every attempt
          // and the result is passed instead of the stored object; a null target stays null.
          result = tam.insertTagAssignment(dbIdent, null, tagAssignment, tn, targetRepl, null, null, taggingConfig,
                  false, true, callback);
          break;
        } catch (NoSuchObjectException e) {
          // A missing object is rethrown at once, without further attempts or aggregation.
          throw e;
        } catch (LockNotGrantedException e) {
          // If we got locked, we want to retry, except is we've reached the max retry count
          // Se fomos bloqueados, queremos tentar novamente, exceto se atingimos o máximo de tentativas
          result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
          // Printed to Console.ignore; after three refusals result remains NOT_ADDED.
          e.printStackTrace(Console.ignore);
        }
      }
      // If we've not reached the max retry, it means that its well done (the assignment was added or it didn't meet
      // one of the conditions)
      // Se não atingirmos o máximo de tentativas, significa que ele está bem feito
      if (callback != null && (callback.getException() != null || result == TaggingConstants.AddTagAssignmentResult.NOT_ADDED)) {
        /*We are doing nothing to aggregation*/
      } else {
        // Cleanup old & update real time aggregation
        // Limpar antigos e atualizar agregação em tempo real
        for (int i = 0; i < MAX_COUNT; i++) {
          // Runs only when the insert recorded no exception and did not return NOT_ADDED; the
          // insert result and callback are handed on so aggregation can react to them.
          try {
            TagAggregationRecordManager trm = ManagerFactory.getTagAggregationRecordManager();
            // The target is passed through replicate again for aggregation rather than reusing the
            // object given to the insert.
            TagTarget targetRepl = target == null ? null : new DBReplicationVisitor().replicate(target);
            // Session is null here, since this variant has none.
            trm.triggerAggregationRules(dbIdent, null, taggingConfig.getConfigProject(), taggingConfig, tn, null,
                    targetRepl, result, callback);
            break;
          } catch (LockNotGrantedException e) {
            // Three refused aggregation attempts leave result as the insert returned it.
            e.printStackTrace(Console.ignore);
          }
        }
      }
      // An exception recorded during insert or aggregation forces NOT_ADDED.
      if (callback != null && callback.getException() != null) {
        // if the callbackException (where we retrieve information about the exception thrown inside the manager triggerAggregationRules)
        // se a exceção de devolução de chamada (onde recuperamos informações sobre a exceção lançada dentro do gerenciador triggerAggregationRules)
        result = TaggingConstants.AddTagAssignmentResult.NOT_ADDED;
      }
    }
    return result;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void removeTagAssignment(final Session session, final String tagStorageProject, final String tagName,
                                  final String assigningUser, final BasicTagTarget basicTagTarget,
                                  final List<String> uniquenessValues) {
    // A null list becomes a one-element list holding null, so the loop runs once and deletes with
    // no uniqueness value. An empty list runs zero times, deletes nothing and queues no task.
    List<String> tmpUniquenessValues = uniquenessValues;
    if (tmpUniquenessValues == null) {
      tmpUniquenessValues = new ArrayList<>();
      tmpUniquenessValues.add(null);
    }
    // Set once any delete call returns without a lock refusal; it does not report whether a
    // matching row existed.
    boolean assignmentRemoved = false;
    for (String uniquenessValue : tmpUniquenessValues) {
      boolean retry = false;
      int count = 0;
      // Up to MAX_COUNT attempts per uniqueness value. Resetting retry at the start of each
      // attempt ends the loop after a successful call. Example: refusals on the first and second
      // attempt give count 2, and the third attempt succeeds and stops the loop.
      do {
        try {
          retry = false;
          DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
          TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();
          // The target is rebuilt from basicTagTarget on every attempt.
          TagTarget targetRepl = basicTagTarget.toTagTarget();
          tam.deleteTagAssignment(dbIdent, null, tagName, assigningUser, targetRepl, uniquenessValue, null);
          assignmentRemoved = true;
        } catch (LockNotGrantedException e) {
          retry = true;
          count++;
          e.printStackTrace(Console.ignore);
        }
      } while (retry && count < MAX_COUNT);
    }
    /*
    * If the assignment has been removed, we should update the SearchEngine index
    * */
    if (assignmentRemoved) {
      // A single task for the target, however many uniqueness values were deleted.
      this.insertSearchEngineTask(basicTagTarget.toTagTarget());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteTag(final String tagStorageProject, final String tagName) {
    // Same retry pattern as removal: up to MAX_COUNT attempts, ending after the first attempt
    // without a lock refusal.
    boolean retry = false;
    int count = 0;
    do {
      try {
        retry = false;
        TagManager tgm = ManagerFactory.getTagManager();

        // The tag is read first so the delete is only issued when a tag with that name exists; an
        // unknown name does nothing.
        Tag tag = tgm.readByName(DBIdent.getProject(tagStorageProject), null, tagName, null);
        if (tag != null) {
          // Remove tag by name
          // Remove a tag por nome
          tgm.deleteByName(DBIdent.getProject(tagStorageProject), null, tagName, true, null);
        }
      } catch (LockNotGrantedException e) {
        retry = true;
        count++;
        // After three refusals the method returns normally, so callers cannot tell a refused
        // delete from a completed one.
        e.printStackTrace(Console.ignore);
      }
    } while (retry && count < MAX_COUNT);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<TagInfo> getAssignedTags(final Session session, final TaggingConfiguration taggingConfig,
                                       final BasicTagTarget basicTagTarget, final ParameterHandler requestParams,
                                       final TagTargetFilterData filterData) {
    TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();
    // The statistics filter is always built with Locale.ENGLISH, whatever the locale of the
    // session.
    Filter filter = TagAssignmentUtils.createTagAssignmentStatisticsFilter(session, Locale.ENGLISH, taggingConfig, requestParams,
            filterData);
    TagTarget targetRepl = basicTagTarget.toTagTarget();
    // A single call with no retry; the storage project of the configuration selects the database.
    List<TagInfo> tagInfoList = tam.getAssignedTags(DBIdent.getProject(taggingConfig.getTagStorageProject()), null,
            targetRepl, taggingConfig, filter, filterData, null);
    return tagInfoList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Tag readTag(final String tagStorageProject, final String name) {
    Tag tag = null;
    // Any exception is logged at info level and swallowed, so the method then returns the initial
    // null.
    try {
      DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
      TagManager tgm = ManagerFactory.getTagManager();
      tag = tgm.readByName(dbIdent, null, name, null);
    } catch (Exception e) {
      taggingLogger.info("Unexpected exception while reading a tag, tagName={}, tagStorageProject={}", e, name,
              tagStorageProject);
    }
    return tag;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public Tag forceTag(final String tagStorageProject, final String name, final TaggingConstants.TagType type, final String author,
                      final String description, final Set<String> rubrics) {
    // Shortest variant: no language rubric and no configuration, ending in the main overload with
    // weight 1. A null configuration is allowed because the main overload only reads it when a
    // language rubric is given or after a null check.
    return forceTag(tagStorageProject, name, type, author, description, rubrics, null, null);
  }

  @Override
  public Tag forceTag(final String tagStorageProject, final String name, final TaggingConstants.TagType type, final String author,
                      final String description, final Set<String> rubrics, final String languageRubric,
                      final TaggingConfiguration taggingConfig) {
    // Fixes the weight at 1 for callers that do not pass one.
    Tag tag = forceTag(tagStorageProject, name, type, author, description, rubrics, languageRubric, taggingConfig, 1);
    return tag;
  }

  /**
   *
   * {@inheritDoc}
   */
  @Override
  public Tag forceTag(final String tagStorageProject, final String name, final TaggingConstants.TagType type, final String author,
                      final String description, final Set<String> rubrics, final String languageRubric,
                      final TaggingConfiguration taggingConfig, final int iWeight) {
    // A null rubric set is replaced by an empty one. A set passed in is used as it is, so the
    // language rubric below is added to the caller's own set.
    Set<String> rubric = rubrics;
    if (rubric == null) {
      rubric = new HashSet<>();
    }
    // A non-null language rubric requires a non-null configuration, which is read at this point.
    // The rubric is added to the set and, if no tag with that name exists yet, created as an
    // indexed community tag.
    if (languageRubric != null && taggingConfig.getAssignLanguageRubricAutomatically()) {
      rubric.add(languageRubric);
      Tag languageRubricTag = readTag(tagStorageProject, languageRubric);
      if (languageRubricTag == null) {
        languageRubricTag = BAO.Tag().newTag(TaggingConstants.TagType.COMMUNITY);
        languageRubricTag.setName(languageRubric);
        languageRubricTag.setAuthor(author);
        languageRubricTag.setDescription(description);
        languageRubricTag.setLastChange(System.currentTimeMillis());
        languageRubricTag.setProject(tagStorageProject);
        languageRubricTag.setIsIndexedRubric(1);
        try {
          // A failure to create the language rubric tag is logged and ignored; its name stays in
          // the rubric set and is still attached to the new tag below.
          insertTag(tagStorageProject, languageRubricTag, false);
        } catch (RuntimeException e) {
          taggingLogger.info("Cannot create language rubric tag, rubric={}, tagStorageProject={}", e, languageRubric,
                  tagStorageProject);
        }
      }
    }

    Tag tag = null;
    Tag tmpTag = BAO.Tag().newTag(type);
    String tagName = name;
    // With lower-casing on, "Java" is stored and read back as "java"; the same tagName is used for
    // both steps, so the read finds the stored tag.
    if (taggingConfig != null && taggingConfig.isTaggingNameTolowerCase()) {
      tagName = StringUtils.toLowerCase(name);
    }
    tmpTag.setName(tagName);
    tmpTag.setAuthor(author);
    tmpTag.setDescription(description);
    tmpTag.setLastChange(System.currentTimeMillis());
    tmpTag.setProject(tagStorageProject);
    tmpTag.setWeight(iWeight);

    // Each rubric name becomes a community tag object, with author, time and project but no
    // description, attached to the new tag before the single insert.
    for (String rubricName : rubric) {
      Tag rubricTag = BAO.Tag().newTag(TaggingConstants.TagType.COMMUNITY);
      rubricTag.setName(rubricName);
      rubricTag.setAuthor(author);
      rubricTag.setLastChange(System.currentTimeMillis());
      rubricTag.setProject(tagStorageProject);
      tmpTag.rubricsAdd(rubricTag);
    }

    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    TagManager tm = ManagerFactory.getTagManager();
    // Inserted with idFix false and without retry, so a lock refusal here propagates to the
    // caller.
    tm.insertTag(dbIdent, null, tmpTag, null, false);
    // The tag is read back by name so the caller gets what the store holds; a failed read gives
    // null, because readTag swallows errors.
    tag = readTag(tagStorageProject, tagName);
    return tag;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteOldTagAssignments(final TaggingConfiguration taggingConfig, final long timeStamp,
                                      final ProcessInfo info) {
    // A single delegation with no retry; the configuration and the timestamp go to the manager,
    // which selects the assignments to remove.
    DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());
    TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();
    tam.deleteOldTagAssignments(dbIdent, null, taggingConfig, timeStamp, info, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteOldTagAssignmentStatistics(final TaggingConfiguration taggingConfig, final long timeStamp,
                                               final ProcessInfo info) {
    // Same shape as deleteOldTagAssignments, but for the statistics data of the configuration.
    DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());
    TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();
    tam.deleteOldTagAssignmentStatistics(dbIdent, null, taggingConfig, timeStamp, info, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int countOldTagAssignments(final TaggingConfiguration taggingConfig, final long timeStamp) {
    DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());
    TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();
    // Counts with the same configuration and timestamp the delete uses, so callers can check the
    // size before deleting.
    int result = tam.countOldTagAssignments(dbIdent, null, taggingConfig, timeStamp, null);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int countOldTagAssignmentStatistics(final TaggingConfiguration taggingConfig, final long timeStamp) {
    DBIdent dbIdent = DBIdent.getProject(taggingConfig.getTagStorageProject());
    TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();
    // Counterpart of countOldTagAssignments for the statistics data.
    int result = tam.countOldTagAssignmentStatistics(dbIdent, null, taggingConfig, timeStamp, null);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void insertTag(String tagStorageProject, Tag tag, boolean idFix) {
    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    TagManager tm = ManagerFactory.getTagManager();
    // Passed on unchanged: unlike updateTag, no last-change time or project is set here, and there
    // is no retry.
    tm.insertTag(dbIdent, null, tag, null, idFix);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateTag(final String tagStorageProject, final Tag tag) {
    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    TagManager tm = ManagerFactory.getTagManager();
    // The last-change time and project are overwritten before the update, so values set by the
    // caller for these two fields are replaced.
    tag.setLastChange(System.currentTimeMillis());
    tag.setProject(tagStorageProject);
    tm.updateTag(dbIdent, null, tag, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteTags(final String tagStorageProject, final TagFilter tagFilter) {
    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    TagManager tm = ManagerFactory.getTagManager();
    // Matching tags are read first and then deleted one by one through deleteTag, so each gets its
    // own read and lock retries; a tag refused three times is skipped silently.
    Collection<Tag> tags = tm.readByFilter(dbIdent, null, tagFilter, null);
    for (Tag tag : tags) {
      deleteTag(tagStorageProject, tag.getName());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<Tag> readTags(final String tagStorageProject, final TagFilter tagFilter, final List<String> tagNames) {
    Collection<Tag> tags = null;

    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    TagManager tm = ManagerFactory.getTagManager();
    // Use tagnames if given (overrides other filter settings)
    // Use tagnames se fornecido (substitui outras configurações de filtro)
    if (tagNames != null && !tagNames.isEmpty()) {
      // Keyed by tag name, so duplicate names give one entry: ["a", "b", "a"] yields at most two
      // tags, in HashMap order rather than input order.
      Map<String, Tag> result = new HashMap<>();
      for (String tagName : tagNames) {
        Tag tag = tm.readByName(DBIdent.getProject(tagStorageProject), null, tagName, null);
        // Unknown tag names are skipped
        if (tag != null) {
          result.put(tag.getName(), tag);
        }
      }
      // The map's values view is returned as the result collection.
      tags = result.values();
    } else {
      // The filter is only used when no tag names are given, meaning null or an empty list.
      tags = tm.readByFilter(dbIdent, null, tagFilter, null);
    }
    return tags;
  }

  @Override
  public Collection<TagCount> readTagCount(final String tagStorageProject, final String configurationProject,
                                           final String configurationName, final TagFilter tagFilter,
                                           final TagTarget tagTarget) {
    Collection<TagCount> result = null;
    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    TagManager tm = ManagerFactory.getTagManager();
    // Counts tags matching the filter for the given configuration and target in one manager call.
    result = tm.countByFilter(dbIdent, null, configurationProject, configurationName, tagFilter, tagTarget, null);
    return result;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public List<TagAggregation> readAggregations(String tagStorageProject, TagAggregationRecordFilter tagAggRecordFilter) {
    TagAggregationRecordManager rm = ManagerFactory.getTagAggregationRecordManager();
    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    // A plain read of aggregations matching the filter from the storage database.
    List<TagAggregation> aggregations = rm.readAggregations(dbIdent, null, tagAggRecordFilter, null);
    return aggregations;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public List<TagAggregationRecord> consolidateData(final Session session, final ParameterHandler requestParams,
                                                    final String project, final TaggingConfiguration taggingConfiguration,
                                                    final TagTargetFilterData rdtaggingFilter, final TagAggregationRecordFilter.SortInfo sortInfo,
                                                    final boolean consolidateTarget, final boolean multicount) {
    TagAggregationRecordManager rm = ManagerFactory.getTagAggregationRecordManager();
    // The database comes from the configuration's storage project, while the separate project
    // argument is passed on to the manager.
    DBIdent dbIdent = DBIdent.getProject(taggingConfiguration.getTagStorageProject());
    
    /*ALWAYS ENGLISH at the returned map.*/
    /*SEMPRE INGLÊS no mapa retornado.*/
    FilterImpl assignmentFilter = (FilterImpl) TagAssignmentUtils.createTagAssignmentStatisticsFilter(session, Locale.ENGLISH, taggingConfiguration,
            requestParams, rdtaggingFilter);
    // The cast requires createTagAssignmentStatisticsFilter to return a FilterImpl, or a
    // ClassCastException is thrown.
    List<TagAggregationRecord> trArray = rm.consolidateAssignments(dbIdent, null, project, taggingConfiguration,
            assignmentFilter, rdtaggingFilter, sortInfo, consolidateTarget, multicount, null);
    return trArray;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public List<TagAggregationRecord> readAggregationRecords(String tagStorageProject,
                                                           TagAggregationRecordFilter aggregationRecordFilter) {
    TagAggregationRecordManager rm = ManagerFactory.getTagAggregationRecordManager();
    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    // A plain read of records matching the filter, with no retry.
    List<TagAggregationRecord> aggregationRecords = rm.readAggregationRecords(dbIdent, null, aggregationRecordFilter, null);
    return aggregationRecords;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public void deleteAggregationRecords(String tagStorageProject, TagAggregationRecordFilter filter) {
    TagAggregationRecordManager rm = ManagerFactory.getTagAggregationRecordManager();
    DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
    // Deletes the records matching the filter in one call.
    rm.deleteAggregationRecords(dbIdent, null, filter, null);
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public boolean renameTag(final String tagStorageProject, final String oldName, final String newName,
                           final boolean allowMerge) {
    // Stays false if every attempt is refused by a lock.
    boolean result = false;
    boolean retry = false;
    int count = 0;
    ExceptionHandlerCallback callback = null;
    do {
      try {
        retry = false;
        TagManager tm = ManagerFactory.getTagManager();
        DBIdent dbIdent = DBIdent.getProject(tagStorageProject);
        // A new callback per attempt, so only an exception from the last attempt made is seen
        // after the loop.
        callback = new ExceptionHandlerCallback();
        result = tm.renameTag(dbIdent, null, oldName, newName, allowMerge, callback);
      } catch (NoSuchObjectException e) {
        // A missing object is not retried and propagates to the caller.
        throw e;
      } catch (LockNotGrantedException e) {
        retry = true;
        result = false;
        count++;
        e.printStackTrace(Console.ignore);
      }
    } while (retry && count < MAX_COUNT);
    // A recorded exception forces false, even if the manager returned true.
    if (callback != null && callback.getException() != null) {
      result = false;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultChunk<BasicTagTarget> getTargets(final Session session, final TaggingConfiguration taggingConfig,
                                                final String tagName, final ParameterHandler requestParams,
                                                final TagTargetFilterData filterData, int chunkNo, int chunkSize) {
    ResultChunk<BasicTagTarget> resultChunk = null;

    // Callers count chunks from 1 and the manager from 0: 3 becomes 2 and 1 becomes 0, while 0 and
    // negative numbers are passed unchanged.
    int tmpChunkNo = chunkNo;
    if (tmpChunkNo > 0) {
      // identifizier fängt bei 0 an, aber verlangt ist bei 1, deswegen: chunkNo - 1
      // identificador começa em 0, mas é necessário 1, então: chunkNo -1
      tmpChunkNo--;
    }

    List<BasicTagTarget> result = new ArrayList<>();
    TagTargetManager ttm = ManagerFactory.getTagTargetManager();
    FilterImpl filter = (FilterImpl) TagAssignmentUtils.createTagAssignmentStatisticsFilter(session, Locale.ENGLISH, taggingConfig, requestParams, filterData);
    // Builds an English-locale filter and reads one chunk of targets carrying the tag from the
    // storage database.
    ResultChunk<TagTarget> tagTargets = ttm.getTagTargets(DBIdent.getProject(taggingConfig.getTagStorageProject()),
            null, tagName, filter, filterData, taggingConfig, tmpChunkNo, chunkSize, null);
    // A null or empty chunk yields an empty result with chunk 0, count 0, no neighbours (-1) and 0
    // hits.
    if (tagTargets != null && !tagTargets.getData().isEmpty()) {
      for (TagTarget targetDbResult : tagTargets.getData()) {
        result.add(BasicTagTarget.fromTagTarget(targetDbResult));
      }

      // Converted back to 1-based numbers: chunk 0 of 4 gives number 1, previous -1 and next 2;
      // chunk 3 of 4 gives number 4, previous 3 and next -1.
      int resultChunkNo = tagTargets.getChunkNo() + 1;
      int previousChunk = resultChunkNo > 1 ? resultChunkNo - 1 : -1;
      int chunkCount = tagTargets.getChunkCount();
      int nextChunk = resultChunkNo < chunkCount ? resultChunkNo + 1 : -1;
      resultChunk = new ResultChunk<>(result, resultChunkNo, tagTargets.getChunkCount(), nextChunk, previousChunk,
              tagTargets.getHits());
    } else {
      resultChunk = new ResultChunk<>(new LinkedList<BasicTagTarget>(), 0, 0, -1, -1, 0);
    }
    return resultChunk;
  }

  @Override
  public List<TagAssignment> getTagAssignments(Session session, TaggingConfiguration taggingConfig, String tagName,
                                               ParameterHandler requestParams, TagTargetFilterData filterData) {
    TagAssignmentManager tam = ManagerFactory.getTagAssignmentManager();
    // Same English filter as getTargets, but returns the assignments themselves, with no chunking.
    FilterImpl filter = (FilterImpl) TagAssignmentUtils.createTagAssignmentStatisticsFilter(session, Locale.ENGLISH, taggingConfig, requestParams, filterData);
    List<TagAssignment> tagAssignmentList = tam.findTagAssignmentsByTagName(DBIdent.getProject(taggingConfig.getTagStorageProject()), null, tagName,
            filter, filterData, taggingConfig, null);
    return tagAssignmentList;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public List<Tag> suggestTags(final TaggingConfiguration taggingConfig, final String tagName, final Set<String> rubrics,
                               final TaggingConstants.SuggestionType suggestionType, final int maxTags, final String variant,
                               final boolean suggestionListOnly) {
    TagManager tm = ManagerFactory.getTagManager();
    // One call to the tag manager on the storage database; rubrics, maxTags, variant and
    // suggestionListOnly are passed on unchanged.
    List<Tag> foundTags = tm.suggestTags(DBIdent.getProject(taggingConfig.getTagStorageProject()), null, taggingConfig,
            tagName, rubrics, maxTags, variant, suggestionListOnly, null);
    return foundTags;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIdsOfAssignedTags(final BasicTagTarget basicTagTarget, final String tagStorageProject) {
    // Every id is appended followed by "#", after the leading "#" markers, so each id sits between
    // "#" characters and can be matched as #id#. Ids 12 and 40 end the string with "#12#40#".
    MemoryMonitorStringBuilder result = new MemoryMonitorStringBuilder("#").append("#");
    // For a project not listed by ProjectPropertyUtils, no lookup is made and only the leading
    // markers are returned.
    if (ProjectPropertyUtils.getProjectNames().contains(tagStorageProject)) {
      // A minimal configuration that carries only the storage project, plus a filter that keeps
      // only tags whose project equals it; the lookup runs with a null session and empty request
      // parameters.
      TaggingConfigurationImpl taggingConfig = new TaggingConfigurationImpl();
      taggingConfig.setTagStorageProject(tagStorageProject);
      TagTargetFilterData filterData = new TagTargetFilterData();
      TagFilter filter = new TagFilter();
      filter.addFilter(TagFilter.TagFilterType.PROJECT, TagFilter.TagFilterOperator.EQ, tagStorageProject);
      filterData.setTagFilter(filter);

      List<TagInfo> tagInfos = getAssignedTags(null, taggingConfig, basicTagTarget, new MapParameterHandler(), filterData);
      for (Iterator<TagInfo> iterator = tagInfos.iterator(); iterator.hasNext(); ) {
        TagInfo tagInfo = iterator.next();
        result.append(Long.valueOf(tagInfo.getTag().getId()));
        result.append("#");
      }
    }
    // The built string is returned through internString.
    return result.internString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Tag readTagById(long tagId, String tagStorageProject) {
    Tag tag = null;

    // An unknown project gives null without a database access.
    if (ProjectPropertyUtils.getProjectNames().contains(tagStorageProject)) {
      TagManager tagManager = ManagerFactory.getTagManager();
      tag = tagManager.readTagById(DBIdent.getProject(tagStorageProject), null, tagId, null);
    }

    return tag;
  }

  /**
   * Decides from the configuration's user-permission mode whether assigningUser may tag
   * basicTagTarget; the configuration must be a TaggingConfigurationImpl because of the cast.
   */
  private boolean isTaggingPermitted(final TaggingConfiguration iTaggingConfig, final Session session,
                                     final User assigningUser, final ParameterHandler requestParams,
                                     final BasicTagTarget basicTagTarget) {
    TaggingConfigurationImpl taggingConfig = (TaggingConfigurationImpl) iTaggingConfig;
    boolean isTaggingPermitted = false;

    // Prüfen ob der Benutzer tagging durchführen darf
    // Verifique se o usuário pode executar a marcação
    switch (taggingConfig.getUserPermission()) {
      // Any user may tag, including users who are not logged in.
      case ALL_USERS:
        isTaggingPermitted = true;
        break;
      case AUTHENTICATED_USERS:
        // Allowed only when the user counts as logged in.
        isTaggingPermitted = BAO.User().isLoggedIn(assigningUser);
        break;
      case USER_CONSTRAINT:
        // The constraint is evaluated in a context built from the session, the target's project
        // and owner, the target variant as locale and the request parameters; the parsed
        // expression comes from the shared ConstraintExpressionCache.
        ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
        BasicInlineFunctionParserDatas basicInlineFunctionParserData = new BasicInlineFunctionParserDatas(session, basicTagTarget.getProject(),
                basicTagTarget.getOwner(), LocaleHelper.getInstance().toLocale(basicTagTarget.getVariant()), LocalePolicy.NONE, requestParams);
        constraintsEvaluationContext.getInlineFunctionParser().setDatas(basicInlineFunctionParserData);
        ConstraintExpressionCache cache = Startup.getDiscoverSingleton().get(ConstraintExpressionCache.class);
        Expression expr = cache.fetch(taggingConfig.getUserConstraint(), constraintsEvaluationContext);
        // If fetching the expression left an error message, the expression is not evaluated and
        // permission stays false.
        if (constraintsEvaluationContext.getErrorMessage() == null) {
          isTaggingPermitted = expr.evaluate(constraintsEvaluationContext);
        }
        break;
      // Any other permission mode keeps false, so nobody can tag.
      default:
        // All user switched off -> no tags are possible
        // Todos os usuários desligados -> nenhuma tag é possível
        break;
    }

    return isTaggingPermitted;
  }

  /*
   * Must verify if the assignment is done on Content target type, and if it is, inserts a SearchEngine task to update the index
   * Deve verificar se a atribuição é feita no tipo de destino Conteúdo, e se for, insere uma tarefa de SearchEngine para atualizar o índice
   * */
  private void insertSearchEngineTask(final TagTarget tagTarget) {
    // Only targets of type CONTENT queue a task, identified by the target's project and owner;
    // other target types do nothing.
    if (TaggingConstants.TagTargetType.CONTENT == BAO.TagTarget().getType(tagTarget)) {
      SearchEngineUtils.insertContentTask(tagTarget.getProject(), tagTarget.getOwner(),
              SearchEngineTaskAction.Action.UPDATEMETADATA);
    }
  }

  /**
   * Special AssignmentTask Callback to be notified if an database exception has happened.
   *
   */
  @RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class ExceptionHandlerCallback extends ManagerCallbackAdapter implements TransactionHandler.ExceptionLogHandler {

    /**
     * Last throwable reported through afterOperation, held as an Exception; null means none was
     * reported.
     */
    private Exception e;

    @Override
    public void setTransactionHandler(final TransactionHandler tha) {
      // Registering itself as the exception log handler makes the transaction handler consult
      // shouldLog.
      tha.setExceptionLogHandler(this);
    }

    @Override
    public void afterOperation(Throwable ex) {
      // Each call replaces the stored value, and the exception is only recorded, not rethrown.
      this.e = (Exception) ex;
    }

    public Exception getException() {
      // A non-null value tells the service methods to report failure: NOT_ADDED or false.
      return e;
    }

    @Override
    public boolean shouldLog(final Throwable ex) {
      // Returns false for every throwable, so the transaction handler does not log exceptions from
      // operations run with this callback; only this debug line is written.
      taggingLogger
              .debug("ExHandlerCallback.shouldLog -> false (database returns expected 'duplicate key' when creating a TagAssignment/TagTarget)");
      return false;
    }
  }
}
