package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.weblet.AttributeEditorUtils;
import de.elvotec.idea.bb.weblet.SessionData;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.gui.TransportPackageWebletConstants;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.io.Serializable;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectProjectPropertyPrepareAction extends AbstractDialogHelperAction {

    /**
     * @param session the weblet session
     * @param projectId the project id, may be <code>null</code>.
     * @param requestParams the request parameters receiving the project id
     * @param requestParamsOfReturnUrl the parameters of the return url
     * @param property the property to edit, may be <code>null</code>
     * @return redirection statement
     */
    public WebletCallData execute(WebletSession session, String projectId, Map requestParams, Map requestParamsOfReturnUrl, Attribute property) {
        // back up the current session data and remove it from the session
        clearSession(session);
        
        // A null project id is still stored, which leaves the key present with no value.
        requestParams.put("txProjectID", projectId);
        if (property != null) {
            session.putValue("xprjproptrans.property", property);
        }
        
        // The URL pushed here is where the editor returns afterwards, so it must be pushed before
        // control is handed over.
        session.getIdeaSessionData().pushUrl(WebletSessionUtils.buildUrl(session, "xtrpackage", "return from generic dialog", requestParamsOfReturnUrl));
        return (WebletCallData) execute();
    }

    /**
     * Backs up the session data and removes it from the session.
     * @param session the weblet session
     */
    private void clearSession(WebletSession session) {
        // The session data is read before it is removed; reversing the order would lose it and
        // nothing would be backed up.
        SessionData sessionParam = AttributeEditorUtils.getSessionData(session);
        session.removeValue("de.elvotec.idea.bb.weblet.WebletSessionData");
        // Without existing session data nothing is backed up, and any earlier backup under that
        // key stays as it was.
        if (sessionParam != null) {
            session.putValue(TransportPackageWebletConstants.SESSION_PARAM_BACKUP, (Serializable) sessionParam);
        }
    }

    @Override
    public Object execute() {
        WebletCallData result = new WebletCallData("xprjproptrans", "edit project", false);
        return result;
    }

}
