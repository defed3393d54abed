/*
 * Prepares a weblet call for picking a user group. execute(WebletSession) stores the session and
 * delegates to execute(), which sets result.in.session on that session and returns the call data.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.AbstractDialogHelperAction;
import de.elvotec.xmaps.transport.gui.WebletCallData;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class SelectUserGroupWebletCallPrepareAction extends AbstractDialogHelperAction
{
    /**
     * execute() reads this, so it relies on the session overload having set it first.
     */
    WebletSession session;

    public WebletCallData execute(WebletSession session)
    {
        this.session = session;
        return (WebletCallData) execute();
    }

    public Object execute()
    {
        session.setAttribute("result.in.session", Boolean.TRUE);
        WebletCallData callData = new WebletCallData("iusrgrp", "select group to caller", true);
        return callData;
    }
}
