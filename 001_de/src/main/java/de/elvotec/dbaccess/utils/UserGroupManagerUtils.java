/*
 * Finds the user groups usable for permissions whose path, name and description match glob
 * patterns. Every group is read from the database. A group is dropped when it or any ancestor is
 * excluded from permissions. The remaining groups are tested against each given pattern, and the
 * hits are collected in a set sorted with the session locale. The query result is closed even when
 * reading fails.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.user.usergroups.UserGroupComparator;
import de.elvotec.idea.util.RegExHelper;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * @version $Revision: 61735 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupManagerUtils {

  /**
   * resolves the corresponding usergroups by a 'like' comparision.
   * all user groups usable for permissions and matching all of the given name/path/description are delivered
   *
   * names may contain wildcards like '*', '?'
   *
   * @return Iterator&lt;UserGroup&gt;
   */
  public static Iterator<UserGroup> getMatchingUserGroupsBy(DBIdent dbIdent, TransactionHandler th, Session session, String path, String name, String description) throws DatabaseException {
    final RegExHelper matcher = new RegExHelper(RegExHelper.Type.GLOB, false);

    // A criterion that is null, empty or only whitespace is left out; if all three are left out,
    // matches stays false and the result is empty.
    final boolean matchOnPath = path != null && path.trim().length() > 0;
    final boolean matchOnName = name != null && name.trim().length() > 0;
    final boolean matchOnDescription = description != null && description.trim().length() > 0;

    boolean matches = false;

    final Database database = ManagerHelper.getDatabase(dbIdent, th);
    // The TreeSet keeps only one of any groups the comparator treats as equal.
    final Set<UserGroup> groups = new TreeSet<UserGroup>(new UserGroupComparator(2, false, session.getLocale()));

    QueryResult<UserGroup> it = null;
    try {
      it = database.getAll(th, 32, 0);
      while (it.hasNext()) {
        UserGroup group = it.next();
        boolean useForPermission = true;
        // Walks up the parent chain, so a group is skipped when its own notUseForPermissions flag
        // or any ancestor's flag is set.
        for (UserGroup tmpGroup = group; tmpGroup != null; tmpGroup = tmpGroup.getParent()) {
          if (tmpGroup.getNotUseForPermissions()) {
            useForPermission = false;
            break;
          }
        }

        if (useForPermission) {
          // The first active criterion assigns matches outright and later ones combine with it, so
          // no value carries over from the previous group. For example, with only a name and a
          // description given, the name check sets matches and the description check then requires
          // both.
          if (matchOnPath) {
            matches = matcher.match(path, group.getPath(), false);
          }

          if (matchOnName) {
            matches = (!matchOnPath || matches) && matcher.match(name, group.getName(), false);
          }

          if (matchOnDescription) {
            matches = ((!matchOnPath && !matchOnName) || matches) && matcher.match(description, group.getDescription(), false);
          }

          if (matches) {
            groups.add(group);
          }
        }
      }
    } finally {
      // it stays null if getAll throws, so it is checked before closing.
      if (it != null) {
        it.close();
      }
    }
    return groups.iterator();
  }
}
