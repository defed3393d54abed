/*
 * Holds the request parameter name for the group checkbox and the session key under which a user
 * query is stored.
 */
package de.elvotec.idea.bb.user.usergroups;

import de.elvotec.common.revision.RevisionInfo;

/**
 * @.category Request Constants
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AdministratorUserGroupConstants {

    public final static String PARAM_CHECKBOX = "admin.group.box";
    public final static String SESSION_QUERY = "session.admin.user.query";
}
