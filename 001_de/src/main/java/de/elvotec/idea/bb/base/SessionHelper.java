/*
 * Declares session lookups for the delivery server helper framework. These cover the admin and
 * preview weblet sessions of a session, unwrapping a CoaSession to the real or wrapped session,
 * the draft content check and the default xchg URL.
 */
package de.elvotec.idea.bb.base;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface SessionHelper extends DSHelper {

    public WebletSession getAdminSession(Session session);

    public WebletSession getPreviewSession(Session session);

    /**
     * The caller chooses T, so a mismatch only shows up as ClassCastException at the call site.
     */
    public <T extends Session> T getRealSession(CoaSession session);

    public AbstractCoaSession getWrappedSession(CoaSession session);

    public boolean allowDraftContent(Session session);

    public String getDefaultXchgUrl(WebletSession session) throws Exception;

}
