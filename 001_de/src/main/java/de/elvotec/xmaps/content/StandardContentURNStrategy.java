/*
 * Converts between StandardContent objects and StandardContentURN identifiers, and looks URNs up
 * in the content database. existsObject and getObject first turn any URN into a
 * StandardContentURN. They then take a session from the IDEA pool, build a requestor from it and
 * query the project's content controller by full path and status. A finally block returns the
 * session to the pool even when the controller throws.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.Requestor;

/**
 * Default implementation of the StandardContent URN strategy.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StandardContentURNStrategy implements URNStrategy {

    
    /**
     * Fetched from the provider once per strategy instance and shared by every lookup.
     */
    private MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);


    /**
     * Accepts only StandardContent. Any other object, including null, raises
     * IllegalArgumentException naming what was received.
     */
    @Override
    public StandardContentURN createURN(final Object o) {
        if (o instanceof StandardContent) {
            return new StandardContentURN((StandardContent) o);
        } else {
            throw new IllegalArgumentException("An object of class " + StandardContent.class.getName()
                    + " is required. Got " + o);
        }
    }

    @Override
    public StandardContentURN createURN(final String id) {
        return new StandardContentURN(id);
    }

    /**
     * The controller is chosen by the URN's project, and both full path and status must match. The
     * same path under a different status can therefore report false.
     */
    @Override
    public boolean existsObject(final URN u) {
        StandardContentURN urn = toStandardContentURN(u);
        final ContentController ctrl = ControllerFactory.getContentController(DBIdent.getProject(urn.getProject()));
        final IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
        try {
            final boolean exists = ctrl.contentExists(getRequestor(session), urn.getFullPath(), getStatus(urn));
            return exists;
        } finally {
            sessionPoolHelper.returnIoletSession(session);
        }
    }

    /**
     * Uses the same session borrowing as existsObject. What comes back when nothing matches is
     * decided by readContent.
     */
    @Override
    public StandardContent getObject(URN u) {
        StandardContentURN urn = toStandardContentURN(u);
        final ContentController ctrl = ControllerFactory.getContentController(DBIdent.getProject(urn.getProject()));
        final IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
        try {
            StandardContent content = ctrl.readContent(getRequestor(session), urn.getFullPath(), getStatus(urn));
            return content;
        } finally {
            sessionPoolHelper.returnIoletSession(session);
        }
    }

    /**
     * Reuses the URN when it is already a StandardContentURN and wraps it otherwise, so callers
     * may pass any URN the wrapper constructor accepts.
     */
    private StandardContentURN toStandardContentURN(URN u) {
        final StandardContentURN result;
        if (u instanceof StandardContentURN) {
            result = (StandardContentURN) u;
        } else {
            result = new StandardContentURN(u);
        }
        return result;
    }

    private Requestor getRequestor(IoletSession session) {
        return sessionPoolHelper.getRequestor(session);
    }

    private ContentStatus getStatus(final StandardContentURN urn) {
        return urn.getStatus();
    }
}
