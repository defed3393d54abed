/*
 * Storage helpers for a project's security tree. getBindname yields the storage key shared with
 * DynamentSecurityHandler's read, and writeAttributeTree replaces the stored tree. A write takes a
 * WRITE lock on the project's DynamentSecurityURN, deletes the old tree and writes a replicated
 * copy. It then releases the lock and, on success, sends the DYNAMENTS_SECURITY cluster
 * notification so that DynamentSecurityStoreEntry caches are dropped.
 */
package de.elvotec.xmaps.dynament.security;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentSecurityUtils
{

  private static final Logger dynament_processingLogger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);
  /**
   * Resolved once when the class loads and shared by all writes.
   */
  private static final LockService lockService = Startup.getDiscoverSingleton().get(DSLockService.class);

  private DynamentSecurityUtils()
  {

  }

  public static String getBindname(String prjID)
  {
    // For example, project "P1" maps to "dynament_security-P1".
    return "dynament_security-" + prjID;
  }

  /**
   * Replaces the stored security attribute tree of the project while holding a write lock and notifies the cluster
   * on success.
   */
  public static boolean writeAttributeTree(final DBIdent dbIdent, final TransactionHandler parentHandler,
      Attribute attr, String prjID)
  {
    boolean result = true;
    UserManager userManager = ManagerService.getUserManager();

    DynamentSecurityURN dynamentSecurityURN = new DynamentSecurityURN(prjID);
    try
    {
      lockService.lock(dynamentSecurityURN, LockType.WRITE);
    }
    catch (LockNotGrantedException ex)
    {
      dynament_processingLogger.error("doSaveDynamentSecurityAttribute, lock failed, project={}", ex, prjID);
      result = false;
      // Nothing has been touched yet and no lock is held, so returning directly needs no unlock.
      return result;
    }

    try
    {
      userManager.deleteAttributeTree(dbIdent, parentHandler, getBindname(prjID));
    }
    catch (DatabaseException e)
    {
      // A delete failure is logged at trace level only, and the write below still runs.
      dynament_processingLogger.trace("", e);
    }

    try
    {
      userManager.writeAttributeTree(dbIdent, parentHandler, getBindname(prjID),
          DBReplicationVisitor.defaultReplicate(attr));
    }
    catch (DatabaseException ex)
    {
      result = false;
      dynament_processingLogger.error("failed: insert DynamentSecurityAttribute, project={}", ex, prjID);
      return result;
    }
    finally
    {
      lockService.unlock(dynamentSecurityURN);
      if (result)
      {
        ClusterCommunicationUtils.sendStandardNotification(DynamentSecurityConstants.DYNAMENTS_SECURITY);
      }
    }
    
    return result;
  }

}
