/*
 * Authenticates a request by an OTDS ticket passed in the OTDSTicket request parameter.
 * authenticate validates the ticket through the client from the OTDS configuration. It then turns
 * the ticket's user name into a login through the configured parameter handler and inline
 * functions. On success it leaves post-authentication data and the encoded ticket in the session
 * for later steps. An empty parameter, no configuration, no authenticator, a null user name or a
 * validation exception each leave the returned result at FAILED.
 */
package com.weldero.deliveryserver.authentication.impl.otds;

import com.weldero.deliveryserver.authentication.api.Authentication;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.authentication.api.OtdsAuthenticationConfiguration;
import com.weldero.deliveryserver.authentication.api.UserRegistrationContextBean;
import com.weldero.deliveryserver.authentication.impl.PostAuthenticationData;
import com.weldero.otds.OtdsException;
import com.weldero.otds.OtdsTicket;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.JXPathParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import org.apache.axis.utils.StringUtils;

@RevisionInfo(
    revision = "$Revision: 63863 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class OtdsAuthentication extends Authentication {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.USER);
    private static final String OTDSTICKET_NAME = "OTDSTicket";

    public OtdsAuthentication() {
    }

    /**
     * Returns FAILED unless the whole chain below succeeds; only on success are the status and
     * auth name fields also set.
     */
    public AuthenticationConstants.AuthenticationStatus authenticate(WebletSession session, WebletRequest request, WebletResponse webletResponse) {
        AuthenticationConstants.AuthenticationStatus result = AuthenticationConstants.AuthenticationStatus.FAILED;
        String otdsTicket = request.getParameter("OTDSTicket");
        if (!StringUtils.isEmpty(otdsTicket)) {
            OtdsAuthenticationConfiguration configuration = AuthenticationUtils.getOtdsConfiguration();
            if (configuration != null) {
                InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(session, request));
                ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
                constraintsEvaluationContext.setInlineFunctionParser(inlineFunctionParser);
                // The ticket is validated only when an authenticator is configured, though the
                // validation call itself goes through getOtdsClient.
                if (configuration.getAuthenticator() != null) {
                    try {
                        OtdsTicket ticket = configuration.getOtdsClient().validateTicket(otdsTicket);
                        String login = ticket.getCredential().getUsername();
                        if (login != null) {
                            // The user name fills both login fields of the context bean, so inline
                            // functions evaluated during login calculation can refer to it before
                            // the final login is known.
                            UserRegistrationContextBean contextBean = new UserRegistrationContextBean(login, login);
                            ContextData contextData = new ContextData(new SessionWebletRequestInlineFunctionDatas(session, request), new JXPathParameterHandler(contextBean));
                            // The parser is rebuilt over the context bean so that login
                            // calculation sees the ticket's user; the parser built above is
                            // replaced here.
                            inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(contextData);
                            login = AuthenticationUtils.calculateLogin(configuration.getParameterHandler(), login, inlineFunctionParser);
                            contextBean.setLogin(login);
                            this.setAuthName(login);
                            this.setStatus(AuthenticationConstants.AuthenticationStatus.OK);
                            result = AuthenticationConstants.AuthenticationStatus.OK;
                            // No directory service and no constraints controller are passed; the
                            // auth_type attribute gets the configured attrvalue parameter.
                            PostAuthenticationData authenticationData = new PostAuthenticationData(null, "auth_type", configuration.getParameter("attrvalue"), configuration.getUserRegistrationConfiguration(), inlineFunctionParser, null);
                            session.putValue("sso.connector.postauthentication", authenticationData);
                            session.putValue("sso.connector.otdsticket", ticket.getEncoded());
                        }
                    } catch (OtdsException ex) {
                        // A validation failure is logged with an empty message and the exception;
                        // result stays FAILED and nothing is stored in the session.
                        logger.warn("", ex, new Object[0]);
                    }
                }
            }
        }

        return result;
    }

    public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias() {
        return AuthenticationConstants.AuthenticationMethod.SSO_OTDS;
    }
}
