/*
 * Finds or creates content groups through the content directory controller and wraps the outcome
 * in an iolet response. forceContentGroup first reads the group for the path, and only if none
 * exists does it force one into being, copy the parent's properties onto it and set its leasing
 * time. That leasing time comes either from the explicit defImpLeasing value or from
 * setCachingTime, which prefers the parent's value and then a project default read from the
 * registry. If a lock can't be had, getMessage builds a localized message, and the response
 * carries that message instead of the group.
 */
package de.elvotec.xmaps.content.group;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.gui.controller.ControllerFactory;
import de.elvotec.gui.controller.project.content.ContentDirectoryController;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Wrapper for methods related to ContentGroup-operations via an iolet connection
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentGroupIoletUtils {

    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

    /**
     * Retrieves a contentGroup for the given path and locks it aggressively
     * 
     * @param prjID
     * @param path
     * @param defImpLeasing
     * @param session
     * @return
     * @throws NumberFormatException
     */
    public static IoletResponseImpl forceContentGroup(String prjID, String path, String defImpLeasing, IoletSession session) throws NumberFormatException {
        final ContentDirectoryController contentDirectoryController = ControllerFactory.getContentDirectoryController();
        Message message = null;
        long parentLeasingTime = -1;
        ContentGroup group = null;
        try {
            // A NoSuchObjectException is only logged and leaves group null, which sends control
            // into the creation branch.
            group = contentDirectoryController.getContentGroup(prjID, path);
        } catch (final NoSuchObjectException nsoex) {
            ContentGroupIoletUtils.logLogger.log("", nsoex, new Object[0]);
        }
        // An existing group is returned untouched, with no property or leasing changes.
        if (group == null) {
            try {
                group = contentDirectoryController.forceContentGroup(prjID, path);
                final ContentGroup parent = group.getParent();
                // A new group without a parent keeps whatever properties and leasing time the
                // controller gave it.
                if (parent != null) {
                    parentLeasingTime = parent.getLeasingTime();
                    final ContentGroupPropertiesHelper attr = new ContentGroupPropertiesHelper();
                    attr.initializeFromContentGroup(parent);
                    attr.updateGroupFromContentGroupPropertiesHelper(group, null, null, false, true);
                    // "defaultimportleasing", optional
                    if (defImpLeasing != null) {
                        // Long.parseLong throws NumberFormatException on non-numeric text, which
                        // leaves the method as declared; the number is stored without the minute
                        // conversion that setCachingTime applies.
                        BAO.ContentGroup().setLeasingTime(group, Long.parseLong(defImpLeasing));
                    } else {
                        ContentGroupIoletUtils.setCachingTime(session, group, parentLeasingTime, prjID);
                    }
                }
            } catch (final LockNotGrantedException lngex) {
                ContentGroupIoletUtils.logLogger.log("", lngex, new Object[0]);
                CisResourceBundle rsrc = session.getResourceBundle();
                // Once a message is set it replaces the group in the response, even when the lock
                // failed after the group had been created.
                message = ContentGroupIoletUtils.getMessage(1, "pmtLockedCntGrp", path, rsrc);
            }
        }
        if (message == null) {
            return new IoletResponseImpl(group);
        } else {
            return new IoletResponseImpl(message);
        }
    }

    /**
     * Set the leasing time for the provided contentGroup
     * 
     * @param group
     * @param parentLeasingTime
     * @param prjID
     */
    public static void setCachingTime(IoletSession session, ContentGroup group, long parentLeasingTime, String prjID) {
        // Acts only when the group has no leasing time yet (a negative value), so a value of 0 or
        // more is kept.
        if (group.getLeasingTime() < 0) {
            long leasingTime = -1;
            // A parent value of 0 or more wins over the registry default.
            if (parentLeasingTime > -1) {
                leasingTime = parentLeasingTime;
            } else {
                // For project id "7" the key is "reddot.xmaps.projects.7.default.leasing_time".
                String path = "reddot.xmaps.projects." + prjID + '.' + "default.leasing_time";
                final String projectCachingTime = RegistryUtils.getValue(path);
                if ((projectCachingTime != null) && (projectCachingTime.trim().length() > 0)) {
                    // Text that isn't a number turns into -1 and leaves leasingTime at -1.
                    final int cachingTime = BasicStringTool.toInt(projectCachingTime, -1);
                    if (cachingTime >= 0) {
                        // minutes -> milliSeconds
                        leasingTime = cachingTime * 60L * 1000;
                    }
                }
            }
            // Stores -1 when neither the parent nor the registry gives a usable value.
            BAO.ContentGroup().setLeasingTime(group, leasingTime);
        }
    }

    /**
     * Retrieves an appropriate message for the provided information
     * 
     * @param msgType
     * @param msgCode
     * @param path
     * @param rsrc
     * @return
     */
    public static Message getMessage(final int msgType, final String msgCode, final String path, final CisResourceBundle rsrc) {
        // Fetches the localized text for msgCode and puts the path in place of its {name}
        // placeholder; the message number is always 0.
        final StringTool msgStr = new StringTool(rsrc.get(msgCode));
        msgStr.replace("{name}", path);
        return new Message(msgType, 0, msgCode, msgStr.toString());
    }

}
