/*
 * Static helpers that insert, look up, replace and delete stored content records and keep their
 * derived data in step. Each write opens a handler nested in the caller's through
 * newTransactionHandler(parentHandler), runs its queries, and hands a commit flag to
 * TransactionHandlerUtils.cleanup in a finally block. That flag is set only after the last step
 * succeeds. Inserts, updates and deletes end in contentChangeTrigger, which rebuilds or removes
 * flat attributes and queues search-engine tasks unless the caller blocks it. updateContent
 * composes the others: it reads the stored draft and final, deletes them, re-inserts through
 * checkContentBinderStatus and fires events. Two batch jobs page through matching content and
 * process each item in its own transaction.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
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
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.db.DatabaseConstants;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.ContentAttributeEventConstants;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.xmaps.content.ContentQuery;
import de.elvotec.xmaps.dynament.TargetIndexUtils;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Implements DatabaseConstants so its constants, such as MODE_DB_NAMES read in
 * contentChangeTrigger, can be used without qualification. All members are static.
 */
@RevisionInfo(revision = "$Revision: 1.10 $",
        name = "$Name: 11.0.0.329_201201102318 $")
public class ContentManagerUtils implements DatabaseConstants {
    /**
     * Logger for the "LOG" id. It receives exceptions that are logged and then ignored, such as
     * unlock failures and per-item reindex errors.
     */
    private static Logger logLogger = LoggerFactory.getLogger(new LoggerId("LOG"));

    /**
     * Logger for the "CONTENT" id. It carries the trace and debug output of the content
     * operations.
     */
    private static Logger contentLogger = LoggerFactory.getLogger(new LoggerId("CONTENT"));

    /**
     * Inserts without the duplicate check (doCheckNew false) but with a swap-type mapping. An
     * existing record with the same GUID or name is linked to the new one instead of causing an
     * error.
     */
    public static void insertDraft(DBIdent dbIdent,
                                   TransactionHandler parentHandler,
                                   de.elvotec.idea.bb.iolet.support.IoletSession session,
                                   StandardContent aDraft,
                                   boolean blockChangeTrigger,
                                   boolean doNotTouchFlatAttributes,
                                   Map swapMapping) {
        insertDraft(dbIdent, parentHandler, session, aDraft,
                false, blockChangeTrigger, doNotTouchFlatAttributes, swapMapping);
    }

    /**
     * Same as the overload above but with no swap-type mapping, so the stored swap type ends up 0.
     */
    public static void insertDraft(DBIdent dbIdent,
                                   TransactionHandler parentHandler,
                                   de.elvotec.idea.bb.iolet.support.IoletSession session,
                                   StandardContent aDraft,
                                   boolean blockChangeTrigger,
                                   boolean doNotTouchFlatAttributes) {
        insertDraft(dbIdent, parentHandler, session, aDraft,
                false, blockChangeTrigger, doNotTouchFlatAttributes, null);
    }

    /**
     * Passes every argument straight to insertContent. The draft wording only documents intent;
     * the data path is identical.
     */
    public static void insertDraft(DBIdent dbIdent,
                                   TransactionHandler parentHandler,
                                   de.elvotec.idea.bb.iolet.support.IoletSession session,
                                   StandardContent aDraft,
                                   boolean doCheckNew,
                                   boolean blockChangeTrigger,
                                   boolean doNotTouchFlatAttributes,
                                   Map swapMapping) {
        insertContent(dbIdent, parentHandler, session, aDraft,
                doCheckNew, blockChangeTrigger, doNotTouchFlatAttributes, swapMapping);
    }

    /**
     * Insert with the duplicate check on. If a record matching the GUID or name already exists, a
     * DatabaseException with code CNT0001E is thrown and nothing is persisted.
     */
    public static void insertContent(DBIdent dbIdent,
                                     TransactionHandler parentHandler,
                                     de.elvotec.idea.bb.iolet.support.IoletSession session,
                                     StandardContent aContent,
                                     boolean blockChangeTrigger,
                                     boolean doNotTouchFlatAttributes,
                                     Map swapMapping) {
        insertContent(dbIdent, parentHandler, session, aContent,
                true, blockChangeTrigger, doNotTouchFlatAttributes, swapMapping);
    }

    /**
     * Duplicate-checked insert without a swap-type mapping.
     */
    public static void insertContent(DBIdent dbIdent,
                                     TransactionHandler parentHandler,
                                     de.elvotec.idea.bb.iolet.support.IoletSession session,
                                     StandardContent aContent,
                                     boolean blockChangeTrigger,
                                     boolean doNotTouchFlatAttributes) {
        insertContent(dbIdent, parentHandler, session, aContent,
                true, blockChangeTrigger, doNotTouchFlatAttributes, null);
    }

    /**
     * Like the full insertContent but without a swap-type mapping.
     */
    public static void insertContent(DBIdent dbIdent,
                                     TransactionHandler parentHandler,
                                     de.elvotec.idea.bb.iolet.support.IoletSession session,
                                     StandardContent aContent,
                                     boolean doCheckNew,
                                     boolean blockChangeTrigger,
                                     boolean doNotTouchFlatAttributes) {
        insertContent(dbIdent, parentHandler, session, aContent,
                doCheckNew, blockChangeTrigger, doNotTouchFlatAttributes, null);
    }

    /**
     * Core insert. It finds any stored record for the same content, optionally rejects a
     * duplicate, and attaches the content to a group returned by the group manager. It then
     * computes change info against the stored draft and final, persists, links old and new records
     * and runs change trigger mode 2. The database is resolved before the null check, so a null
     * content still costs that lookup but returns without opening a handler.
     */
    public static void insertContent(DBIdent dbIdent,
                                     TransactionHandler parentHandler,
                                     de.elvotec.idea.bb.iolet.support.IoletSession session,
                                     StandardContent aContent,
                                     boolean doCheckNew,
                                     boolean blockChangeTrigger,
                                     boolean doNotTouchFlatAttributes,
                                     Map swapMapping) {
        Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);

        if (aContent == null) return;

        // Strips automatically reserved attributes before storing. The 4 and the empty list are
        // passed through as the callee expects.
        BAO.StandardContent().removeAllAutomaticReservedAttributes(aContent,
                4,
                new ArrayList());
        contentLogger.trace("Database: Insert content {}", new Object[]{BAO.PersistentObject().getReadableBestId(aContent)});

        TransactionHandler tha = null;
        boolean doCommit = false;
        try {
            // tha nests in the caller's handler. beginIfFirst starts a transaction only when none
            // is running, so the insert joins an outer transaction when one exists.
            tha = database.newTransactionHandler(parentHandler);
            tha.beginIfFirst();

            StandardContent dbContent = null;

            // First lookup: the record whose field 2 equals the content's GUID string.
            Query query = database.newDaoQuery(36);
            query.setFilter(FilterImpl.eq(2, aContent.getGuidString()));
            dbContent = (StandardContent) database.getFirst(tha, query, null, 0);

            // Fallback when no GUID matched: a case-insensitive name match. It is project-wide
            // when getProjectUniquess is true; otherwise it is limited to the group path, with ""
            // when the content has no group. Example: name "News" in group path "a/b" matches a
            // stored "news" only under "a/b", unless the project uses unique names.
            if (dbContent == null) {
                if (ProjectPropertyUtils.getProjectUniquess(dbIdent)) {
                    query.setFilter(FilterImpl.stringEqualsIgnoreCase(
                            10, aContent.getName()));
                } else {
                    ContentGroup grp = aContent.getContentGroup();
                    String path = "";
                    if (grp != null) {
                        path = grp.getPath();
                    }
                    query.setFilter(FilterImpl.and(
                            FilterImpl.eq(36, 4, path),
                            FilterImpl.stringEqualsIgnoreCase(
                                    10, aContent.getName())));
                }
                dbContent = (StandardContent) database.getFirst(tha, query, null, 0);
             }

            // With doCheckNew, any match from either lookup aborts the insert and leaves doCommit
            // false. The message names the existing record's current version, or "??" when the
            // manager returns none.
            if (doCheckNew && dbContent != null) {
                StandardContent currentContent = ManagerService.getContentManager().getCurrentContent(dbContent);
                throw new de.elvotec.dbaccess.helper.exceptions.DatabaseException(
                        "CNT0001E",
                        "*** do not insert content=" + BAO.PersistentObject().getReadableBestId(aContent)
                                + " (already exists: " + (currentContent == null ? "??" : BAO.PersistentObject().getReadableBestId(currentContent)) + ")"
                    );
            }

            // Read before the group and swap type are touched, because setSwapType below
            // overwrites it.
            int desiredSwapType = aContent.getSwapType();

            // The content's group is always replaced by the one forceContentGroup returns for
            // tha's database and handler. That is the root group "" when none is set, otherwise
            // the group with the same identity.
            if (aContent.getContentGroup() == null) {
                ContentGroupManager cgm = de.elvotec.db.access.manager.ManagerFactory.getContentGroupManager(
                        tha.getDBIdent());

                ContentGroup rootGroup = cgm.forceContentGroup(
                        tha.getDBIdent(), tha, "", null);

                aContent.setContentGroup(rootGroup);
            } else {
                ContentGroupManager cgm = de.elvotec.db.access.manager.ManagerFactory.getContentGroupManager(
                        tha.getDBIdent());

                ContentGroup rootGroup = cgm.forceContentGroup(
                        tha.getDBIdent(), tha,
                        BAO.ContentGroup().getIdentity(aContent.getContentGroup()), null);

                aContent.setContentGroup(rootGroup);
            }

            // The incoming swap type is not kept as is. It becomes the mapped value when
            // swapMapping holds a positive Integer for it, else 0. Example: mapping {3→5} turns 3
            // into 5, while an unmapped 4 or a mapping 3→-1 gives 0. The int key is boxed to
            // Integer, so mapping keys must be Integers.
            int swapType = 0;
            if (swapMapping != null) {
                Integer mappedSwapType = (Integer) swapMapping.get(desiredSwapType);
             if (mappedSwapType != null && mappedSwapType.intValue() > 0) {
                    swapType = mappedSwapType;
                }
            }
            // Final content carries no change info. A draft's change info is calculated against
            // the stored draft: the stored record itself when it is a draft, or its other version
            // when it is final. When a final record has no other version, the calculation falls
            // back to that record.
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
                aContent.setContentChangeInfo(BAO.StandardContent().calcChangeInfo(aContent,
                        draftContent != null ? draftContent : dbContent,
                        null));
            }
            // The archive change info is calculated against the stored final version, whichever of
            // the pair the lookup returned. finalContent stays null for new content.
            StandardContent finalContent = null;
            if (dbContent != null) {
                if (dbContent.getFinalStatus()) {
                    finalContent = dbContent;
                } else {
                    finalContent = dbContent.getOtherContent();
                }
            }
            aContent.setArchiveContentChangeInfo(
                    BAO.StandardContent().calcChangeInfo(aContent, finalContent, null)
                );
            aContent.setSwapType(swapType);
            // addContent runs only after the new record is persisted, and only when an earlier
            // record was found, linking the two.
            database.makePersistent(tha, aContent, 0);
            if (dbContent != null) {
                ManagerService.getContentManager().addContent(dbContent, aContent);
            }
            // Mode 2 with setLastUpdateTime false leaves the update time the caller put on the
            // content.
            contentChangeTrigger(session, dbIdent, tha, aContent,
                    2, blockChangeTrigger, doNotTouchFlatAttributes, false);

            doCommit = true;
        } catch (DatabaseException ex) {
            throw ex;
        } finally {
            // Runs on success and failure. doCommit is true only when every step above completed.
            TransactionHandlerUtils.cleanup(tha, doCommit);
        }
    }

    /**
     * With doBind, inserts the content when no record has its GUID. When a record exists, it hands
     * both to the content manager's checkContentBinderStatus. When no record exists and doBind is
     * false, nothing is done and doCommit stays false.
     */
    public static void checkContentBinderStatus(DBIdent dbIdent,
                                                TransactionHandler parentHandler,
                                                de.elvotec.idea.bb.iolet.support.IoletSession session,
                                                StandardContent aContent,
                                                boolean doBind,
                                                boolean blockChangeTrigger,
                                                boolean doNotTouchFlatAttributes) {

        if (aContent == null) { return; }

        Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);
        contentLogger.trace("Database: checkContentBinderStatus {}", new Object[]{BAO.PersistentObject().getReadableBestId(aContent)});

        TransactionHandler tha = null;
        boolean doCommit = false;
        try {
            tha = database.newTransactionHandler(parentHandler);
            tha.beginIfFirst();

            StandardContent dbContent = null;

            // Only the GUID is matched here, not the name fallback that insertContent uses.
            Query query = database.newDaoQuery(36);
            query.setFilter(FilterImpl.eq(2, aContent.getGuidString()));
            dbContent = (StandardContent) database.getFirst(tha, query, null, 0);

            if (doBind && dbContent == null) {
                // This insert runs with doCheckNew true. If its name fallback finds another
                // record, it throws CNT0001E, which the catch below rethrows.
                insertContent(dbIdent, tha, session, aContent,
                        blockChangeTrigger, doNotTouchFlatAttributes, null);
                doCommit = true;
            } else {
                if (dbContent != null) {
                    ManagerService.getContentManager().checkContentBinderStatus(dbContent, aContent);

                    // The binder status path commits here, as does the insert path above, whose
                    // own handler is nested in tha.
                    doCommit = true;
                }
            }
        } catch (Exception ex) {
            // Any failure is printed and rethrown. Checked exceptions are wrapped in a
            // RuntimeException, so the signature needs no throws clause.
            ex.printStackTrace(Console.err);
            throw (ex instanceof RuntimeException) ? (RuntimeException) ex : new RuntimeException(ex);
        } finally {
            TransactionHandlerUtils.cleanup(tha, doCommit);
        }
    }

    /**
     * Deletes the stored version whose finality matches the given content: a final content removes
     * the stored final, a draft removes the stored draft. The mode 4 trigger runs first, while the
     * record is still stored; then the record is deleted and the other version's back-reference is
     * cleared. A DatabaseException is rethrown; any other exception is printed and swallowed,
     * leaving doCommit false.
     */
    public static void deleteContent(DBIdent dbIdent,
                                     TransactionHandler parentHandler,
                                     IoletSession session,
                                     StandardContent aContent,
                                     boolean blockChangeTrigger,
                                     boolean doNotTouchFlatAttributes) {
        if (aContent == null) { return; }

        // Decides which version to look for. Every lookup filter below adds field 24 equal to this
        // flag.
        boolean isFinal = BAO.StandardContent().isFinal(aContent);

        contentLogger.trace("Database: deleteContent required/fact flag draft={}!=!{}content={}", 
                new Object[] {!isFinal,
                BAO.StandardContent().isFinal(aContent),
                BAO.PersistentObject().getReadableBestId(aContent)});

        Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);
        boolean doCommit = false;
        TransactionHandler tha = null;
        try {
            tha = database.newTransactionHandler(parentHandler);
            tha.beginIfFirst();

            StandardContent dbContent = null;

            Query query = database.newDaoQuery(36);
            query.setFilter(FilterImpl.and(
                    FilterImpl.eq(2, aContent.getGuidString()),
                    FilterImpl.eq(24, isFinal ? Boolean.TRUE : Boolean.FALSE)));
            dbContent = (StandardContent) database.getFirst(tha, query, null, 0);

            // Same name fallback as insertContent, again restricted to the matching finality.
            if (dbContent == null) {
                if (ProjectPropertyUtils.getProjectUniquess(dbIdent)) {
                    query.setFilter(FilterImpl.and(
                            FilterImpl.stringEqualsIgnoreCase(10,
                                    aContent.getName()),
                            FilterImpl.eq(24, isFinal ? Boolean.TRUE : Boolean.FALSE)));
                } else {
                    ContentGroup grp = aContent.getContentGroup();
                    String path = "";
                    if (grp != null) {
                        path = grp.getPath();
                    }
                    query.setFilter(FilterImpl.and(
                            FilterImpl.eq(36, 4, path),
                            FilterImpl.and(
                                    FilterImpl.stringEqualsIgnoreCase(10,
                                            aContent.getName()),
                                    FilterImpl.eq(24, isFinal ? Boolean.TRUE : Boolean.FALSE))));
                }
                dbContent = (StandardContent) database.getFirst(tha, query, null, 0);
            }

            if (dbContent != null) {
                // Read before the delete, so the reference is still at hand to clear afterwards.
                StandardContent otherContent = dbContent.getOtherContent();
                // Uses the 7-argument overload, which also sets the last update time.
                contentChangeTrigger(session, dbIdent, tha, dbContent,
                        4, blockChangeTrigger, doNotTouchFlatAttributes);

                database.delete(tha, dbContent, 0);
                if (otherContent != null) {
                    otherContent.setOtherContent(null);
                }
            }
            // Set even when nothing matched, so deleting content that is not stored still passes
            // true to cleanup.
            doCommit = true;
        } catch (DatabaseException ex) {
            ex.printStackTrace(Console.out);
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace(Console.err);
        } finally {
            TransactionHandlerUtils.cleanup(tha, doCommit);
        }
    }

    /**
     * Resolves an id to one stored version. Ids starting with "standardcontent" are tried as GUIDs
     * first; other ids, or a GUID that matched nothing, go through readContent with FINALPRIORITY.
     * styleBtree picks the version through getContent or getDraftContent, and the exact style
     * through getDraftContent or getFinalContent. Returns null for a null id or when no version
     * qualifies.
     */
    public static StandardContent selectContentByID(DBIdent dbIdent,
                                                    TransactionHandler parentHandler,
                                                    String id,
                                                    boolean styleBtree,
                                                    boolean draft,
                                                    boolean newTransaction,
                                                    int replicationMode,
                                                    Locale blobChunkLocale) {

        contentLogger.trace("Database: SelectContentById id={}draft={}{} BlobChunkRepl={}", new Object[]{
                id,
                draft,
                styleBtree ? "styleBtree" : "styleExact",
                (blobChunkLocale == null) ? "NULL" : LocaleUtils.toString(blobChunkLocale)});
        
        // Logged before the null check, so null lookups still appear in traces.
        if (id == null) { return null; }

        Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);

        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {"ContentManager.selectContentByID"});
        StandardContent result = null;
        TransactionHandler tha = null;
        try {
            // newTransaction gives a handler unrelated to parentHandler; otherwise the handler
            // nests in the caller's.
            if (newTransaction) {
                tha = database.newTransactionHandler();
            } else {
                tha = database.newTransactionHandler(parentHandler);
            }
            tha.beginIfFirst();
            StandardContent content = null;
            boolean lookupByGuid = id.startsWith("standardcontent");
            StandardContent dbContent = null;
            if (lookupByGuid) {
                Query query = database.newDaoQuery(36);
                query.setFilter(FilterImpl.eq(2, id));
                dbContent = (StandardContent) database.getFirst(tha, query, null, 0);
            }
            
            if (dbContent == null) {
                ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
                dbContent = contentManager.readContent(dbIdent, tha, id, ContentStatus.FINALPRIORITY,
                    null);
            }
            if ( dbContent != null) {
                // In btree style, a draft request returns null when getDraftContent yields the
                // same object as getContent. Only a distinct draft is returned.
                if (styleBtree) {
                    if (!draft) {
                        content = ManagerService.getContentManager().getContent(dbContent);
                    } else if (draft) {
                        content = ManagerService.getContentManager().getDraftContent(dbContent);

                        if (content == ManagerService.getContentManager().getContent(dbContent)) {
                            content = null;
                        }
                    }
                } else {
                    if (draft) {
                        content = ManagerService.getContentManager().getDraftContent(dbContent);
                    } else {
                        content = ManagerService.getContentManager().getFinalContent(dbContent);
                    }
                }
                if (content != null) {
                    // The timer ends as soon as a version is found, and rtt is nulled so the
                    // finally block does not end it twice. When nothing is found, the finally
                    // block ends it.
                    ResponseTimer.endTransaction(rtt);
                    rtt = null;

                    // When this handler reports that it started the transaction, mode 0 is raised
                    // to 4. The returned object then goes through defaultReplicate before the
                    // handler is cleaned up. Inside a caller's transaction, mode 0 returns the
                    // object as read.
                    int effectiveReplMode = replicationMode;
                    if (tha.hasStartedTransaction() && replicationMode == 0) {
                        effectiveReplMode = 4;
                    }

                    if (effectiveReplMode != 0) {
                        result = (StandardContent) DBReplicationVisitor.defaultReplicate(content);
                    } else {
                        result = content;
                    }
                }
            }
        } finally {
            TransactionHandlerUtils.cleanup(tha);
            if (rtt != null) {
                ResponseTimer.endTransaction(rtt);
            }
        }
        contentLogger.trace("Database: done SelectContentById id={} draft={}{} content={}",
                new Object[] { id, draft, styleBtree ? "styleBtree" : "styleExact",
                result == null ? "none" : BAO.PersistentObject().getReadableBestId(result) });
        return result;
    }

    /**
     * Btree style, non-draft, in the caller's transaction, replication mode 0.
     */
    public static StandardContent selectContentByID(DBIdent dbIdent,
                                                    TransactionHandler parentHandler,
                                                    String id) {
        return selectContentByID(dbIdent, parentHandler, id, true, false, false,
                0, null);
    }

    /**
     * As above but with a new handler. When that handler reports a started transaction, this also
     * turns replication on through the 0-to-4 rule.
     */
    public static StandardContent selectContentByIDNew(DBIdent dbIdent,
                                                       TransactionHandler parentHandler,
                                                       String id) {
        return selectContentByID(dbIdent, parentHandler, id, true, false, true,
                0, null);
     }

    /**
     * Exact style, final version only.
     */
    public static StandardContent selectFinalContentByID(DBIdent dbIdent,
                                                         TransactionHandler parentHandler,
                                                         String id) {
        return selectContentByID(dbIdent, parentHandler, id, false, false, false,
                0, null);
    }

    /**
     * Exact style, draft version only. updateContent uses this together with the final variant.
     */
    public static StandardContent selectDraftContentByID(DBIdent dbIdent,
                                                         TransactionHandler parentHandler,
                                                         String id) {
        return selectContentByID(dbIdent, parentHandler, id, false, true, false,
                0, null);
    }

    /**
     * Btree-style draft: null unless a draft distinct from the current content exists.
     */
    public static StandardContent selectDraftByID(DBIdent dbIdent,
                                                  TransactionHandler parentHandler,
                                                  String id) {
        return selectContentByID(dbIdent, parentHandler, id, true, true, false,
                0, null);
    }

    /**
     * As selectDraftByID, but with a new handler.
     */
    public static StandardContent selectDraftByIDNew(DBIdent dbIdent,
                                                     TransactionHandler parentHandler,
                                                     String id) {
         return selectContentByID(dbIdent, parentHandler, id, true, true, true,
                 0, null);
     }

    /**
     * Runs a content query and returns at most criteria.getMaxSize() items, where -1 means no
     * limit. Returns null when nothing was collected, and writes back to the criteria whether more
     * rows exist.
     */
    public static List<StandardContent> selectContentByCriteria(DBIdent dbIdent,
                                                                TransactionHandler parentHandler,
                                                                ContentQuery criteria,
                                                                int replicationMode) {
        contentLogger.trace("criteria={}", new Object[] {criteria});
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {"ContentManager.selectContentByCriteria"});
        List<StandardContent> resultList = new ArrayList<StandardContent>();
        Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);
        TransactionHandler tha = null;
        QueryResult<StandardContent> contentIter = null;
        try {
            tha = database.newTransactionHandler(parentHandler);
            tha.beginIfFirst();

            contentIter = ManagerService.getContentManager().contentByCriteriaIterator(dbIdent, tha, criteria);
            // Example: maxSize 2 with 3 matching rows stops after 2 items and sets isMore true.
            // maxSize -1 reads until the iterator ends.
            int maxSize = criteria.getMaxSize();
            int count = 0;
            try {
                StandardContent content = null;
                while (contentIter.hasNext()
                    && (maxSize == -1 || count < maxSize)) {

                    content = (StandardContent) contentIter.next();
                        contentLogger.trace("add (before fulltext check) content={}",
                                    new Object[]{BAO.PersistentObject().getReadableBestId(content) });

                    // Drafts get hasFinal set from whether they are linked to another version, so
                    // callers can tell whether a final exists.
                    if (!BAO.StandardContent().isFinal(content)) {
                        content.setHasFinal(content.getOtherContent() != null);
                    }  
                    resultList.add(content);
                    count++;
                    content = null;
                }
                // isMore is always false when reading back from the last row.
                criteria.setIsMore(!criteria.isReadBackFromLast() && contentIter.hasNext());
            } catch (NoSuchElementException ex) {
                // A NoSuchElementException ends reading with whatever was collected; it is logged,
                // not rethrown. Other failures are turned into a DatabaseException and rethrown.
                logLogger.log("", ex);
            } catch (Exception ex) {
                contentLogger.trace("Database: selectContentByCriteria", ex);
                throw ex instanceof DatabaseException ? (DatabaseException) ex : new DatabaseException("[runtime]", String.valueOf(ex), ex);
            }
            // Items are reversed when reading back from the last row or backwards. Read order [x,
            // y, z] is returned as [z, y, x].
            if (criteria.isReadBackFromLast() || criteria.getBackwards()) {
                List<StandardContent> reverseList = new ArrayList<StandardContent>();
                for (int i=resultList.size()-1; i>=0; i--) { reverseList.add(resultList.get(i)); }
                resultList = reverseList;
            }
            // With a non-zero mode, each item is passed through defaultReplicate while the handler
            // is still open.
            if (replicationMode != 0 && !resultList.isEmpty()) {
                List<StandardContent> replResultList = new ArrayList<StandardContent>();
                for (StandardContent toReplicate : resultList) {
                    replResultList.add((StandardContent) DBReplicationVisitor.defaultReplicate(toReplicate));
                }
                resultList = replResultList;
            }
            ResponseTimer.endTransaction(rtt);
        } catch (DatabaseException ex) {
            contentLogger.fatal("Database: selectContentByCriteria xxx", ex);
            throw ex;
        } catch (Exception ex) {
            // Non-database exceptions are logged as fatal and swallowed. The method then returns
            // whatever the list held, or null.
            contentLogger.fatal("Database: selectContentByCriteria xxx", ex);
        } finally {
            // The iterator is closed before the handler cleanup.
            if (contentIter != null) {
                contentIter.close();
            }
            TransactionHandlerUtils.cleanup(tha);
        }
        // An empty result is reported as null, never as an empty list.
        return (resultList == null || resultList.isEmpty()) ? null : resultList;
    }

    /**
     * Replaces the stored versions of a content with the one in request parameter "content", and
     * records parameter "comment" as the version comment when given. Order: load the stored draft
     * and final, capture an event excerpt, fire the update event, delete the old versions,
     * re-insert through checkContentBinderStatus, run the mode 2 trigger, unlock. Returns null on
     * success, or a Message when a final update finds nothing stored.
     */
    public static Message updateContent(DBIdent dbIdent,
                                        TransactionHandler parentHandler,
                                        IoletSession aSession,
                                        IoletRequestImpl aRequest,
                                        boolean blockChangeTrigger,
                                        boolean doNotTouchFlatAttributes)
            throws Exception {

        Message message = null;

        StandardContent updateContent = (StandardContent) aRequest.getParameter("content");
        boolean isFinal = BAO.StandardContent().isFinal(updateContent);
        String comment = (String) aRequest.getParameter("comment");
        // The GUID drives both lookups below. The "content" parameter must be present, since
        // isFinal and getGuidString already dereference it.
        String guid = updateContent.getGuidString();

        contentLogger.debug("Content: updateFinalContent  content={}:{} isFinal={} guidString={} guid={}",
                new Object[]{
                    dbIdent.getProjectId(),
                    BAO.StandardContent().getIdentity(updateContent),
                    Boolean.valueOf(isFinal),
                    updateContent.getGuidString(),
                    guid
                });

        ContentExcerpt contentExcerpt = new ContentExcerpt();
        Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);
        TransactionHandler tha = null;
        boolean doCommit = false;
        try {
            tha = database.newTransactionHandler(parentHandler);
            tha.beginIfFirst();

            // Both reads share tha, so they see the same transaction state as the deletes that
            // follow.
            StandardContent draftContent = selectDraftContentByID(dbIdent, tha, guid);
            StandardContent finalContent = selectFinalContentByID(dbIdent, tha, guid);
            StandardContent storedContent = null;
            // The baseline for change detection is the stored version of the same kind, or the
            // other kind when that is missing.
            if (isFinal) {
                storedContent = finalContent != null ? finalContent : draftContent;
            } else {
                storedContent = draftContent != null ? draftContent : finalContent;
            }
            if (contentLogger.isTraceEnabled()) {
                if (draftContent != null)
                {
                    contentLogger.debug("Content: stored draftContent  draft={}",
                            new Object[]{BAO.PamObject().getUniqueId(draftContent)});
                }
                if (finalContent != null)
                {
                    contentLogger.debug("Content: stored finalContent  final={}",
                            new Object[]{BAO.PamObject().getUniqueId(finalContent)});
                }
            }
            // The excerpt is captured from the old and new state before anything is deleted. Its
            // events are fired only in the finally block, after cleanup.
            EventDeclarationHelper.getContentExcerpt(contentExcerpt, aSession, storedContent, updateContent,
                    ContentAttributeEventConstants.EXCLUDED_EVENT_CONSTRAINT_PARAMS);
            fireOnContentUpdateEvent(aSession, storedContent, updateContent, isFinal);
            // A final update with nothing stored produces a message and skips every write;
            // doCommit stays false.
            if (isFinal && storedContent == null) {
                message = new Message("*** error in updateFinalContent: No Content found to update.");
            }
            if (message == null) {
                BAO.StandardContent().removeAllAutomaticReservedAttributes(updateContent,
                        4,
                        new ArrayList());

                updateContent.setLastEditor(aSession.getLogin());
                updateContent.setLastUpdateTime(System.currentTimeMillis());
                if (comment != null) {
                    updateContent.setVersionComment(comment);
                }

                // Binds the content's group to this database before the re-insert.
                ManagerService.getContentManager().linkContentGroupToDatabase(dbIdent, tha, updateContent);

                // When a final replaces a stored draft, mode 4 runs on that draft under the
                // caller's block flag. This happens before the flag is forced on below.
                if (isFinal && draftContent != null)
                {
                    contentChangeTrigger(aSession, dbIdent, tha, draftContent,
                            4, blockChangeTrigger, doNotTouchFlatAttributes);
                }

                // The deletes and the re-insert run with the trigger blocked, so their case work
                // is skipped. The single mode 2 trigger, after the flag is restored, does that
                // work once for the new content.
                boolean oldBlockChangeTrigger = blockChangeTrigger;
                blockChangeTrigger = true;
                if (draftContent != null)
                {
                    deleteContent(dbIdent, tha, aSession, draftContent,
                            blockChangeTrigger, doNotTouchFlatAttributes);
                }
                // The stored final is deleted when the update is final. For a draft update it is
                // kept, unless the object returned as final is itself not final. deleteContent
                // matches by finality, so each call removes the version of its argument's kind.
                if (finalContent != null) {
                    if (isFinal || !BAO.StandardContent().isFinal(finalContent)) {
                        deleteContent(dbIdent, tha, aSession, finalContent,
                                blockChangeTrigger, doNotTouchFlatAttributes);
                     }
                }
                // doBind is true. When no record with the GUID remains, the content is inserted;
                // when one is still found, such as a kept final, the binder-status path runs
                // instead.
                checkContentBinderStatus(dbIdent, tha, aSession, updateContent, true,
                        blockChangeTrigger, doNotTouchFlatAttributes);
                blockChangeTrigger = oldBlockChangeTrigger;
                contentChangeTrigger(aSession, dbIdent, tha, updateContent,
                        2, blockChangeTrigger, doNotTouchFlatAttributes);

                try {
                    // An unlock failure is logged and does not stop the commit flag from being
                    // set.
                    TransactionHandlerUtils.unlock(tha, updateContent);
                } catch (Exception ex) {
                    logLogger.log("", ex);
                }
                doCommit = true;
            }
        } catch (DatabaseException ex) {
            throw ex;
        } finally {
            if (tha != null) {
                // Passes true only when doCommit is set and no message was produced.
                tha.cleanup(doCommit && message == null);
                // Attribute events fire after cleanup, only when doCommit is set and this handler
                // reports a started transaction. When the method runs inside a caller's
                // transaction, nothing is fired here. An exception the handler recorded is logged
                // first, but the events still fire.
                if (tha.hasStartedTransaction() && doCommit) {
                    if (tha.getException() != null) {
                        contentLogger.error("ContentManager.setFinal ex={}",
                                tha.getException(),
                                new Object[]{tha.getException().getClass().getName()});
                    }
                    EventDeclarationHelper.fireContentAttributeEvents(aSession, contentExcerpt);
                 }
            }
        }
        return message;
    }

    /**
     * Shortcut that also sets the content's last update time.
     */
    public static boolean contentChangeTrigger (IoletSession aSession,
                                                DBIdent dbIdent,
                                                TransactionHandler parentHandler,
                                                StandardContent content,
                                                int mode,
                                                boolean blockChangeTrigger,
                                                boolean doNotTouchFlatAttributes) {
        return contentChangeTrigger(aSession, dbIdent, parentHandler, content,
                mode, blockChangeTrigger, doNotTouchFlatAttributes, true);
    }

    /**
     * Applies the side effects of a content change and returns whether flat-attribute or
     * search-engine work was done. Bit 8 of mode is removed to choose the case; when set, it
     * suppresses the search-engine tasks while flat attributes are still handled. Example: mode 10
     * runs case 2 without a task, while mode 2 runs case 2 with one. Modes that are none of 1, 2
     * or 4 after stripping only update the time.
     */
    public static boolean contentChangeTrigger (IoletSession aSession,
                                                DBIdent dbIdent,
                                                TransactionHandler parentHandler,
                                                StandardContent content,
                                                int mode,
                                                boolean blockChangeTrigger,
                                                boolean doNotTouchFlatAttributes,
                                                boolean setLastUpdateTime) {
        boolean somethingDone = false;
        String text = null;

        try {
            String projectName = dbIdent.getProjectId();

            // strip the option bit (8) to get the plain change mode
            int switchmode = mode - (mode & 8);

            // mode indexes MODE_DB_NAMES directly, and only when debug logging is on.
            if (contentLogger.isDebugEnabled()) {
                text = "Content: contentChangeTrigger " +
                        (blockChangeTrigger ? "BLOCKED" : "") +
                        " mode=" + MODE_DB_NAMES[mode] + "/" + MODE_DB_NAMES[switchmode] +
                        " project=" + projectName +
                        " noTouchFlatAttrs=" + doNotTouchFlatAttributes;
                text += " isFinal=" + (content != null ? BAO.StandardContent().isFinal(content) : "no content");

                contentLogger.debug("{}", new Object[]{ text });
            }

            // Done before the block check, so a blocked trigger still updates the time when
            // setLastUpdateTime is true.
            if (setLastUpdateTime && content != null) {
                BAO.StandardContent().setLastUpdateTime(content);
            }
            // Each case breaks out when blockChangeTrigger is set, before any flat-attribute or
            // search work.
            switch (switchmode) {
                case 1: {
                    if (blockChangeTrigger) {
                        break;
                    }
                    if (!doNotTouchFlatAttributes) {
                        BAO.StandardContent().createFAttr(content);
                        somethingDone = true;
                    }
                    boolean baualfai =
                            (mode & 8) != 0;
                    if (!baualfai && BAO.StandardContent().isFinal(content) &&
                            BAO.StandardContent().isFullText(content)) {
                        // syncId is the clock in 10 ms steps cast to int. For epoch-millisecond
                        // values above about 21.5 billion, the quotient exceeds Integer.MAX_VALUE
                        // and the cast keeps only its low 32 bits. Case 1 queues INSERT only for
                        // final full-text content.
                        content.setSyncId((int) (System.currentTimeMillis() / 10));
                        SearchEngineUtils.insertContentTask(projectName, content, SearchEngineTaskAction.Action.INSERT);
                        somethingDone = true;
                    }
                    break;
                }
                case 2: {
                    if (blockChangeTrigger) {
                        break;
                    }
                    if (!doNotTouchFlatAttributes) {
                        BAO.StandardContent().createFAttr(content);
                        somethingDone = true;
                    }
                    boolean baualfau =
                            (mode & 8) != 0;
                    // A final content's index entry is updated when it is full text and removed
                    // otherwise, so content that stopped being full text drops out of the search
                    // engine.
                    if (!baualfau && BAO.StandardContent().isFinal(content)) {
                        content.setSyncId((int) (System.currentTimeMillis() / 10));
                        if (BAO.StandardContent().isFullText(content)) {
                            SearchEngineUtils.insertContentTask(projectName, content, SearchEngineTaskAction.Action.UPDATE);
                        } else {
                            SearchEngineUtils.insertContentTask(projectName, content, SearchEngineTaskAction.Action.DELETE);
                            somethingDone = true;
                        }
                    }
                    break;
                }
                case 4: {
                    if (blockChangeTrigger) {
                        break;
                    }
                    // Removes the flat attributes through TargetIndexUtils within the caller's
                    // handler, then queues a DELETE task for final content.
                    if (!doNotTouchFlatAttributes) {
                        TargetIndexUtils.deleteFlatAttributes(dbIdent,
                                parentHandler,
                                content);
                        somethingDone = true;
                    }
                    boolean baualfad =
                            (mode & 8) != 0;
                    if (!baualfad && BAO.StandardContent().isFinal(content)) {
                        content.setSyncId((int) (System.currentTimeMillis() / 10));
                        SearchEngineUtils.insertContentTask(
                                projectName,
                                content,
                                SearchEngineTaskAction.Action.DELETE);

                        somethingDone = true;
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Failures are logged at info with the debug text, which is null when debug is off.
            // The method returns what had been done so far.
            contentLogger.info("{}", ex, new Object[]{text});
        }
        return somethingDone;
    }

    /**
     * Requeues every content with fields 24 and 25 both true, 100 per page, and returns how many
     * items were queued without error. With updateMetadata, UPDATECOLLECTION is queued first and
     * each item gets UPDATEMETADATA. Otherwise the collection is deleted first and each item gets
     * INSERT, with the background variants when backgroundReindexingEnabled is set.
     */
    public static int reindexSearchengine(boolean backgroundReindexingEnabled,
                                          boolean updateMetadata,
                                          DBIdent dbIdent,
                                          TransactionHandler parentHandler,
                                          IoletSession aSession,
                                          String projID,
                                          ProcessInfo processInfo) {
        Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);
        CisResourceBundle rsrc = aSession.getResourceBundle();

        if (processInfo != null) {
            processInfo.setProgressHeader(
                    rsrc.get("logSearchEngineReindexProject") + ": " + projID);
        }
        SearchEngineTaskAction.Action seTaskType = null;
        if (updateMetadata) {
            // Collection-level tasks use "" as the content identity.
            SearchEngineUtils.insertContentTask(projID,
                    "",
                    SearchEngineTaskAction.Action.UPDATECOLLECTION);

            seTaskType = SearchEngineTaskAction.Action.UPDATEMETADATA;
        } else {
            SearchEngineUtils.insertContentTask(projID,
                    "",
                    backgroundReindexingEnabled ? SearchEngineTaskAction.Action.DELETECOLLECTIONBACKGROUND :
                            SearchEngineTaskAction.Action.DELETECOLLECTION);

            seTaskType = backgroundReindexingEnabled ? SearchEngineTaskAction.Action.INSERTBACKGROUND :
                    SearchEngineTaskAction.Action.INSERT;
        }
        int itemsProcessed = 0;
        int itemsInsertedIntoQueue = 0;
        try {
            de.elvotec.db.access.manager.project.content.ContentManager cm =
                    ManagerFactory.getContentManager(dbIdent);

            Page<ContentIdentity> page = cm.list(dbIdent,
                    null,
                    FilterImpl.and(
                            FilterImpl.eq(24, Boolean.TRUE),
                            FilterImpl.eq(25, Boolean.TRUE)
                    ),
                    100,
                    null);

            while (page != null) {
                Iterator<ContentIdentity> pageIterator = page.iterator();

                while (pageIterator.hasNext()) {
                    ContentIdentity cid = pageIterator.next();
                    // A stop request returns at once with the count so far, so the background
                    // collection switch at the end is not queued.
                    if (processInfo != null && processInfo.getShallStop()) {
                        processInfo.addToReport(rsrc.get("strMsgProcessAborted") + "\n");
                        processInfo.setStatus("AsynchStopped");
                        return itemsProcessed;
                    }
                    // Keeps the session alive during a long run.
                    aSession.updateLastAccessedTime();
                    contentLogger.trace("Database: reindexSearchengine reindex content={}",
                            new Object[]{cid.getFullPath()});

                    TransactionHandler tha = null;
                    boolean didProcess = false;
                    try {
                        // Each item gets its own handler without a parent, so one failing item
                        // does not affect the others or the caller's transaction.
                        tha = database.newTransactionHandler();
                        tha.beginIfFirst();
                        
                        StandardContent content = (StandardContent) cm.read(tha,
                                (ObjectIdentityImpl) cid,
                                null);

                        // Counted as soon as the content is read, before its task is queued.
                        // itemsProcessed rises only after the task and report succeed, so the two
                        // counts differ when an item fails.
                        itemsInsertedIntoQueue++;

                        if (processInfo != null) {
                            processInfo.incrCounter();
                        }
                        SearchEngineUtils.insertContentTask(
                                projID,
                                BAO.StandardContent().getIdentity(content),
                                seTaskType);

                        if (processInfo != null) {
                                processInfo.addToReport("<" + projID + "> " +
                                        rsrc.get("logSearchEngineIndexUpdate") + ": " +
                                        cid.getFullPath() + "\n");
                        }
                        didProcess = true;
                    } catch (Exception ex) {
                        logLogger.log("", ex);
                    } finally {
                        TransactionHandlerUtils.cleanup(tha);
                        if (didProcess) {
                            itemsProcessed++;
                        }
                        if (processInfo != null) {
                            processInfo.setProgressDetail(
                                    rsrc.get("logSearchEngineReindexedItems")+
                                    ":" + itemsInsertedIntoQueue +
                                    "\uf777<" + "br /" + "\uf777>");
                        }
                    }
                }
                // pageDown is given the same page object, which the loop keeps iterating. page
                // becomes null when no further page exists.
                if (page.moreDown()) {
                    cm.pageDown(null, page, null);
                } else {
                    page = null;
                }
            }
        } catch (Exception ex) {
            // A failure in listing or paging ends the loop; it is logged, and the background
            // switch below still runs.
            contentLogger.info("Database: reindexSearchengine loop", ex);
        }
        // In background mode, the new collection is switched in only after every listed item was
        // visited.
        if (backgroundReindexingEnabled) {
            SearchEngineUtils.insertContentTask(projID, "",
                    SearchEngineTaskAction.Action.SWITCHCOLLECTIONBACKGROUND);
        }
        return itemsProcessed;
    }

    /**
     * Rebuilds flat attributes for every content with field 26 true, in pages of 100, each item in
     * its own handler. An item that fails is logged and skipped, and a stop request returns
     * immediately. idx counts items for the progress text and advances only when processInfo is
     * given.
     */
    public static void rebuildContentFlatAttributes(DBIdent dbIdent,
                                                    TransactionHandler parentHandler,
                                                    ProcessInfo processInfo) {
        int idx = 0;
        Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);
        de.elvotec.db.access.manager.project.content.ContentManager cm =
                ManagerFactory.getContentManager(dbIdent);

        Page<ContentIdentity> page = cm.list(dbIdent,
                    null,
                    FilterImpl.eq(26, Boolean.TRUE),
                    100, null);

        while (page != null) {
            Iterator<ContentIdentity> iter = page.iterator();

            while (iter.hasNext()) {
                ContentIdentity cid = iter.next();

                if (processInfo != null) {
                    if (processInfo.getShallStop()) {
                        return;
                    }
                    processInfo.setProgressDetail(
                            "ContentFlatAttributes\uf777<br /\uf777>[" + idx + "] " +
                                cid.getFullPath() + " " + "\uf777<" + "br /" + "\uf777>");
                    idx++;
                }
                TransactionHandler tha = null;
                boolean doCommit = false;
                try {
                    tha = database.newTransactionHandler();
                    tha.beginIfFirst();
                    StandardContent content = (StandardContent) cm.read(tha,
                            (ObjectIdentityImpl) cid,
                            null);

                    // The marker is cleared before createFAttr. Both changes happen in the item's
                    // handler, which receives doCommit true only when both calls return.
                    BAO.StandardContent().setMarker(content, false);
                    BAO.StandardContent().createFAttr(content);
                    doCommit = true;
                } catch (Exception ex) {
                    contentLogger.info("Database: rebuildContentFlatAttributes loop", ex);
                } finally {
                     TransactionHandlerUtils.cleanup(tha, doCommit);
                }
            }
            if (page.moreDown()) {
                cm.pageDown(null, page, null);
            } else {
                page = null;
            }
        }
    }

    /**
     * Fires OnContentUpdateEvent with the new content when its data differs from the stored
     * version; does nothing when storedContent is null. For a final update over a stored final,
     * the two are compared. For a final update over a stored draft, the draft's
     * content-data-changed flag decides. A draft update compares and, on a change, sets that flag
     * on the new draft, so a later final update whose stored version is this draft reads it back.
     */
    public static void fireOnContentUpdateEvent(IoletSession session,
            StandardContent storedContent, StandardContent updateContent, boolean isFinal) {

        if (storedContent != null) {
            boolean isContentDataChanged = false;

            if (isFinal) {
                if (BAO.StandardContent().isFinal(storedContent)) {
                isContentDataChanged = EventDeclarationHelper.isContentDataUpdated(storedContent, updateContent);
                } else {
                    isContentDataChanged = BAO.StandardContent().isContentDataChanged(storedContent);
                }
            } else {
                isContentDataChanged = EventDeclarationHelper.isContentDataUpdated(storedContent, updateContent);

                if (isContentDataChanged) {
                    BAO.StandardContent().setContentDataChanged(updateContent, true);
                }
            }

            if (isContentDataChanged) {
                Event.fireEvent(session,
                        "de.elvotec.idea.bb.event.OnContentUpdateEvent", updateContent);
            }
        }
    }
}
