package com.weldero.deliveryserver.permissiongroup.api;

import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * Permission groups (PERMISSIONGROUPSERVICE): user groups that a user belongs to while their
 * constraints grant it.
 */
public interface PermissionGroupService {

    /**
     * Adds the names of the permission groups whose constraints grant the context to the values.
     *
     * @param context the constraints evaluation context of the user
     * @param values the group names so far, may be null
     * @return the group names with the permission groups
     */
    String[] addPermissionGroups(ConstraintsEvaluationContext context, String[] values);

    /**
     * Wraps the user parameter handler so that its group values include the permission groups.
     *
     * @param context the constraints evaluation context of the user
     * @param userParameterHandler the user parameter handler
     * @return the wrapping parameter handler
     */
    ParameterHandler wrap(ConstraintsEvaluationContext context, ParameterHandler userParameterHandler);
}
