/*
 * Starts the weblet call that lets the user pick a DS field assignment. execute(session) stores
 * the session and then runs execute(), which sets the "result.in.session" flag and returns call
 * data naming the "iattributes" weblet and the selection method.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserfieldassignment;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.AbstractDialogHelperAction;
import de.elvotec.xmaps.transport.gui.WebletCallData;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DsUserFieldAssignmentWebletCallPrepareAction extends AbstractDialogHelperAction {

    private WebletSession session;

    public WebletCallData execute(WebletSession session) {
        // execute() reads this field, so this overload has to be called first. Calling execute()
        // on its own leaves the field null.
        this.session = session;
        return (WebletCallData) execute();
    }

    @Override
    public Object execute() {
        session.setAttribute("result.in.session", Boolean.TRUE);

        WebletCallData callData = new WebletCallData(
                // Weblet => attributes
                "iattributes",
                // method to call in the weblet => select ds field assignment
                "select ds field assign", true);

        return callData;
    }

}
