/*
 * Supplies inline-function data tied to one session and one weblet request. The pair is captured
 * at construction and handed out two ways: as the extra objects offered to invoked functions, and
 * as the source of a parameter handler resolved for a given name.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.Arrays;
import java.util.Collection;

/**
 * {@link InlineFunctionDatas} implementation for {@link InlineFunctionDatas#createParameterHandler(NameBean)}
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionWebletRequestInlineFunctionDatas extends AbstractInlineFunctionDatas {

    private Session session;
    private WebletRequest request;

    public SessionWebletRequestInlineFunctionDatas(Session session, WebletRequest request) {
        this.session = session;
        this.request = request;
    }

    @Override
    public Collection<Object> getAdditionalParameters() {
        // Returns the session first and then the request, as a fixed-size list.
        return Arrays.<Object> asList(session, request);
    }

    @Override
    public ParameterHandler createParameterHandler(NameBean nameInfo) {
        // A new handler is looked up on each call from the stored session and request, with null
        // as the third argument.
        ParameterHandler result = ParameterHandlerHelper.getHandler(session, request, null, nameInfo);
        return result;
    }


}
