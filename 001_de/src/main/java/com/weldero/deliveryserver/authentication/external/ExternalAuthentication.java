/*
 * Authenticates a request by taking the user name the servlet container has already established
 * and matching it against the registered external authentication configurations. The first
 * configuration whose constraints accept the request decides the outcome. Its parameters map the
 * container name to the login, the status becomes OK, and data for the follow-up user registration
 * step is left in the session. When there is no container user, or no configuration matches, the
 * result is FAILED.
 */
package com.weldero.deliveryserver.authentication.external;

import com.weldero.deliveryserver.authentication.Authentication;
import com.weldero.deliveryserver.authentication.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.Authenticator;
import com.weldero.deliveryserver.authentication.PostAuthenticationData;
import com.weldero.deliveryserver.authentication.UserRegistrationContextBean;
import com.weldero.deliveryserver.configuration.api.RegistryDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.JXPathParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.security.Principal;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * Performs the authentication for an external authentication.
 *
 */

@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ExternalAuthentication extends Authentication {

    @Override
    public AuthenticationConstants.AuthenticationStatus authenticate(final WebletSession session, final WebletRequestImpl request) {
        AuthenticationConstants.AuthenticationStatus result = AuthenticationConstants.AuthenticationStatus.FAILED;
        HttpServletRequest httpServletRequest = request.getHttpServletRequest();
        // The remote user is preferred; the principal's name is used only when the container
        // reports no remote user.
        String login = httpServletRequest.getRemoteUser();

        if (login == null) {
            Principal principal = httpServletRequest.getUserPrincipal();
            if (principal != null) {
                login = principal.getName();
            }
        }
        // A null or empty name skips the configurations entirely, so FAILED is returned without
        // changing the status or the session.
        if (!StringUtils.isEmptyString(login)) {
            @SuppressWarnings("unchecked")
			Collection<ExternalAuthenticationConfiguration> configurations =
                (Collection<ExternalAuthenticationConfiguration>)RegistryUtils.getRegistryDataStore().get(RegistryDataStore.RegistryData.EXTERNALAUTHENTICATION);
            InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, request));
            ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
            constraintsEvaluationContext.setInlineFunctionParser(inlineFunctionParser);
            // Configurations are tried in the iteration order of the registry collection. The
            // break below stops at the first match, so later configurations are never consulted
            // once one accepts.
            for(ExternalAuthenticationConfiguration configuration : configurations) {
                ConstraintsController constraintsController = configuration.getConstraintsController();
                if(constraintsController.check(request)) {
                    // The bean starts with the container name as both login and external login.
                    // The parser built over it is passed to calculateLogin and is also stored for
                    // post-authentication.
                    UserRegistrationContextBean contextBean = new UserRegistrationContextBean(login, login);
                    ContextData contextData = new ContextData(new BasicInlineFunctionParserDatas(session, request), new JXPathParameterHandler(contextBean));
                    inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(contextData);
                    login = Authenticator.calculateLogin(configuration.getParameterHandler(),login,inlineFunctionParser);
                    // Writes the computed login back into the context bean, so the bean then holds
                    // the mapped login while its external login keeps the container name.
                    contextBean.setLogin(login);
                    setAuthName(login);
                    setStatus(AuthenticationConstants.AuthenticationStatus.OK);
                    result = AuthenticationConstants.AuthenticationStatus.OK;
                    // The configuration's attrvalue parameter, whose dialog default is EXT, is
                    // bundled with the directory service, the user registration sub-tree, the
                    // parser and the constraints controller that matched.
                    PostAuthenticationData postAuthenticationData = new PostAuthenticationData(configuration.getDirectoryService(), "auth_type", configuration.getParameter("attrvalue"), configuration.getUserRegistrationConfiguration(), inlineFunctionParser, constraintsController);
                    session.putValue("sso.connector.postauthentication", postAuthenticationData);
                    break;
                }
            }
        }

        return result;
    }

    /* (non-Javadoc)
      * @see com.weldero.deliveryserver.authentication.Authentication#getAuthenticationMethodAlias()
      */
    @Override
    public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias() {
        return AuthenticationConstants.AuthenticationMethod.EXTERNAL;
    }
}
