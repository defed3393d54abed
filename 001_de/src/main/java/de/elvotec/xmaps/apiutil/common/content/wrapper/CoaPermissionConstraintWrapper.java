/*
 * Forwards user group reads and writes to the wrapped CoaPermissionConstraint and leaves the
 * common constraint calls to the parent wrapper.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaPermissionConstraint;
import de.elvotec.common.revision.RevisionInfo;

/**
 * CoaContentWrapper for CoaPermissionConstraint
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaPermissionConstraintWrapper extends CoaContentConstraintWrapper implements CoaPermissionConstraint {

    /**
     * Same object as the one handed to super, kept with its specific type so the user group
     * methods need no cast.
     */
    private final CoaPermissionConstraint wrapped;

    public CoaPermissionConstraintWrapper(CoaPermissionConstraint wrapped) {
        super(wrapped);
        this.wrapped = wrapped;
    }

    public String[] getUserGroups() {
        return wrapped.getUserGroups();
    }

    public void setUserGroups(String[] userGroups) throws IllegalArgumentException {
        wrapped.setUserGroups(userGroups);
    }
}
