/*
 * Trusts a login the servlet container has already established, taking the remote user first and
 * the principal name second. It then picks the first external authentication configuration from
 * the DB data store whose constraints controller accepts the request. For that configuration the
 * login is recalculated through AuthenticationUtils.calculateLogin, with a parser whose context
 * can reach the login through a bean. The result becomes the auth name with status OK, and a
 * PostAuthenticationData holding the configuration's directory service, registration settings,
 * parser and controller is put into the session.
 */
package com.weldero.deliveryserver.authentication.impl.external;

import com.weldero.deliveryserver.authentication.api.Authentication;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.authentication.api.ExternalAuthenticationConfiguration;
import com.weldero.deliveryserver.authentication.api.ExternalAuthenticationConfigurations;
import com.weldero.deliveryserver.authentication.api.UserRegistrationContextBean;
import com.weldero.deliveryserver.authentication.impl.PostAuthenticationData;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.JXPathParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.security.Principal;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Class allowing sso between external and the CPS. Accepts a user already authenticated by the servlet container
 * (remote user or user principal) if the constraints of a configuration match.
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExternalAuthentication extends Authentication
{
  
  @Override
  public AuthenticationConstants.AuthenticationStatus authenticate(final WebletSession pWebletSession, 
                                           final WebletRequest pWebletRequest,
                                           final WebletResponse pWebletResponse)
  {
    // The result is kept locally rather than taken from getStatus, so a failed call returns FAILED
    // even if an earlier call left the object's status at OK.
    AuthenticationConstants.AuthenticationStatus result = AuthenticationConstants.AuthenticationStatus.FAILED;

    final HttpServletRequest request = pWebletRequest.getHttpServletRequest();
    // getRemoteUser returns null when the container has not authenticated the request, so the
    // principal is checked next.
    String login = request.getRemoteUser();

    if (login == null)
    {
      final Principal user = request.getUserPrincipal();

      if (user != null)
      {
        login = user.getName();
      }
    }

    // With no login from either source, no configuration is consulted and FAILED is returned.
    if (!StringUtils.isEmptyString(login))
    {
      final DBDataStore dbDataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
      final ExternalAuthenticationConfigurations configurations = dbDataStore.get(ExternalAuthenticationConfigurations.class);

      InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(pWebletSession, pWebletRequest));

      final ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
      constraintsEvaluationContext.setInlineFunctionParser(inlineFunctionParser);

      // Iteration order decides the result: the first configuration whose constraints match wins,
      // and any later ones are never checked.
      for (final Iterator iterator = configurations.iterator(); iterator.hasNext();)
      {
        final ExternalAuthenticationConfiguration externalAuthenticationConfiguration = (ExternalAuthenticationConfiguration) iterator.next();

        // evaluate constraints
        final ConstraintsController constraintsController = externalAuthenticationConfiguration.getConstraintsController();

        if (constraintsController.check(pWebletRequest))
        {
          // The raw container login fills both bean values, so inline expressions evaluated by
          // calculateLogin can refer to it through the JXPath handler.
          final UserRegistrationContextBean contextBean = new UserRegistrationContextBean(login, login);
          final ContextData contextData = new ContextData(new SessionWebletRequestInlineFunctionDatas(pWebletSession, pWebletRequest), new JXPathParameterHandler(contextBean));
          // This parser replaces the session-only one, so the parser stored in the session data
          // below also sees the login bean.
          inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(contextData);
          login = AuthenticationUtils.calculateLogin(externalAuthenticationConfiguration.getParameterHandler(), login, inlineFunctionParser);
          // The bean is updated after the calculation so it carries the final login rather than
          // the container's.
          contextBean.setLogin(login);
          setAuthName(login);
          setStatus(AuthenticationConstants.AuthenticationStatus.OK);
          result = AuthenticationConstants.AuthenticationStatus.OK;

          // The session attribute named "auth_type" takes its value from the configuration
          // parameter "attrvalue".
          final PostAuthenticationData postAuthenticationData = new PostAuthenticationData(externalAuthenticationConfiguration.getDirectoryService(),
                                                                                           "auth_type",
                                                                                           externalAuthenticationConfiguration.getParameter("attrvalue"),
                                                                                           externalAuthenticationConfiguration.getUserRegistrationConfiguration(),
                                                                                           inlineFunctionParser,
                                                                                           constraintsController);
          pWebletSession.putValue("sso.connector.postauthentication", postAuthenticationData);

          // Stops after the first match, so only one configuration's data ever reaches the
          // session.
          break;
        }
      }
    }

    return result;
  }

  @Override
  public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias()
  {
    // Reports the external method as the kind of authentication this class performs.
    return AuthenticationConstants.AuthenticationMethod.EXTERNAL;
  }
}
