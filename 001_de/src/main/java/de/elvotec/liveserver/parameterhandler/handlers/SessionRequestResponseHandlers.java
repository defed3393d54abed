/*
 * Looks up parameter handlers for name beans from a session, a request and a response. For the
 * USER source, the handler may first be wrapped for decryption and is then wrapped by the
 * permission group service. That service receives a constraints evaluation context whose inline
 * function parser reads back through this same object. The decrypt flag can be changed, so it must
 * be set before get() is called to affect that call. iterator() always throws.
 */
package de.elvotec.liveserver.parameterhandler.handlers;

import com.weldero.deliveryserver.permissiongroup.api.PermissionGroupService;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.DecryptParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 68872 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionRequestResponseHandlers implements ParameterHandlers {
    private final Session session;
    private final WebletRequest request;
    private final WebletResponse response;
    /**
     * Defaults to true and is read only when get() handles a USER-source bean.
     */
    private boolean decrypt = true;

    public SessionRequestResponseHandlers(Session session, WebletRequest req, WebletResponse response) {
        this.session = session;
        this.request = req;
        this.response = response;
    }

    public Session getSession() {
        return session;
    }

    public void setDecrypt(boolean decrypt) {
        this.decrypt = decrypt;
    }

    public ParameterHandler get(NameBean nameBean) {
        ParameterHandler result = ParameterHandlerHelper.getHandler(session, request, response, nameBean);

        if (nameBean.getSource() == AttributeConstants.Source.USER) {
           InlineFunctionParser inlineFunctionParser = InlineFunctionUtils
               .createInlineFunctionParser(new DefaultInlineFunctionDatas(this, true));

           ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
           constraintsEvaluationContext.setInlineFunctionParser(inlineFunctionParser);


           PermissionGroupService groupService = Startup.getDiscoverSingleton().get(PermissionGroupService.class);

            if (decrypt) {
                result = new DecryptParameterHandler(result);
            }
            // This wrap comes after the optional decrypt wrapper, so when decrypt is true the
            // permission layer wraps the decrypting handler.
            result = groupService.wrap(constraintsEvaluationContext, result);

            // The context gets the handler only after wrapping, so constraint evaluation reads
            // through the same wrapped handler that is returned to the caller.
            constraintsEvaluationContext.setParameterHandler(result);
        }

        return result;
    }

    public Iterator<ParameterHandler> iterator() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
