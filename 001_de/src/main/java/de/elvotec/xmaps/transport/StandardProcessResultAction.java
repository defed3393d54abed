/*
 * Converts the answer of a list-selection dialog into a value and removes the dialog's table from
 * the session. The constructor supplies the session, the request and the value to keep when
 * nothing was decided.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StandardProcessResultAction extends AbstractDialogHelperAction {
    private Session session;
    private DSWebletRequest req;
    private String oldAttrValue;

    public StandardProcessResultAction(Session session, DSWebletRequest req, String oldAttrValue) {
        this.session      = session;
        this.req          = req;
        this.oldAttrValue = oldAttrValue;
    }

    @Override
    public Object execute() {
        String    result;
        session.removeAttribute("indexingtask.selectable_values");

        String selectionStatus = req.getParameter("txIndexTask-ItemSelectionStatus");
        // The parameter is read first and then dropped from the request, so it is handled only
        // once.
        req.removeParameter("txIndexTask-ItemSelectionStatus");
        // equals is called on the constant, so a null status does not throw and falls to the last
        // branch, returning oldAttrValue.
        if ("itemSelected".equals(selectionStatus)) {
            result = req.getParameter("txIndexTask-ItemSelectionResult");
            req.removeParameter("txIndexTask-ItemSelectionResult");
        } else if ("noneSelected".equals(selectionStatus)) {
            result = "";
        } else {
            result = oldAttrValue;
        }
        return result;
    }

}
