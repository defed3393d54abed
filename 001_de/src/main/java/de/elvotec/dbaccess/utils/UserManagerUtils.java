/*
 * Helpers for user-to-group membership and user attributes that all take a database identity and a
 * parent transaction handler. A user group's members are found by querying relation records
 * filtered on the group's path and taking each record's child user. removeUsersFromGroup and
 * selectUsersInGroup both walk these relations; updateAttributes looks a stored user up by login
 * and merges attributes into it. Each write to a user happens between a TransactionHandlerUtils
 * lock and unlock of that user on the handler in use.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.pam.PamRelation;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RevisionInfo(revision = "$Revision: 67857 $", name = "")
public class UserManagerUtils {

    private static Logger logLogger = LoggerFactory.getLogger(new LoggerId("LOG"));
    private static Logger userLogger = LoggerFactory.getLogger(new LoggerId("USER"));

    /**
     * Removes every user found through the group's relations from the group, one at a time,
     * reporting progress as a running count. If a user cannot be locked, the method returns the
     * lock message for that user at once, and users handled earlier in the loop have already been
     * removed. A null return means all users were processed.
     */
    public static Message removeUsersFromGroup(final DBIdent dbIdent, final TransactionHandler parentHandler, final UserGroup userGroup, final IoletSession session, final ProcessInfo processInfo)
            throws DatabaseException {
        final CisResourceBundle rsrc = session.getResourceBundle();

        final Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);
        final Query pamRelationQuery = database.newDaoQuery(1);
        // The filter pairs a fixed value on field 0 with the group path on field 1;
        // selectUsersInGroup uses the same filter, so both see the same membership.
        pamRelationQuery.setFilter(FilterImpl.and(FilterImpl.eq(0, Long.valueOf(1L)), FilterImpl.eq(1, userGroup.getPath())));
        QueryResult queryResult = null;
        try {
            queryResult = database.executeQuery(parentHandler, pamRelationQuery, null, 0);
            int count = 0;
            while (queryResult.hasNext()) {
                final PamRelation relation = (PamRelation) queryResult.next();
                final User user = relation.getChild();
                // A relation without a child user is skipped and does not count towards the
                // progress number.
                if (user == null) {
                    continue;
                }
                try {
                    TransactionHandlerUtils.lock(parentHandler, user);
                } catch (final Exception noLock) {
                    logLogger.info("", noLock);
                    return TransactionHandlerUtils.getLockedMessage(user, "", session);
                }
                try {
                    ManagerService.getUserManager().removeUserGroupRelation(dbIdent, parentHandler, user, userGroup);
                } finally {
                    TransactionHandlerUtils.unlock(parentHandler, user);
                }
                ++count;
                if (processInfo != null) {
                    // The count is appended to the localized text, so after three users the detail
                    // is that text followed by 3.
                    processInfo.setProgressDetail(rsrc.get("pmtUsersRemovedFromGroup") + count);
                }
            }
        } finally {
            // The result stays null if executeQuery threw, so it is only closed when it was
            // opened.
            if (queryResult != null) {
                queryResult.close();
            }
        }
        return null;
    }

    /**
     * Copies the attributes of aChangedUser onto the stored user with the same login.
     *
     * @return true if a stored user was found and updated.
     */
    public static boolean updateAttributes(final DBIdent dbIdent, final TransactionHandler parentHandler, final IoletSession aSession, final User aChangedUser) {
        final Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);
        boolean updated = false;
        // The nested handler is closed by try-with-resources; beginIfFirst starts a transaction
        // only if none is running, and commitOnCleanup makes the close commit.
        try (TransactionHandler tha = database.newTransactionHandler(parentHandler)) {
            tha.beginIfFirst();
            tha.commitOnCleanup();
            final User storedUser = ManagerService.getUserManager().selectUserByLogin(dbIdent, parentHandler, aChangedUser.getLogin());
            // With no stored user for the login, nothing is changed and false is returned.
            if (storedUser != null) {
                TransactionHandlerUtils.lock(tha, storedUser);
                Attributes newAttributes = BAO.User().getAttributes(aChangedUser);
                Attribute reservedAttr = null;
                // The "rde-objectfields" attribute is taken out of the incoming attributes before
                // the merge, so that neither the replication nor the synchronization below sees
                // it.
                if (newAttributes != null) {
                    reservedAttr = BAO.Attributes().getNamedAttribute(newAttributes, "rde-objectfields");
                    if (reservedAttr != null) {
                        BAO.Attributes().removeProfile(newAttributes, "rde-objectfields");
                    }
                }

                final Attributes oldAttributes = BAO.User().getAttributes(storedUser);
                // A stored user without attributes receives a replicated copy of the incoming
                // attributes with automatic reserved entries removed; otherwise the stored
                // attributes are synchronized against the incoming ones.
                if (oldAttributes == null) {
                    BAO.Attributes().removeAllAutomaticReserved(newAttributes);
                    newAttributes = DBReplicationVisitor.defaultReplicate(newAttributes);
                    BAO.User().setAttributes(storedUser, newAttributes);
                } else {
                    BAO.Attributes().synchronize(oldAttributes, newAttributes, dbIdent, tha, true);
                }
                // newAttributes is the replicated copy in the first branch and the changed user's
                // own attributes in the second, so the set-aside attribute is put back on
                // whichever object that variable holds.
                if (reservedAttr != null) {
                    BAO.Attributes().setProfile(newAttributes, reservedAttr);
                }
                TransactionHandlerUtils.unlock(tha, storedUser);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * This method traverses all Users currently in the Group.
     *
     * @param userGroup
     *            the UserGroup to select the Users in
     * @return the users in the group.
     */
    public static Collection<User> selectUsersInGroup(final DBIdent dbIdent, final TransactionHandler parentHandler, final UserGroup userGroup)
            throws DatabaseException {
        final List<User> users = new ArrayList<>();
        // A null group falls back to the path "no.group.relation", so the query runs and returns
        // whatever relations carry that path instead of failing.
        final String path = userGroup != null ? userGroup.getPath() : "no.group.relation";
        final Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);

        try (TransactionHandler tha = database.newTransactionHandler(parentHandler)) {

            // The response timer measures the whole query and resolution loop under the name
            // "UserManager.selectUsersInGroup".
            try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("UserManager.selectUsersInGroup")) {
                tha.beginIfFirst();

                tha.isCommitComplete();
                final Query pamRelationQuery = database.newDaoQuery(1);
                pamRelationQuery.setFilter(FilterImpl.and(FilterImpl.eq(0, Long.valueOf(1L)), FilterImpl.eq(1, path)));
                // Relations are sorted ascending on field 2, and the returned list keeps that
                // order.
                pamRelationQuery.getOrdering().ascending(2);
                try (QueryResult<PamRelation> result = database.executeQuery(tha, pamRelationQuery, null, 0)) {
                    while (result.hasNext()) {
                        final PamRelation relation = result.next();
                        final User user = relation.getChild();
                        if (user == null) {
                            continue;
                        }
                        // Group membership of each user is resolved before it is added to the
                        // result.
                        ManagerService.getUserManager().resolveUserGroupsOnRead(dbIdent, parentHandler, user);
                        users.add(user);
                    }
                }
            }

        }
        return users;
    }

}
