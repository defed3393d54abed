/*
 * Write-locks each content passed to it during a content traversal and records the outcome. URNs
 * whose lock was granted go to one list, and all others go to a second list, both in the order the
 * contents are visited. The lock service and the URN service are looked up from the startup
 * discovery singleton on every call. A refused lock is logged at trace level, any other lock
 * failure at info level with the content's full path, and process returns normally in both cases.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
class LockContentsCallback implements ContentTraversalCallback {

    private static final Logger web_componentsLogger = LoggerFactory.getLogger(LoggerConstants.WEB_COMPONENTS);

    /**
     * Both lists are the only state, so one instance collects the results of one traversal.
     */
    private final List<URN> contentNames = new LinkedList<URN>();
    private final List<URN> contentsWithoutLocks = new LinkedList<URN>();

    @Override
    public void process(Session session, StandardContent content, ContentGroup parentGroup) {
        boolean lockSuccessful = false;
        LockService lockService = (LockService) Startup.getDiscoverSingleton().get(DSLockService.class);
        // The URN is created outside the try, so a failure here propagates to the traversal
        // instead of being recorded.
        URN urn = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService().createURN(content);

        try {
            lockService.lock(urn, LockType.WRITE);
            contentNames.add(urn);
            // The flag is set only after the URN is stored, so any failure leaves it false and the
            // URN goes to contentsWithoutLocks.
            lockSuccessful = true;
        } catch (LockNotGrantedException e) {
            web_componentsLogger.trace("LockNotGrantedException content={}", e, new Object[]{urn});
        } catch (Exception e) {
            // The content is checked for null before its full path is read for the log message.
            String contentName = content != null ? BAO.StandardContent().getFullPath(content) : null;
            web_componentsLogger
                    .info("Unexpected exception while locking content '{}'", e, new Object[]{contentName});
        }
        if (!lockSuccessful) {
            contentsWithoutLocks.add(urn);
        }
    }

    /**
     * Returns the live list rather than a copy.
     */
    protected List<URN> getContentNames() {
        return contentNames;
    }

    protected List<URN> getContentsWithoutLocks() {
        return contentsWithoutLocks;
    }
}
