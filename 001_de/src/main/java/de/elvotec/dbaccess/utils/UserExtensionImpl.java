/*
 * Supplies helpers for the user business object: password digests built from the password and the
 * login, password-rule checks, group path syntax checks, event contexts, and deletion of roles or
 * attributes through the base manager. The methods share no state. checkPasswordForRules borrows a
 * pooled session and hands it back in every case.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.UserExtension;
import de.elvotec.dbaccess.manager.BaseManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.authentication.PasswordUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.nds.NdsUser;
import de.elvotec.idea.nds.NdsUserImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.util.MaintenanceSessionPoolHelper;

import java.util.regex.Pattern;

@RevisionInfo(revision = "$Revision: 67196 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserExtensionImpl extends CoaAttributeExtensionImpl implements UserExtension {

  public String buidlDigest(String aPassword, User dao) {
    DigestHandler dh = DigestHandler.newInstance();    
    // The user's login is passed to the digest together with the password, using the default
    // algorithm, so dao must not be null.
    String digest = dh.createDigestString(DigestHandler.Algorithm.DEFAULT, aPassword, dao.getLogin());
    return digest;
  }

  public NdsUser newNdsUser(String ldapAlias) {
    return new NdsUserImpl(ldapAlias);
  }
  
  public String getProperty(String name, String defaultVaule) {
    return SysProp.getProperty(name, defaultVaule);
  }


  /**
   * build an event context for the User event
   */
  public EventContext buildEventContext(User dao) {
    EventContext result = EventContextFactory.newInstance();
    // The same user object is stored under both the User key and the EventObj key, so listeners
    // reading either key get it.
    result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.User", dao);
    result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", dao);
    return result;
  }

  public void delete(DBIdent dbIdent, TransactionHandler parentHandler, Roles roles, int mode) { 
    BaseManager manager = ManagerService.getBaseManager();
    // Both delete overloads hand the work to the shared base manager inside the parent transaction
    // handler, passing mode 0 whatever mode was given.
    manager.delete(dbIdent, parentHandler, roles, 0 );
  }

  public void delete(DBIdent dbIdent, TransactionHandler parentHandler, Attributes attributes, int mode) {
    BaseManager manager = ManagerService.getBaseManager();
    manager.delete(dbIdent, parentHandler, attributes, 0 );
  }

  public boolean checkPasswordForRules(String aPassword) {
    boolean result = true;    
    String ruleName = RegistryUtils.getValue("reddot.idea.configuration.user.password_validrules");
    if(!BasicStringTool.isEmptyString(ruleName)){
      // A session from the maintenance pool is borrowed only when a rule name is configured.
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
      IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.XMAPS);
      try {
        String msg = PasswordUtils.checkPasswordForRules(session, ruleName, aPassword);
        // The result is true when the check returned an empty message, and also true when no
        // rule is configured.
        result = BasicStringTool.isEmptyString(msg);
      } finally {
        // Returning the session in finally gives it back to the pool even when the rule check
        // throws.
        sessionPoolHelper.returnIoletSession(session);  
      }
    }
    return result;
  }
  
  /**
   * Matches dot-separated segments, each beginning and ending with a character that is neither a
   * dot nor whitespace, with spaces allowed inside a segment; for example "a.b" and "a b.c" match,
   * while ".a", "a." and "a " do not.
   */
  private static final String REGEX = "(?:[^.\\s]|[^.\\s][^.]*[^.\\s])(.(?:[^.\\s]|[^.\\s][^.]*[^.\\s]))*";

  public boolean isGroupPathValid(String groupPath){
    // Null and empty paths are rejected before the pattern runs, and Pattern.matches requires the
    // whole string to match.
    boolean valid = groupPath != null && groupPath.length() > 0;
    if (valid) {
      valid = Pattern.matches(REGEX, groupPath);
    }
    return valid;
  }
}
