/*
 * Decides whether a user-permission constraint allows reading content, based on the groups the
 * current request belongs to. The permission list comes from the constraint and the groups come
 * from the "rde-groups" parameter of the context's parameter handler, wrapped by a
 * PermissionGroupService looked up at call time. Each evaluation records its outcome as a
 * dependency in the document request protocol and sets a status code and message on the context.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.permissiongroup.api.PermissionGroupService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraintExtension;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.rendering.drp.UserPermissionDependency;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

@RevisionInfo(revision = "$Revision: 68275 $", name = "")
public class UserPermissionConstraintExtensionImpl implements UserPermissionConstraintExtension {

    private static Logger contentLogger = LoggerFactory.getLogger(new LoggerId("content"));

    /**
     * Casts both arguments to their concrete types, so a different constraint or context
     * implementation fails with a ClassCastException.
     */
    @Override
    public boolean grantsRead(final Constraint superDao, final ConstraintsEvaluationContext icontext) {
        // An empty permission list grants read; a non-empty one denies unless a group matches.
        boolean result = true;
        final ConstraintsEvaluationContextImpl context = (ConstraintsEvaluationContextImpl) icontext;
        context.noteConstraintExistence();
        final UserPermissionConstraint constraint = (UserPermissionConstraint) superDao;
        contentLogger.trace("UserPermissionConstraint grantsRead? {}", BAO.UserPermissionConstraint().reportToString(superDao));
        
        final String[] permission = constraint.getPermission();
        if (StringUtils.isStringArrayEmpty(permission) == false) {
            result = false;
            final PermissionGroupService permissionGroupService = Startup.getDiscoverSingleton().get(PermissionGroupService.class);
            // Groups are read through the service's wrapper rather than directly from the
            // context's handler.
            final ParameterHandler permissionParameterHandler = permissionGroupService.wrap(context, context.getParameterHandler());
            final String[] groups = permissionParameterHandler.getParameterValues("rde-groups");
            if (StringUtils.isStringArrayEmpty(groups) == false) {
                final Collection<String> permissionSet = new HashSet<>(Arrays.asList(permission));
                // The loop stops at the first group found in the permission set. For permissions
                // {a, b} and groups {c, b}, c gives false, b gives true and the loop ends, so the
                // result is true. A missing or empty group list leaves the result false.
                for (String group : groups) {
                    result = permissionSet.contains(group);
                    if (result) {
                        break;
                    }
                }
            }
        }
        contentLogger.trace("UserPermissionConstraint grantsRead={}{}", result, BAO.ExpressionConstraint().reportToString(constraint));

        // The dependency keeps the permission and the result it produced.
        final UserPermissionDependency dependency = new UserPermissionDependency();
        dependency.setPermission(permission);
        dependency.setExpectedResult(result);

        final StandardContent oc = context.getContent();
        // The content identity is turned into a string; without content the key becomes the text
        // "null".
        context.forceDocumentRequestProtocol().addAttributeDependency(dependency, "" + (oc == null ? null : BAO.StandardContent().getIdentity(oc)));

        // Status 0 marks a granted permission and 1 a denied one, each with a message built from
        // the constraint's string form.
        if (result == true) {
            context.setResult(0, "permission:'" + constraint.toString() + "' is valid");
        } else {
            context.setResult(1, "permission:'" + constraint.toString() + "' is invalid");
        }
        return result;
    }

}
