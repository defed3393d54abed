/*
 * Takes back the property that the prepare step put into the session under xprjproptrans.property,
 * removing it so the entry is gone afterwards. The public execute(session) sets the session field
 * before delegating to the no-argument execute, which returns null when nothing was stored.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectProjectPropertyProcessResultAction extends AbstractDialogHelperAction {
    private WebletSession session;

    /**
     * @param session The weblet session.
     * @return the property removed from the session, or <code>null</code>
     */
    public Attribute execute(WebletSession session) {
        this.session = session;
        return execute();
    }

    @Override
    public Attribute execute() {
        Attribute result = (Attribute) session.removeValue("xprjproptrans.property");
        return result;
    }

}
