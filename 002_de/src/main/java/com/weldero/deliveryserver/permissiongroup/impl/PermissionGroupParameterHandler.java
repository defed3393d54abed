/*
 * Decorates another ParameterHandler so that reading the "rde-groups" parameter also returns the
 * names of the permission groups that PermissionGroupService grants for the context captured at
 * construction. All other keys pass through unchanged, and the plain and the decrypted accessors
 * apply the same rule.
 */
package com.weldero.deliveryserver.permissiongroup.impl;

import com.weldero.deliveryserver.permissiongroup.api.PermissionGroupService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

@RevisionInfo(revision = "$Revision: 61736 $", name = "")
public class PermissionGroupParameterHandler extends WrappedParameterHandler
{
  private static final long serialVersionUID = 1L;

  /**
   * Both collaborators are transient, so they are not written when the handler is serialized.
   */
  private final transient PermissionGroupService permissionGroupService;

  private final transient ConstraintsEvaluationContext context;

  public PermissionGroupParameterHandler(PermissionGroupService permissionGroupService, ConstraintsEvaluationContext context, ParameterHandler userParameterHandler)
  {
    super(userParameterHandler);
    this.context = context;
    this.permissionGroupService = permissionGroupService;
  }

  @Override
  public String[] getParameterValuesDecrypted(String key)
  {
    // The wrapped value is read first and then handed to the service. If no group is granted, the
    // service returns this array unchanged, which may be null.
    String[] result = super.getParameterValuesDecrypted(key);
    if ("rde-groups".equals(key))
    {
      result = permissionGroupService.addPermissionGroups(context, result);
    }
    return result;
  }

  @Override
  public String[] getParameterValues(String key)
  {
    String[] result = super.getParameterValues(key);
    if ("rde-groups".equals(key))
    {
      result = permissionGroupService.addPermissionGroups(context, result);
    }
    return result;
  }

}
