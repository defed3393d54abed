/*
 * Declares content operations on the helper interface: selecting a content item by id in several
 * status variants, inserting content or drafts, updating, deleting, checking binder status, firing
 * update events and trigger hooks, and rebuilding or reindexing in bulk. Most methods take a
 * DBIdent and a TransactionHandler, so callers supply both the target database and the transaction
 * scope. Because the interface extends DSHelper, implementations are obtained the way other
 * DSHelper types are.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentManagerHelper extends DSHelper {
    /**
     * These four select methods differ only in which status variant of the content item they
     * return for the same id.
     */
    StandardContent selectContentByID(DBIdent dbIdent, TransactionHandler tha, String contentId);

    StandardContent selectFinalContentByID(DBIdent dbIdent, TransactionHandler tha, String contentId);

    StandardContent selectDraftContentByID(DBIdent dbIdent, TransactionHandler tha, String contentId);

    StandardContent selectDraftByID(DBIdent dbIdent, TransactionHandler tha, String contentId);

    /**
     * insertContent has three overloads. They differ in whether a third boolean and an id-mapping
     * map are passed.
     */
    void insertContent(DBIdent dbIdent, TransactionHandler tha, IoletSession session, StandardContent content, boolean flag1, boolean flag2, boolean flag3, Map<Integer, Integer> idMapping);

    void insertDraft(DBIdent dbIdent, TransactionHandler tha, IoletSession session, StandardContent content, boolean flag1, boolean flag2,
                     Map<Integer, Integer> idMapping);

    void insertDraft(DBIdent dbIdent, TransactionHandler tha, IoletSession session, StandardContent content, boolean flag1, boolean flag2);

    /**
     * This is the only update method in the interface. It reads its input from an IoletRequest,
     * returns a Message and may throw a checked Exception.
     */
    Message updateContent(DBIdent dbIdent, TransactionHandler tha, IoletSession session, IoletRequest request, boolean flag1, boolean flag2) throws Exception;

    void fireOnContentUpdateEvent(IoletSession session, StandardContent oldContent, StandardContent newContent, boolean isFinal);

    void checkContentBinderStatus(DBIdent dbIdent, TransactionHandler tha, IoletSession session, StandardContent content, boolean flag1, boolean flag2, boolean flag3);

    boolean contentChangeTrigger(IoletSession session, DBIdent dbIdent, TransactionHandler tha, StandardContent content, int changeType, boolean flag1, boolean flag2);

    void insertContent(DBIdent dbIdent, TransactionHandler tha, IoletSession session, StandardContent content, boolean flag1, boolean flag2);

    void insertContent(DBIdent dbIdent, TransactionHandler tha, IoletSession session, StandardContent content, boolean flag1, boolean flag2, Map<Integer, Integer> idMapping);

    void deleteContent(DBIdent dbIdent, TransactionHandler tha, IoletSession session, StandardContent content, boolean flag1, boolean flag2);

    /**
     * The bulk operations report progress through the ProcessInfo object passed in.
     */
    void rebuildContentFlatAttributes(DBIdent dbIdent, TransactionHandler tha, ProcessInfo processInfo);

    /**
     * The method returns an int count. The two boolean flags come first here, unlike the other
     * methods.
     */
    int reindexSearchengine(boolean flag1, boolean flag2, DBIdent dbIdent, TransactionHandler tha, IoletSession session, String value, ProcessInfo processInfo);
}
