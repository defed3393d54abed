package de.elvotec.webservice;

import com.weldero.deliveryserver.roles.RolesConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;

import java.util.Collection;

@RevisionInfo(revision = "$Revision: 68948 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WSUtils {

    private WSUtils() {
        // no objects of this class, only static functions
    }

    /**
     * @param normalizedPathInfo with wildcards resolved; relative to context; always starting with a '/'; NULL in case of an iolet call.
     */
    public static boolean checkUserAccessRights(User user, String normalizedPathInfo, Collection<String> additionalEnabledUserRoleNames) {
        // Access rights: 
        // - valid user  
        // - role visitor, administrator, project administrator or developer, or editor for content import

        boolean isValid = ((user != null) && !BAO.User().isAnonymous(user)
                && (BAO.User().hasRole(user, RolesConstants.KnownRole.ADMINISTRATOR)
                || BAO.User().hasRole(user, RolesConstants.KnownRole.PROJECT_ADMINISTRATOR)
                || BAO.User().hasRole(user, RolesConstants.KnownRole.VISITOR)
                || BAO.User().hasRole(user, RolesConstants.KnownRole.DEVELOPER)
                || (BAO.User().hasRole(user, RolesConstants.KnownRole.EDITOR) && (normalizedPathInfo != null) && normalizedPathInfo.startsWith("/ContentImport"))));
        if (!isValid) {
            // check whether the given user has one of the additional roles
            for (String roleName : additionalEnabledUserRoleNames) {
                if (BAO.User().hasRole(user, roleName)) {
                    isValid = true;
                    break;
                }
            }
        }
        
        if (isValid) {
            // Visitors without an admin role get a read-only flag on the current thread, which the
            // rest of the request on this thread can see.
            if (BAO.User().hasRole(user, RolesConstants.KnownRole.VISITOR) && !BAO.User().hasRole(user, RolesConstants.KnownRole.ADMINISTRATOR) && !BAO.User().hasRole(user, RolesConstants.KnownRole.PROJECT_ADMINISTRATOR)) {
                // For Visitor users, directly set thread settings read only
                ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
                threadInfo.setParameter(ThreadInfo.ParameterType.READONLY, Boolean.TRUE.toString());
            }
        }
            
        return isValid;

    }

    /**
     * Deletes the files in which Axis keeps the attachments of the current request message.
     */
    public static void deleteTemporaryAttachmentFiles() {
        org.apache.axis.MessageContext messageContext = org.apache.axis.MessageContext.getCurrentContext();
        if (messageContext == null || messageContext.getRequestMessage() == null) {
            return;
        }
        java.util.Iterator<?> parts = messageContext.getRequestMessage().getAttachments();
        while (parts.hasNext()) {
            Object part = parts.next();
            if (part instanceof org.apache.axis.attachments.AttachmentPart) {
                ((org.apache.axis.attachments.AttachmentPart) part).dispose();
            }
        }
    }
}
