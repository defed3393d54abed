/*
 * Turns the request parameters sent back by the selection dialog into the chosen value. It also
 * clears the session table that the prepare step stored. Session, request and the previous value
 * come from the constructor.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectWebComponentDefProcessResultAction extends AbstractDialogHelperAction {
    private Session session;
    private DSWebletRequest request;
    private String oldAttrValue;

    public SelectWebComponentDefProcessResultAction(Session session, DSWebletRequest request, String oldAttrValue) {
        this.session      = session;
        this.request          = request;
        this.oldAttrValue = oldAttrValue;
    }

    @Override
    public Object execute() {
        String result;
        session.removeAttribute("indexingtask.selectable_values");

        String selectionStatus = request.getParameter("txIndexTask-ItemSelectionStatus");
        // The status and result parameters are removed once read, so later code working on the
        // same request no longer sees them.
        request.removeParameter("txIndexTask-ItemSelectionStatus");
        // itemSelected returns the submitted result, noneSelected returns an empty string, and any
        // other status, including a missing one, keeps oldAttrValue unchanged.
        if ("itemSelected".equals(selectionStatus)) {
            result = request.getParameter("txIndexTask-ItemSelectionResult");
            request.removeParameter("txIndexTask-ItemSelectionResult");
        } else if ("noneSelected".equals(selectionStatus)) {
            result = "";
        } else {
            result = oldAttrValue;
        }
        return result;

    }

}
