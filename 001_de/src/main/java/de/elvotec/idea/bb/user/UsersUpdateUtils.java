/*
 * Static helpers for user updates. config or reconfig stores the ignored-roles setting in one
 * shared static field, and removeIgnoredRoles reads it, so it needs one of them to have run first.
 * userRoleMapping swaps a user's roles by a map while keeping each role's additional parameter.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.rights.roles.Role;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.Map;
import java.util.StringTokenizer;

@RevisionInfo( revision = "$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $" )
public class UsersUpdateUtils {
	
    /**
     * Comma-separated role names, read with an empty default and shared by all callers.
     */
    private static String ignoredRolesList;

    /**
     * Constructor may not used. Class has only static methods
     */
    private UsersUpdateUtils() {
    }

    public static void config(ServiceConfigContext context) {
    	ignoredRolesList = context.getProperty(UsersUpdateConstants.CONFIG_IMEX_IGNORED_ROLES, "");
    }

    public static void reconfig(ServiceConfiguration context) {
    	ignoredRolesList = context.getProperty(UsersUpdateConstants.CONFIG_IMEX_IGNORED_ROLES, "");
    }

    public static void setReturnUrl(WebletSession session, String returnURL) {
       session.putValue(UsersUpdateConstants.SESSION_RETURN_URL, returnURL);
    }

	/**
	 * method to map the roles from column role to current existing roles
	 */
    public static void userRoleMapping(final User user, Map<String, String> map) {

    	if (!map.isEmpty()) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String obsoleteRole = entry.getKey();
				// Each key is an obsolete role name and its value the replacement; e.g.
				// {"editor"->"author"} on a user holding editor with parameter X removes editor
				// and adds author with X.
				if (BAO.User().hasRole(user, obsoleteRole)) {
					Role role = BAO.User().getRole(user, obsoleteRole);
					String additionalParameter = role.getAdditionalParameter();

					BAO.User().removeRole(user, obsoleteRole);
					// If the user already holds the replacement, only the old role is removed and
					// its parameter is not copied.
					if (!BAO.User().hasRole(user, entry.getValue())) {
						role = BAO.User().addRole(user, entry.getValue());
						if(additionalParameter!=null && role!=null) {
							role.setAdditionalParameter(additionalParameter);
						}
					}
				}
			}
    	}
	}

    /**
     * Method to remove the ignored roles from a given user.
     * @param user The user for which the ignored roles must be removed.
     */
    public static void removeIgnoredRoles(User user) {
        StringTokenizer tokenizer = new StringTokenizer(ignoredRolesList,",");
        while (tokenizer.hasMoreTokens()) {
            // Tokens are trimmed, so "a, b" yields roles a and b; an empty list removes nothing.
            String ignoredRole = tokenizer.nextToken().trim();
            if (BAO.User().hasRole(user, ignoredRole)) {
                BAO.User().removeRole(user,ignoredRole);
            }
        }
    }
}
