/*
 * Prepares the call of the attribute-selection weblet for the transport item dialog.
 * execute(session) stores the session, then execute() sets the result-in-session flag and returns
 * call data for the iattributes weblet.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.AbstractDialogHelperAction;
import de.elvotec.xmaps.transport.gui.WebletCallData;

@RevisionInfo ( revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectSearchEnginesAttrWebletCallPrepareAction extends AbstractDialogHelperAction {

    // Must be set through execute(WebletSession) before execute() runs, because execute() reads it
    // without a null check.
    WebletSession session;

    public WebletCallData execute(WebletSession session) {
        this.session = session;
        return (WebletCallData)execute();
    }

    @Override
    public Object execute() {
        session.setAttribute("result.in.session", Boolean.TRUE);
        WebletCallData callData = new WebletCallData("iattributes", "select attribute assign", true);
        return callData;
    }

}
