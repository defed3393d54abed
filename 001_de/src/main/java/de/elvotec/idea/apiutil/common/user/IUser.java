package de.elvotec.idea.apiutil.common.user;

import de.elvotec.api.common.user.CoaUser;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Platform interface for users, extending the CoaUser.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface IUser extends CoaUser {

}
