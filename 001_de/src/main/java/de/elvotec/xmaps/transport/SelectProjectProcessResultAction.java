package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectProjectProcessResultAction extends AbstractDialogHelperAction {
    private WebletSession session;
    private DSWebletRequest req;
    private String oldAttrValue;

    /**
     * @param session The weblet session.
     * @param req     The current request.
     * @param oldAttrValue the value returned if the selection was cancelled
     * @return the selected item, an empty string if none was selected, or
     * the <code>oldAttrValue</code> otherwise
     */
    public String execute(WebletSession session, DSWebletRequest req,
            String oldAttrValue) {
        this.session      = session;
        this.req          = req;
        this.oldAttrValue = oldAttrValue;
        return (String) execute();
    }

    @Override
    public Object execute() {
        String    result          = "";
        // Drops the list stored by the prepare step so it does not linger in the session after the
        // dialog.
        session.removeAttribute("indexingtask.selectable_values");

        String selectionStatus = req.getParameter("txIndexTask-ItemSelectionStatus");
        // Parameters are removed after reading so a later dialog in the same request cycle does
        // not see a stale status.
        req.removeParameter("txIndexTask-ItemSelectionStatus");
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
