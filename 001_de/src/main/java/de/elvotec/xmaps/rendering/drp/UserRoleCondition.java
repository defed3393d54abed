/*
 * Tests a user against a list of role names: checkUser asks User.hasRole for each name and stops
 * at the first one held. It passes when "holds any listed role" equals the expected hasRole flag.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;

import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserRoleCondition {

  private List<String> roles;
  private boolean hasRole;

  public UserRoleCondition(List<String> roles, boolean hasRole) {
    this.roles = roles;
    this.hasRole = hasRole;
  }

  public boolean checkUser(User user) {
    boolean result = false;
    boolean internHasRole = false;
    // With an empty list nothing matches, so the check passes only when hasRole is false.
    for (int i = 0; !internHasRole && i < roles.size(); i++) {
      String role = roles.get(i);
      internHasRole = user.hasRole(role);
    }
    if (internHasRole == this.hasRole) {
      result = true;
    }
    return result;
  }

  public String toString() {
    return "UserRoleCondition(roles=" + roles + ", hasRole=" + hasRole + ")";
  }

}
