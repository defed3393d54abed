/*
 * Reads, inserts, updates and deletes stored content in its draft and final versions, and keeps
 * derived data in step: flat attributes and search-engine tasks queued through SearchEngineUtils.
 * Most methods create a handler from the caller's TransactionHandler, call beginIfFirst, and on
 * the write paths request commit on cleanup. updateContent drives the others: it reads both stored
 * versions through selectContentByID, deletes them with change triggers blocked, stores the
 * submitted content through checkContentBinderStatus and insertContent, then runs
 * contentChangeTrigger unblocked. contentChangeTrigger turns a mode value into flat-attribute and
 * search-engine work. reindexSearchengine and rebuildContentFlatAttributes page through all listed
 * contents, each item in its own transaction.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.db.DatabaseConstants;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.ContentAttributeEventConstants;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.xmaps.dynament.TargetIndexUtils;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instance fields; all state travels in the DBIdent, TransactionHandler, session and
 * request arguments each method receives.
 */
@RevisionInfo(
    revision = "$Revision: 68936 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ContentManagerHelperImpl implements ContentManagerHelper {
    /**
     * Shared by every method here; several methods build their message text only when trace or
     * debug logging is enabled.
     */
    private static final Logger logger = LoggerFactory.getLogger(new LoggerId("CONTENT"));

    /**
     * Resolves a guid to one stored version of a content. styleBtree with draft false returns
     * getContent. styleBtree with draft true returns the draft only when it differs from
     * getContent. Otherwise the draft or final version is returned exactly. Returns null for a
     * null guid or when nothing matches. blobChunkLocale is only logged.
     */
    public StandardContent selectContentByID(DBIdent dbIdent, TransactionHandler th, String guidString, boolean styleBtree, boolean draft, boolean newTransaction, int replicationMode, Locale blobChunkLocale) {
        logger.trace("id={} draft={}{} BlobChunkRepl={}", new Object[]{guidString, Boolean.valueOf(draft), styleBtree ? "styleBtree" : "styleExact", blobChunkLocale == null ? "NULL" : LocaleUtils.toString(blobChunkLocale)});
        // A null guid returns before any database handler or timing transaction is created.
        if (guidString == null) {
            return null;
        } else {
            Database database = ManagerHelper.getDatabase(dbIdent, th);
            ResponseTimeTransaction transaction = ResponseTimer.beginTransaction(new Object[]{"ContentManager.selectContentByID"});
            StandardContent result = null;
            TransactionHandler tha = null;
            try {
                // newTransaction gives a handler of its own; otherwise the handler is derived from
                // th, so the reads join the caller's transaction.
                if (newTransaction) {
                    tha = database.newTransactionHandler();
                } else {
                    tha = database.newTransactionHandler(th);
                }

                tha.beginIfFirst();
                // Guids with this prefix are first looked up directly with a DAO query on the
                // guid. Any other guid, or a prefixed guid with no row, falls through to the
                // content manager's readContent with FINALPRIORITY.
                boolean isCDOcontent = guidString.startsWith("standardcontent");
                StandardContent original = null;
                if (isCDOcontent) {
                    Query query = database.newDaoQuery(36);
                    query.setFilter(FilterImpl.eq(2, guidString));
                    original = (StandardContent)database.getFirst(tha, query, null, 0);
                }

                if (original == null) {
                    ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
                    original = contentManager.readContent(dbIdent, tha, guidString, ContentStatus.FINALPRIORITY, null);
                }

                if (original != null) {
                    StandardContent theContent = null;
                    // Example: when getDraftContent and getContent return the same object,
                    // selectDraftByID yields null here. selectDraftContentByID takes the exact
                    // branch and returns that object.
                    if (styleBtree) {
                        if (!draft) {
                            theContent = ManagerService.getContentManager().getContent(original);
                        } else if (draft) {
                            theContent = ManagerService.getContentManager().getDraftContent(original);
                            // no separate draft exists
                            if (theContent == ManagerService.getContentManager().getContent(original)) {
                                theContent = null;
                            }
                        }
                    } else if (draft) {
                        theContent = ManagerService.getContentManager().getDraftContent(original);
                    } else {
                        theContent = ManagerService.getContentManager().getFinalContent(original);
                    }

                    // A null theContent, such as a tree-style draft lookup with no separate draft,
                    // leaves result null.
                    if (theContent != null) {
                        int replMode = replicationMode;
                        // When this call started the transaction, the finally block hands the
                        // handler to cleanup. Mode 0 is therefore raised to 4, and a replicated
                        // copy from DBReplicationVisitor is returned instead of the object read
                        // inside it. A caller that passes its own running transaction with mode 0
                        // gets the object itself.
                        if (tha.hasStartedTransaction() && replicationMode == 0) {
                            replMode = 4;
                        }

                        if (replMode != 0) {
                            result = DBReplicationVisitor.defaultReplicate(theContent);
                        } else {
                            result = theContent;
                        }
                    }
                }
            } finally {
                // Runs on every path, including exceptions, so the handler and the response-time
                // transaction opened above are always passed to cleanup and endTransaction.
                TransactionHandlerUtils.cleanup(tha);
                ResponseTimer.endTransaction(transaction);
            }

            logger.trace("done id={} draft={}{} content={}", new Object[]{guidString, draft, styleBtree ? "styleBtree" : "styleExact", result == null ? "none" : BAO.PersistentObject().getReadableBestId(result)});
            return result;
        }
    }

    /**
     * Default lookup: the tree-style version returned by getContent, joined to th, with no
     * replication.
     */
    @Override
    public StandardContent selectContentByID(DBIdent dbIdent, TransactionHandler th, String guidString) {
        return this.selectContentByID(dbIdent, th, guidString, true, false, false, 0, null);
    }

    /**
     * Exact final version via getFinalContent; updateContent uses it to fetch the stored final
     * version.
     */
    public StandardContent selectFinalContentByID(DBIdent dbIdent, TransactionHandler th, String guidString) {
        return this.selectContentByID(dbIdent, th, guidString, false, false, false, 0, null);
    }

    /**
     * Tree-style draft: null when no draft distinct from the getContent result exists.
     */
    public StandardContent selectDraftByID(DBIdent dbIdent, TransactionHandler th, String guidString) {
        return this.selectContentByID(dbIdent, th, guidString, true, true, false, 0, null);
    }

    /**
     * Exact draft via getDraftContent; updateContent uses it to fetch the stored draft.
     */
    public StandardContent selectDraftContentByID(DBIdent dbIdent, TransactionHandler th, String guidString) {
        return this.selectContentByID(dbIdent, th, guidString, false, true, false, 0, null);
    }

    /**
     * Replaces the stored versions of the request's "content" parameter, which must be non-null,
     * with that object, inside a handler derived from th. Returns null on success. A final update
     * that finds no stored version returns a Message instead; no stored content is changed, and
     * the handler is cleaned up without commit. Database errors propagate. Attribute events fire
     * only after a committed transaction that this handler started.
     */
    public Message updateContent(DBIdent dbIdent, TransactionHandler th, IoletSession session, IoletRequest request, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes) throws Exception {
        Message result = null;
        StandardContent paramContent = (StandardContent)request.getParameter("content");
        boolean isFinal = BAO.StandardContent().isFinal(paramContent);
        String comment = (String)request.getParameter("comment");
        String guid = paramContent.getGuidString();
        logger.debug("Content: updateFinalContent  content={}:{} isFinal={} guidString={} guid={}", new Object[]{dbIdent.getProjectId(), BAO.StandardContent().getIdentity(paramContent), isFinal, paramContent.getGuidString(), guid});
        ContentExcerpt oldContentExcerpt = new ContentExcerpt();
        Database database = ManagerHelper.getDatabase(dbIdent, th);
        TransactionHandler tha = null;
        boolean doCommit = false;

        try {
            tha = database.newTransactionHandler(th);
            tha.beginIfFirst();
            // Both reads join tha, the same handler whose transaction later carries the deletes
            // and the insert.
            StandardContent draftContentDb = this.selectDraftContentByID(dbIdent, tha, guid);
            StandardContent finalContentDb = this.selectFinalContentByID(dbIdent, tha, guid);
            StandardContent contentDb;
            // Prefers the stored version with the same status as the submitted one and falls back
            // to the other. Example: a final update with only a stored draft compares against that
            // draft.
            if (isFinal) {
                contentDb = finalContentDb != null ? finalContentDb : draftContentDb;
            } else {
                contentDb = draftContentDb != null ? draftContentDb : finalContentDb;
            }

            if (logger.isTraceEnabled()) {
                if (draftContentDb != null) {
                    logger.debug("Content: stored draftContent  draft={}", new Object[]{BAO.PamObject().getUniqueId(draftContentDb)});
                }

                if (finalContentDb != null) {
                    logger.debug("Content: stored finalContent  final={}", new Object[]{BAO.PamObject().getUniqueId(finalContentDb)});
                }
            }

            // The excerpt is taken from the stored state before anything is deleted. It is held
            // until the finally block fires attribute events from it.
            EventDeclarationHelper.getContentExcerpt(oldContentExcerpt, session, contentDb, paramContent, ContentAttributeEventConstants.EXCLUDED_EVENT_CONSTRAINT_PARAMS);
            // Fired before the missing-content check; with no stored content,
            // fireOnContentUpdateEvent ignores the null old version, so no event fires.
            this.fireOnContentUpdateEvent(session, contentDb, paramContent, isFinal);
            if (isFinal && contentDb == null) {
                result = new Message("*** error in updateFinalContent: No Content found to update.");
            }

            if (result == null) {
                // Automatic reserved attributes are removed before saving; insertContent repeats
                // this step for every content it stores.
                BAO.StandardContent().removeAllAutomaticReservedAttributes(paramContent, 4, new ArrayList<>());
                paramContent.setLastEditor(session.getLogin());
                paramContent.setLastUpdateTime(System.currentTimeMillis());
                if (comment != null) {
                    paramContent.setVersionComment(comment);
                }

                ManagerService.getContentManager().linkContentGroupToDatabase(dbIdent, tha, paramContent);
                // When a draft is being made final, the draft's mode-4 trigger runs here with the
                // caller's blocking flag, because the deletes below run with triggers blocked. The
                // trigger removes the draft's flat attributes and, only if the draft is flagged
                // final, queues a search-engine delete.
                if (isFinal && draftContentDb != null) {
                    this.contentChangeTrigger(session, dbIdent, tha, draftContentDb, 4, blockChangeTrigger, doNotTouchFlatAttributes);
                }

                // suppress triggers while the stored versions are replaced
                boolean oldBlockChangeTrigger = blockChangeTrigger;
                blockChangeTrigger = true;
                if (draftContentDb != null) {
                    this.deleteContent(dbIdent, tha, session, draftContentDb, blockChangeTrigger, doNotTouchFlatAttributes);
                }

                // The stored final version is deleted on a final update, or when the row returned
                // is not flagged final. A draft update therefore leaves a stored final version in
                // place beside the new draft.
                if (finalContentDb != null && (isFinal || !BAO.StandardContent().isFinal(finalContentDb))) {
                    this.deleteContent(dbIdent, tha, session, finalContentDb, blockChangeTrigger, doNotTouchFlatAttributes);
                }

                // Inserts paramContent through insertContent when no row carries its guid after
                // the deletes. Otherwise it only reconciles binder status with the row found.
                // Either way, triggers are still blocked at this point.
                this.checkContentBinderStatus(dbIdent, tha, session, paramContent, true, blockChangeTrigger, doNotTouchFlatAttributes);
                // The caller's value is restored before the mode-2 trigger for paramContent. The
                // blocked insert above did no flat-attribute or search work, so that work happens
                // once here for the new state.
                blockChangeTrigger = oldBlockChangeTrigger;
                // Mode 2 rebuilds flat attributes unless doNotTouchFlatAttributes is set. For a
                // final content it queues an UPDATE or DELETE search task, depending on
                // isFullText.
                this.contentChangeTrigger(session, dbIdent, tha, paramContent, 2, blockChangeTrigger, doNotTouchFlatAttributes);

                // A failed unlock is logged at info and does not stop the commit.
                try {
                    TransactionHandlerUtils.unlock(tha, paramContent);
                } catch (Exception ex) {
                    logger.info("", ex, new Object[0]);
                }

                doCommit = true;
            }
        } catch (DatabaseException ex) {
            throw ex;
        } finally {
            if (tha != null) {
                // Commits only when the body reached its end and no error Message was produced.
                // Any exception leaves doCommit false, and cleanup runs without commit.
                tha.cleanup(doCommit && result == null);
                // Attribute events fire only when this handler started the transaction, so a call
                // nested in an outer transaction fires none here. A stored handler exception is
                // logged, and the events are still fired.
                if (tha.hasStartedTransaction() && doCommit) {
                    if (tha.getException() != null) {
                        logger.error("ContentManager.setFinal ex={}", tha.getException(), new Object[]{tha.getException().getClass().getName()});
                    }

                    EventDeclarationHelper.fireContentAttributeEvents(session, oldContentExcerpt);
                }
            }

        }

        return result;
    }

    /**
     * Ensures a row exists for content's guid. It inserts content when none exists and bindContent
     * is true; otherwise it hands the stored row and content to the content manager's binder
     * check. Null content is ignored. DatabaseException is rethrown as is. Any other exception is
     * logged and rethrown, wrapped in a RuntimeException unless it already is one.
     */
    public void checkContentBinderStatus(DBIdent dbIdent, TransactionHandler th, IoletSession session, StandardContent content, boolean bindContent, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes) {
        if (content != null) {
            Database database = ManagerHelper.getDatabase(dbIdent, th);
            logger.trace("Database: checkContentBinderStatus {}", new Object[]{BAO.PersistentObject().getReadableBestId(content)});

            try {
                TransactionHandler dbTH = database.newTransactionHandler(th);
                // primaryException and the finally block below keep a failure in close from hiding
                // the body's exception. The close failure is attached as suppressed, as
                // try-with-resources does; the same pattern recurs in the methods below.
                Throwable primaryException = null;

                try {
                    dbTH.beginIfFirst();
                    Query aDaoQuery = database.newDaoQuery(36);
                    aDaoQuery.setFilter(FilterImpl.eq(2, content.getGuidString()));
                    StandardContent dbContent = (StandardContent)database.getFirst(dbTH, aDaoQuery, null, 0);
                    // With bindContent false and no row, nothing is written.
                    if (bindContent && dbContent == null) {
                        // Goes through the 7-argument insertContent, so the duplicate check is on
                        // and there is no swap mapping. A row found by name in that check raises
                        // DatabaseException CNT0001E.
                        this.insertContent(dbIdent, dbTH, session, content, blockChangeTrigger, doNotTouchFlatAttributes, null);
                        dbTH.commitOnCleanup();
                    } else if (dbContent != null) {
                        ManagerService.getContentManager().checkContentBinderStatus(dbContent, content);
                        // Commit is requested here, as on the insert branch above, whose own
                        // handler is nested in dbTH.
                        dbTH.commitOnCleanup();
                    }
                } catch (Throwable t) {
                    primaryException = t;
                    throw t;
                } finally {
                    if (dbTH != null) {
                        if (primaryException != null) {
                            try {
                                dbTH.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            dbTH.close();
                        }
                    }

                }
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("", ex, new Object[0]);
                throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
            }

        }
    }

    /**
     * Fires OnContentUpdateEvent on newContent only when content data changed. A null oldContent
     * means there is no stored version and no event. For a draft update, old and new are compared,
     * and a change is also recorded as a flag on newContent.
     */
    public void fireOnContentUpdateEvent(IoletSession session, StandardContent oldContent, StandardContent newContent, boolean isFinal) {
        if (oldContent != null) {
            boolean isContentDataChanged = false;
            if (isFinal) {
                // For a final update against a stored final, old and new are compared directly.
                if (BAO.StandardContent().isFinal(oldContent)) {
                    isContentDataChanged = EventDeclarationHelper.isContentDataUpdated(oldContent, newContent);
                } else {
                    // Against a stored draft, the draft's own changed flag decides. Example: a
                    // draft edit sets the flag on the stored draft; a later final update with no
                    // stored final fires because that draft carries the flag.
                    isContentDataChanged = BAO.StandardContent().isContentDataChanged(oldContent);
                }
            } else {
                isContentDataChanged = EventDeclarationHelper.isContentDataUpdated(oldContent, newContent);
                if (isContentDataChanged) {
                    BAO.StandardContent().setContentDataChanged(newContent, true);
                }
            }

            if (isContentDataChanged) {
                FireEventUtils.fireEvent(session, "de.elvotec.idea.bb.event.OnContentUpdateEvent", newContent);
            }

        }
    }

    /**
     * Same as the full overload with updateLastUpdateTime true, so the content's last-update time
     * is set even when triggers are blocked.
     */
    public boolean contentChangeTrigger(IoletSession aSession, DBIdent dbIdent, TransactionHandler th, StandardContent content, int mode, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes) {
        return this.contentChangeTrigger(aSession, dbIdent, th, content, mode, blockChangeTrigger, doNotTouchFlatAttributes, true);
    }

    /**
     * Turns a change into flat-attribute and search-engine work. Elsewhere here, mode 2 is passed
     * after an insert or update and mode 4 before a delete; bit 8 may be added. Returns whether
     * any step was done. Exceptions are logged at info and swallowed, and the flag is returned as
     * it stood. blockChangeTrigger skips every case, but not the timestamp.
     */
    public boolean contentChangeTrigger(IoletSession aSession, DBIdent dbIdent, TransactionHandler th, StandardContent content, int mode, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes, boolean updateLastUpdateTime) {
        boolean somethingDone = false;
        String text = null;

        try {
            String projectName = dbIdent.getProjectId();
            // bit 8 only suppresses the search engine tasks
            int switchmode = mode - (mode & 8);
            // text is built only under debug, so the catch below logs null when debug is off.
            // DatabaseConstants.MODE_DB_NAMES is indexed by both mode and switchmode.
            if (logger.isDebugEnabled()) {
                text = "Content: contentChangeTrigger " + (blockChangeTrigger ? "BLOCKED" : "") + " mode=" + DatabaseConstants.MODE_DB_NAMES[mode] + "/" + DatabaseConstants.MODE_DB_NAMES[switchmode] + " project=" + projectName + " noTouchFlatAttrs=" + doNotTouchFlatAttributes;
                text = text + " isFinal=" + (content != null ? Boolean.valueOf(BAO.StandardContent().isFinal(content)) : "no content");
                logger.debug("{}", new Object[]{text});
            }

            // The timestamp is set before the blocking checks, so blocked calls still stamp it.
            // insertContent passes false to keep the time already on the content.
            if (updateLastUpdateTime && content != null) {
                BAO.StandardContent().setLastUpdateTime(content);
            }

            // Example: mode 10 gives switchmode 10 - (10 & 8) = 2, so flat attributes are rebuilt
            // but the (mode & 8) == 0 tests skip every search task. Mode 4 gives 4 - 0 = 4. Any
            // switchmode other than 1, 2 or 4 does nothing.
            switch(switchmode) {
                case 1:
                    if (blockChangeTrigger) {
                        break;
                    }

                    if (!doNotTouchFlatAttributes) {
                        BAO.StandardContent().createFAttr(content, false);
                        somethingDone = true;
                    }

                    // Case 1 queues INSERT only for a final, full-text content; a draft or
                    // non-full-text content gets flat attributes only. Each queued task is
                    // preceded by a new sync id taken from the clock in hundredths of a second.
                    if ((mode & 8) == 0 && BAO.StandardContent().isFinal(content) && BAO.StandardContent().isFullText(content)) {
                        content.setSyncId((int)(System.currentTimeMillis() / 10L));
                        SearchEngineUtils.insertContentTask(projectName, content, SearchEngineTaskAction.Action.INSERT);
                        somethingDone = true;
                    }
                    break;
                case 2:
                    if (blockChangeTrigger) {
                        break;
                    }

                    if (!doNotTouchFlatAttributes) {
                        BAO.StandardContent().createFAttr(content, false);
                        somethingDone = true;
                    }

                    // Case 2 stamps a sync id on every final content. It then queues UPDATE for
                    // full-text content and DELETE for the rest.
                    if ((mode & 8) == 0 && BAO.StandardContent().isFinal(content)) {
                        content.setSyncId((int)(System.currentTimeMillis() / 10L));
                        if (BAO.StandardContent().isFullText(content)) {
                            SearchEngineUtils.insertContentTask(projectName, content, SearchEngineTaskAction.Action.UPDATE);
                        } else {
                            SearchEngineUtils.insertContentTask(projectName, content, SearchEngineTaskAction.Action.DELETE);
                            somethingDone = true;
                        }
                    }
                    break;
                case 4:
                    if (blockChangeTrigger) {
                        break;
                    }

                    // Case 4 removes flat attributes through TargetIndexUtils within th rather
                    // than rebuilding them. For final content it also queues a DELETE task.
                    if (!doNotTouchFlatAttributes) {
                        TargetIndexUtils.deleteFlatAttributes(dbIdent, th, content);
                        somethingDone = true;
                    }

                    if ((mode & 8) == 0 && BAO.StandardContent().isFinal(content)) {
                        content.setSyncId((int)(System.currentTimeMillis() / 10L));
                        SearchEngineUtils.insertContentTask(projectName, content, SearchEngineTaskAction.Action.DELETE);
                        somethingDone = true;
                    }
            }
        } catch (Exception ex) {
            logger.info("{}", ex, new Object[]{text});
        }

        return somethingDone;
    }

    /**
     * Deletes the stored row whose guid and final flag both match aContent; the lookup never
     * selects a row with the other final flag. Null input is ignored. DatabaseException
     * propagates. Other exceptions are logged, and the method returns normally.
     */
    public void deleteContent(DBIdent dbIdent, TransactionHandler th, IoletSession aSession, StandardContent aContent, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes) {
        if (aContent != null) {
            boolean isFinal = BAO.StandardContent().isFinal(aContent);
            logger.trace("Database: deleteContent required/fact flag draft={}!=!{}content={}", new Object[]{!isFinal, BAO.StandardContent().isFinal(aContent), BAO.PersistentObject().getReadableBestId(aContent)});
            Database database = ManagerHelper.getDatabase(dbIdent, th);

            try {
                TransactionHandler dbTH = database.newTransactionHandler(th);
                Throwable primaryException = null;

                try {
                    dbTH.beginIfFirst();
                    Query query = database.newDaoQuery(36);
                    query.setFilter(FilterImpl.and(FilterImpl.eq(2, aContent.getGuidString()), FilterImpl.eq(24, isFinal ? Boolean.TRUE : Boolean.FALSE)));
                    StandardContent dbContent = (StandardContent)database.getFirst(dbTH, query, null, 0);
                    if (dbContent == null) {
                        // fall back to a lookup by name, within the content group unless names are unique project-wide
                        if (ProjectPropertyUtils.getProjectUniquess(dbIdent)) {
                            query.setFilter(FilterImpl.and(FilterImpl.eq(10, aContent.getName()), FilterImpl.eq(24, isFinal ? Boolean.TRUE : Boolean.FALSE)));
                        } else {
                            // Without a content group, the path filter uses the empty string, the
                            // same identity insertContent passes to forceContentGroup for a
                            // content without a group.
                            ContentGroup group = aContent.getContentGroup();
                            String path = group == null ? "" : group.getPath();
                            query.setFilter(FilterImpl.and(FilterImpl.eq(36, 4, path), FilterImpl.eq(10, aContent.getName()), FilterImpl.eq(24, isFinal ? Boolean.TRUE : Boolean.FALSE)));
                        }
                        dbContent = (StandardContent)database.getFirst(dbTH, query, null, 0);
                    }

                    // The linked other version is read before the delete, and the mode-4 trigger
                    // runs while the row still exists in dbTH. After the delete, only the
                    // in-memory back link on the other version is cleared.
                    if (dbContent != null) {
                        StandardContent otherContent = dbContent.getOtherContent();
                        this.contentChangeTrigger(aSession, dbIdent, dbTH, dbContent, 4, blockChangeTrigger, doNotTouchFlatAttributes);
                        database.delete(dbTH, dbContent, 0);
                        if (otherContent != null) {
                            otherContent.setOtherContent(null);
                        }
                    }

                    // Commit is requested even when no row matched, in which case nothing was
                    // deleted.
                    dbTH.commitOnCleanup();
                } catch (Throwable t) {
                    primaryException = t;
                    throw t;
                } finally {
                    if (dbTH != null) {
                        if (primaryException != null) {
                            try {
                                dbTH.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            dbTH.close();
                        }
                    }

                }
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("", ex, new Object[0]);
            }

        }
    }

    /**
     * Stores aContent as a new row and links it to an existing version found by guid or by name.
     * doCheckNew turns any such match into DatabaseException CNT0001E, so the insertContent
     * overloads refuse duplicates while insertDraft by default allows them. Null aContent does
     * nothing. DatabaseException is caught only to be rethrown.
     */
    public void insertContent(DBIdent dbIdent, TransactionHandler th, IoletSession aSession, StandardContent aContent, boolean doCheckNew, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes, Map<Integer, Integer> swapMapping) {
        Database database = ManagerHelper.getDatabase(dbIdent, th);
        if (aContent != null) {
            BAO.StandardContent().removeAllAutomaticReservedAttributes(aContent, 4, new ArrayList<>());
            logger.trace("Database: Insert content {}", new Object[]{BAO.PersistentObject().getReadableBestId(aContent)});

            try {
                TransactionHandler dbTH = database.newTransactionHandler(th);
                Throwable primaryException = null;

                try {
                    dbTH.beginIfFirst();
                    Query query = database.newDaoQuery(36);
                    query.setFilter(FilterImpl.eq(2, aContent.getGuidString()));
                    StandardContent dbContent = (StandardContent)database.getFirst(dbTH, query, null, 0);
                    if (dbContent == null) {
                        // names are unique either project-wide or within the content group
                        if (ProjectPropertyUtils.getProjectUniquess(dbIdent)) {
                            query.setFilter(FilterImpl.eq(10, aContent.getName()));
                        } else {
                            ContentGroup group = aContent.getContentGroup();
                            String path = "";
                            if (group != null) {
                                path = group.getPath();
                            }
                            query.setFilter(FilterImpl.and(FilterImpl.eq(36, 4, path), FilterImpl.eq(10, aContent.getName())));
                        }
                        dbContent = (StandardContent)database.getFirst(dbTH, query, null, 0);
                    }

                    if (doCheckNew && dbContent != null) {
                        StandardContent currentContent = ManagerService.getContentManager().getCurrentContent(dbContent);
                        // The message names the version getCurrentContent returns, or "??" when it
                        // returns null.
                        throw new DatabaseException("CNT0001E", "*** do not insert content=" + BAO.PersistentObject().getReadableBestId(aContent) + " (already exists: " + (currentContent == null ? "??" : BAO.PersistentObject().getReadableBestId(currentContent)) + ")");
                    }

                    // Read before the swap type is overwritten below; it is the key looked up in
                    // swapMapping.
                    int desiredSwapType = aContent.getSwapType();
                    // Both branches replace the group with the one forceContentGroup returns
                    // within dbTH. The empty identity is used for a content without a group,
                    // otherwise the group's own identity.
                    if (aContent.getContentGroup() == null) {
                        ContentGroupManager groupManager = ManagerFactory.getContentGroupManager(dbTH.getDBIdent());
                        ContentGroup rootGroup = groupManager.forceContentGroup(dbTH.getDBIdent(), dbTH, "", null);
                        aContent.setContentGroup(rootGroup);
                    } else {
                        ContentGroupManager groupManager = ManagerFactory.getContentGroupManager(dbTH.getDBIdent());
                        ContentGroup rootGroup = groupManager.forceContentGroup(dbTH.getDBIdent(), dbTH, BAO.ContentGroup().getIdentity(aContent.getContentGroup()), null);
                        aContent.setContentGroup(rootGroup);
                    }

                    // The swap type defaults to 0, and a mapping entry is used only if it is
                    // positive. Example: desired 3 with mapping {3=5} stores 5. With {3=0}, no
                    // entry for 3, or a null mapping, it stores 0.
                    int swapType = 0;
                    if (swapMapping != null) {
                        Integer mappedSwapType = swapMapping.get(desiredSwapType);
                        if (mappedSwapType != null && mappedSwapType.intValue() > 0) {
                            swapType = mappedSwapType;
                        }
                    }

                    // A final content carries no change info. A draft's change info is computed
                    // against the stored draft, found either as the stored row or as the other
                    // version of a stored final. Failing that, it is computed against the stored
                    // row itself.
                    if (aContent.getFinalStatus()) {
                        aContent.setContentChangeInfo(null);
                    } else {
                        StandardContent draftContent = null;
                        if (dbContent != null) {
                            if (dbContent.getFinalStatus()) {
                                draftContent = dbContent.getOtherContent();
                            } else {
                                draftContent = dbContent;
                            }
                        }
                        aContent.setContentChangeInfo(BAO.StandardContent().calcChangeInfo(aContent, draftContent != null ? draftContent : dbContent, null));
                    }

                    // The archive change info is computed against the stored final version, or
                    // against null when none is found, for finals and drafts alike.
                    StandardContent finalContent = null;
                    if (dbContent != null) {
                        if (dbContent.getFinalStatus()) {
                            finalContent = dbContent;
                        } else {
                            finalContent = dbContent.getOtherContent();
                        }
                    }

                    aContent.setArchiveContentChangeInfo(BAO.StandardContent().calcChangeInfo(aContent, finalContent, null));
                    aContent.setSwapType(swapType);
                    database.makePersistent(dbTH, aContent, 0);
                    // After persisting, addContent links the new row to the version found by the
                    // lookup above.
                    if (dbContent != null) {
                        ManagerService.getContentManager().addContent(dbContent, aContent);
                    }

                    // updateLastUpdateTime is false, so the time already set by the caller, such
                    // as updateContent's lastUpdateTime, is kept. Coming from updateContent, this
                    // call arrives blocked, and the mode-2 work happens there instead.
                    this.contentChangeTrigger(aSession, dbIdent, dbTH, aContent, 2, blockChangeTrigger, doNotTouchFlatAttributes, false);
                    dbTH.commitOnCleanup();
                } catch (Throwable t) {
                    primaryException = t;
                    throw t;
                } finally {
                    if (dbTH != null) {
                        if (primaryException != null) {
                            try {
                                dbTH.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            dbTH.close();
                        }
                    }

                }
            } catch (DatabaseException ex) {
                throw ex;
            }

        }
    }

    /**
     * Duplicate-checked insert with a swap mapping.
     */
    public void insertContent(DBIdent dbIdent, TransactionHandler th, IoletSession aSession, StandardContent aContent, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes, Map<Integer, Integer> swapMapping) {
        this.insertContent(dbIdent, th, aSession, aContent, true, blockChangeTrigger, doNotTouchFlatAttributes, swapMapping);
    }

    /**
     * Duplicate-checked insert without a swap mapping, so the stored swap type becomes 0.
     */
    public void insertContent(DBIdent dbIdent, TransactionHandler th, IoletSession aSession, StandardContent aContent, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes) {
        this.insertContent(dbIdent, th, aSession, aContent, true, blockChangeTrigger, doNotTouchFlatAttributes, null);
    }

    /**
     * Drafts skip the duplicate check unless the 8-argument overload asks for it.
     */
    public void insertDraft(DBIdent dbIdent, TransactionHandler th, IoletSession aSession, StandardContent aDraft, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes, Map<Integer, Integer> swapMapping) {
        this.insertDraft(dbIdent, th, aSession, aDraft, false, blockChangeTrigger, doNotTouchFlatAttributes, swapMapping);
    }

    /**
     * checkNewDraftAgainstExistingFinal is passed straight on as doCheckNew. When it is true, any
     * row found by guid or name stops the insert, whether draft or final.
     */
    public void insertDraft(DBIdent dbIdent, TransactionHandler th, IoletSession aSession, StandardContent aDraft, boolean checkNewDraftAgainstExistingFinal, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes, Map<Integer, Integer> swapMapping) {
        this.insertContent(dbIdent, th, aSession, aDraft, checkNewDraftAgainstExistingFinal, blockChangeTrigger, doNotTouchFlatAttributes, swapMapping);
    }

    /**
     * No duplicate check and no swap mapping, so the swap type becomes 0.
     */
    public void insertDraft(DBIdent dbIdent, TransactionHandler th, IoletSession aSession, StandardContent aDraft, boolean blockChangeTrigger, boolean doNotTouchFlatAttributes) {
        this.insertDraft(dbIdent, th, aSession, aDraft, false, blockChangeTrigger, doNotTouchFlatAttributes, null);
    }

    /**
     * Queues search-engine tasks to rebuild the project's index: first one collection task, then
     * one task per listed content, and with background reindexing a final switch task. Returns the
     * number of contents whose task was queued and whose transaction closed without error. A stop
     * request returns that count early and queues no switch task. session must be non-null, since
     * its resource bundle is read first.
     */
    public int reindexSearchengine(boolean backgroundReindexingEnabled, boolean updateMetadata, DBIdent dbIdent, TransactionHandler th, IoletSession session, String projID, ProcessInfo processInfo) {
        Database database = ManagerHelper.getDatabase(dbIdent, th);
        CisResourceBundle rsrc = session.getResourceBundle();
        if (processInfo != null) {
            processInfo.setProgressHeader(rsrc.get("logSearchEngineReindexProject") + ": " + projID);
        }

        SearchEngineTaskAction.Action seTaskType = null;
        // updateMetadata keeps the collection and refreshes each item's metadata. Otherwise the
        // collection is deleted, in the background variant when enabled, and every item is
        // inserted again.
        if (updateMetadata) {
            SearchEngineUtils.insertContentTask(projID, "", SearchEngineTaskAction.Action.UPDATECOLLECTION);
            seTaskType = SearchEngineTaskAction.Action.UPDATEMETADATA;
        } else {
            SearchEngineUtils.insertContentTask(projID, "", backgroundReindexingEnabled ? SearchEngineTaskAction.Action.DELETECOLLECTIONBACKGROUND : SearchEngineTaskAction.Action.DELETECOLLECTION);
            seTaskType = backgroundReindexingEnabled ? SearchEngineTaskAction.Action.INSERTBACKGROUND : SearchEngineTaskAction.Action.INSERT;
        }

        int itemsProcessed = 0;
        int itemsInsertedIntoQueue = 0;

        try {
            ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
            // Contents are listed in pages of 100, with filter fields 24 and 25 both true. The
            // loop keeps using the same page object after pageDown and ends when moreDown reports
            // no further page.
            Page<ContentIdentity> page = contentManager.list(dbIdent, null, FilterImpl.and(FilterImpl.eq(24, Boolean.TRUE), FilterImpl.eq(25, Boolean.TRUE)), 100, null);

            while(page != null) {
                for (ContentIdentity cid : page) {
                    if (processInfo != null && processInfo.getShallStop()) {
                        processInfo.addToReport(rsrc.get("strMsgProcessAborted") + "\n");
                        processInfo.setStatus("AsynchStopped");
                        return itemsProcessed;
                    }

                    // Refreshed for each item, so a long run keeps the session's last-access time
                    // current.
                    session.updateLastAccessedTime();
                    logger.trace("Database: reindexSearchengine reindex content={}", new Object[]{cid.getFullPath()});
                    boolean didProcess = false;

                    try {
                        // A new handler not derived from th, so each item is read in its own
                        // transaction and a failure affects only that item.
                        TransactionHandler tha = database.newTransactionHandler();
                        Throwable primaryException = null;

                        try {
                            tha.beginIfFirst();
                            StandardContent content = contentManager.read(tha, cid, null);
                            // Counted before the task is queued, so itemsInsertedIntoQueue
                            // includes items whose task insert then throws. itemsProcessed counts
                            // only items that completed.
                            ++itemsInsertedIntoQueue;
                            if (processInfo != null) {
                                processInfo.incrCounter();
                            }

                            SearchEngineUtils.insertContentTask(projID, BAO.StandardContent().getIdentity(content), seTaskType);
                            if (processInfo != null) {
                                processInfo.addToReport("<" + projID + "> " + rsrc.get("logSearchEngineIndexUpdate") + ": " + cid.getFullPath() + "\n");
                            }
                        } catch (Throwable t) {
                            primaryException = t;
                            throw t;
                        } finally {
                            if (tha != null) {
                                if (primaryException != null) {
                                    try {
                                        tha.close();
                                    } catch (Throwable closeException) {
                                        primaryException.addSuppressed(closeException);
                                    }
                                } else {
                                    tha.close();
                                }
                            }

                        }

                        didProcess = true;
                    } catch (Exception ex) {
                        logger.info("", ex, new Object[0]);
                    } finally {
                        if (didProcess) {
                            ++itemsProcessed;
                        }

                        // The progress detail is rewritten after every item, success or not, with
                        // the queued count.
                        if (processInfo != null) {
                            processInfo.setProgressDetail(rsrc.get("logSearchEngineReindexedItems") + ":" + itemsInsertedIntoQueue + "\uf777<" + "br /" + "\uf777>");
                        }

                    }
                }

                if (page.moreDown()) {
                    contentManager.pageDown(null, page, null);
                } else {
                    page = null;
                }
            }
        } catch (Exception ex) {
            // A failure while listing or paging ends the loop. The switch task below is still
            // queued when background reindexing is on.
            logger.info("Database: reindexSearchengine loop", ex, new Object[0]);
        }

        if (backgroundReindexingEnabled) {
            SearchEngineUtils.insertContentTask(projID, "", SearchEngineTaskAction.Action.SWITCHCOLLECTIONBACKGROUND);
        }

        return itemsProcessed;
    }

    /**
     * Rebuilds flat attributes for every content listed with filter field 26 true, in pages of
     * 100. Each content gets its own transaction that commits on cleanup. A stop request returns
     * at once, leaving later contents untouched. Per-item errors are logged and skipped, while
     * errors from listing or paging propagate.
     */
    public void rebuildContentFlatAttributes(DBIdent dbIdent, TransactionHandler th, ProcessInfo processInfo) {
        int idx = 0;
        Database database = ManagerHelper.getDatabase(dbIdent, th);
        ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
        Page<ContentIdentity> page = contentManager.list(dbIdent, null, FilterImpl.eq(26, Boolean.TRUE), 100, null);

        while(page != null) {
            for (ContentIdentity cid : page) {
                // idx and the progress text advance only when processInfo is present.
                if (processInfo != null) {
                    if (processInfo.getShallStop()) {
                        return;
                    }

                    processInfo.setProgressDetail("ContentFlatAttributes" + "\uf777<br /" + "\uf777>[" + idx + "] " + cid.getFullPath() + " " + "\uf777<" + "br /" + "\uf777>");
                    ++idx;
                }

                try {
                    TransactionHandler tha = database.newTransactionHandler();
                    Throwable primaryException = null;

                    try {
                        tha.beginIfFirst();
                        StandardContent content = contentManager.read(tha, cid, null);
                        // The marker is cleared before createFAttr, and both changes are committed
                        // by the same handler on cleanup.
                        BAO.StandardContent().setMarker(content, false);
                        BAO.StandardContent().createFAttr(content, false);
                        tha.commitOnCleanup();
                    } catch (Throwable t) {
                        primaryException = t;
                        throw t;
                    } finally {
                        if (tha != null) {
                            if (primaryException != null) {
                                try {
                                    tha.close();
                                } catch (Throwable closeException) {
                                    primaryException.addSuppressed(closeException);
                                }
                            } else {
                                tha.close();
                            }
                        }

                    }
                } catch (Exception ex) {
                    logger.info("Database: rebuildContentFlatAttributes loop", ex, new Object[0]);
                }
            }

            if (page.moreDown()) {
                contentManager.pageDown(null, page, null);
            } else {
                page = null;
            }
        }
    }
}
