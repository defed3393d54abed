/*
 * Holds shared keys and enums for user updates: a session key for the return URL, a configuration
 * key for ignored roles, and enums naming value and role/group/attribute change kinds.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo( revision = "$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $" )
public class UsersUpdateConstants {
    
    public static final String SESSION_RETURN_URL = "users.return.url";
    public static final String CONFIG_IMEX_IGNORED_ROLES = "reddot.imex.ignoredroles";

    public static enum ValueType {
    	UNSPEZIFIED,
    	SET,
    	ADD,
    	APPEND
    }
    
    public static enum RGAType {
		DELETE_GROUP,
		ADD_GROUP,
		DELETE_ROLE,
		ADD_ROLE,
		DELETE_ATTRIBUTE,
		ADD_ATTRIBUTE
    }
}
