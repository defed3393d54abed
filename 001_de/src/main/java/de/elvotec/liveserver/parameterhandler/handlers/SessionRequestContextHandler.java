/*
 * Looks up a parameter handler for a name bean from a session and a value context through
 * ParameterHandlerHelper. Handlers for the USER source are wrapped in a DecryptParameterHandler,
 * so their values are read through that wrapper. Listing handlers is not offered: iterator()
 * always throws UnsupportedOperationException.
 */
package de.elvotec.liveserver.parameterhandler.handlers;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.util.DecryptParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;

import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 61934 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionRequestContextHandler implements ParameterHandlers {
    private final Session session;
    private final ValueContext context;

    public SessionRequestContextHandler(Session session, ValueContext context) {
        this.session = session;
        this.context = context;
    }

    public ParameterHandler get(NameBean nameBean) {
        ParameterHandler result = ParameterHandlerHelper.getHandler(session, context, nameBean);
        // Only the USER source gets the decrypting wrapper. Every other source gets the helper's
        // handler back unchanged.
        if (nameBean.getSource() == AttributeConstants.Source.USER) {
            result = new DecryptParameterHandler(result);
        }
        return result;
    }


    public Iterator<ParameterHandler> iterator() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
