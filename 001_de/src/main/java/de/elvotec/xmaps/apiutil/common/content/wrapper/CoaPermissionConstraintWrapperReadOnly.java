/*
 * Blocks the description and user group setters of a permission constraint wrapper by throwing
 * UnsupportedOperationException, while getUserGroups still returns the wrapped constraint's
 * groups.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaPermissionConstraint;
import de.elvotec.common.revision.RevisionInfo;

/**
 * ReadOnly CoaContentWrapper for CoaPermissionConstraint
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaPermissionConstraintWrapperReadOnly extends CoaPermissionConstraintWrapper {
    private static final String IS_READONLY = "CoaContentConstraint is readonly";

    public CoaPermissionConstraintWrapperReadOnly(CoaPermissionConstraint wrapped) {
        super(wrapped);
    }

    public void setDescription(String description) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    /**
     * The declared IllegalArgumentException never arises here. Each call throws
     * UnsupportedOperationException before anything reaches the wrapped constraint.
     */
    public void setUserGroups(String[] userGroups) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }
}
