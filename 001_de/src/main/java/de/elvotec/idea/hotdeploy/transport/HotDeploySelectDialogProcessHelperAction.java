package de.elvotec.idea.hotdeploy.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.AbstractDialogHelperAction;

/**
 * processes the HotDeploy configuration selection dialog and returns the value to be persisted...
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HotDeploySelectDialogProcessHelperAction extends AbstractDialogHelperAction {

    private Session session;
    private DSWebletRequest req;
    private String oldAttrValue;

    public String execute(WebletSession aSession, DSWebletRequest aReq, String currentAttrValue) {
        this.session = aSession;
        this.req = aReq;
        this.oldAttrValue = currentAttrValue;
        return (String) execute();
    }

    @Override
    public Object execute() {
        // Starts empty; each branch below overwrites it.
        String result = "";
        /*
         * remove selection data - stored in session:
         */
        session.removeAttribute("indexingtask.selectable_values");

        /*
         * check request for selection status (itemSelected/noneSelected):
         */
        String selectionStatus = req.getParameter("txIndexTask-ItemSelectionStatus");
        // Parameters are removed once read so a later step cannot see a stale selection status.
        req.removeParameter("txIndexTask-ItemSelectionStatus");

        // Constant-first equals tolerates a missing status parameter, which falls through to the
        // last branch.
        if ("itemSelected".equals(selectionStatus)) {
            /*
             * user has selected an item:
             */
            result = req.getParameter("txIndexTask-ItemSelectionResult");
            // If the result parameter is absent the returned value may be null rather than empty.
            req.removeParameter("txIndexTask-ItemSelectionResult");
        } else if ("noneSelected".equals(selectionStatus)) {
            /*
             * user has cancelled the selection dialog:
             */
            result = "";
        } else {
            /*
             * gui value not posted by iSelect.jsp, so just return existing value:
             */
            result = oldAttrValue;
        }
        // Empty means the user cancelled; otherwise the chosen name or the unchanged old value.
        return result;
    }

}
