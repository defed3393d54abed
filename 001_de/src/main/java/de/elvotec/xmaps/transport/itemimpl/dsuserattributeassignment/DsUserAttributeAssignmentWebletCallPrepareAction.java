/*
 * Prepares the weblet call behind the parameter button: execute(session) stores the session and
 * delegates to execute(), which sets the result.in.session flag and returns call data for the
 * iattributes weblet.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserattributeassignment;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.AbstractDialogHelperAction;
import de.elvotec.xmaps.transport.gui.WebletCallData;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class DsUserAttributeAssignmentWebletCallPrepareAction extends AbstractDialogHelperAction {
    private WebletSession session;

    public DsUserAttributeAssignmentWebletCallPrepareAction() {
    }

    public WebletCallData execute(WebletSession session) {
        this.session = session;
        return (WebletCallData)this.execute();
    }

    /**
     * Needs the session field set by execute(session) beforehand.
     */
    public Object execute() {
        this.session.setAttribute("result.in.session", Boolean.TRUE);
        WebletCallData callData = new WebletCallData("iattributes", "select ds attribute assign", true);
        return callData;
    }
}
