/*
 * Converts between user groups and their URNs, and resolves a URN back to a user group from the
 * database. A group is selected by path, taken from the URN's id, inside a transaction on the user
 * database. The existence check reuses that lookup without replication, while getObject(URN) also
 * replicates the group it finds. Database failures are logged as warnings and end in a null result
 * rather than an exception.
 */
package de.elvotec.idea.bb.user.usergroups;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 66723 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupURNStrategy implements URNStrategy {

  /**
   * Shared by all instances; used only for warnings about failed lookups.
   */
  private static Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

  @Override
  public UserGroupURN createURN(Object o) {
    // Only UserGroup instances are accepted; any other object, including null, raises
    // IllegalArgumentException.
    if (o instanceof UserGroup) {
      return new UserGroupURN((UserGroup) o);
    } else {
      throw new IllegalArgumentException("An object of class " + UserGroup.class.getName() + " is required. Got " + o);
    }
  }

  @Override
  public UserGroupURN createURN(String id) {
    return new UserGroupURN(id);
  }

  @Override
  public boolean existsObject(URN urn) {
    return getObject(urn, false) != null;
  }

  /**
   * Returns null both when no group matches the path and when the database call fails, so callers
   * cannot tell these two cases apart.
   */
  private UserGroup getObject(URN urn, boolean replicate ) {
    UserGroupURN userGroupUrn = new UserGroupURN(urn);
    UserGroupManager manager = ManagerService.getUserGroupManager();
    UserGroup userGroup = null;
    try {
      // Try-with-resources closes the handler whether the select returns or throws.
      try (TransactionHandler transactionHandler = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
        transactionHandler.beginIfFirst();
        userGroup = manager.selectUserGroupByPath(DBIdent.RDEUSER, transactionHandler,
                userGroupUrn.getId());
        // Replication is skipped for a missing group and for existence checks, which only compare
        // the result with null.
        if (replicate && userGroup != null) {
          userGroup = DBReplicationVisitor.defaultReplicate(userGroup);
        }
      }
    } catch (DatabaseException dbe) {
      userLogger.warn("Thrown trying to select user group={}", dbe, new Object[]{userGroupUrn.getId()});
    }
    return userGroup;
  }

  @Override
  public UserGroup getObject(URN urn) {
    return getObject(urn, true);
  }
}
