/*
 * Returns a new call data object for the same weblet and action that
 * SelectUserWebletCallPrepareAction uses, but sets no session attribute; the session passed to
 * execute(WebletSession) is ignored.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.AbstractDialogHelperAction;
import de.elvotec.xmaps.transport.gui.WebletCallData;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class SetupUserQueryWebletCallPrepareAction extends AbstractDialogHelperAction
{

    public WebletCallData execute(WebletSession session)
    {
        return execute();
    }

    public WebletCallData execute()
    {
        WebletCallData callData = new WebletCallData("iseluser", "search", true);
        return callData;

    }
}
