/*
 * Manager callback that, when the user query has a projection field, switches the query to the DAO
 * class of the target index and projects onto that field. Otherwise the query is left as it is.
 * opId and params are not consulted.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerCallbackAdapter;
import de.elvotec.dbaccess.helper.Query;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserDmModeReportRedundantStructureCallback extends ManagerCallbackAdapter {

    private UserQuery userQuery;

    public UserDmModeReportRedundantStructureCallback(UserQuery userQuery) {
        this.userQuery = userQuery;
    }

    public void updateQuery(Query query, int opId, Object... params) {
        // restrict the query to the projection field of the target index
        if (userQuery.getProjectionFieldRef() != null) {
            query.setDAOClassId(userQuery.getTargetIndex().getTargetDaoClassId());
            query.setProjection(userQuery.getProjectionFieldRef(), true);
        }
    }
}
