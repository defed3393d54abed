/*
 * Deletes the attributes of a user group by handing the work to the shared base manager inside the
 * caller's transaction handler. The rest of the attribute handling is inherited from
 * CoaAttributeExtensionImpl.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroupExtension;
import de.elvotec.dbaccess.manager.BaseManager;
import de.elvotec.dbaccess.manager.ManagerService;

/**
 * @version $Revision: 61735 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupExtensionImpl extends CoaAttributeExtensionImpl implements UserGroupExtension {
  public void delete(DBIdent dbIdent, TransactionHandler parentHandler, Attributes attributes, int mode) {
    BaseManager manager = ManagerService.getBaseManager();
    // The manager always receives mode 0, whatever mode is passed in.
    manager.delete(dbIdent, parentHandler, attributes, 0 );
  }
}
