package com.weldero.deliveryserver.authentication.impl.sso;

import com.weldero.deliveryserver.authentication.api.Authentication;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.authentication.api.UserRegistrationContextBean;
import com.weldero.deliveryserver.authentication.impl.PostAuthenticationData;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.JXPathParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.List;

@RevisionInfo(revision = "$Revision: 65060 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CmsSSOAuthentication extends Authentication {

    private static final Logger logger = LoggerFactory.getLogger( LoggerConstants.USER );

    public CmsSSOAuthentication() {
        super();
    }

    @Override
    public AuthenticationConstants.AuthenticationStatus authenticate( WebletSession session, WebletRequest request,
                                              WebletResponse webletResponse ) {

        // The flag is written as "true" below. Once set, later calls in the same session skip
        // ticket checking and return the status already held.
        if (!StringUtils.isPositive(session.getAttribute("rdeAuthBySSO")) ) {

            // Null means no active connector accepted the ticket, so the status and name are left
            // unchanged.
            String loginName = verifyCmsSSOTicket ( session , request ) ;

            if ( loginName != null ) {
                logger.trace( "cmssso authentication ok. login={}", loginName );
                setStatus( AuthenticationConstants.AuthenticationStatus.OK );
                setAuthName( loginName );
                // Marks the session so the check above skips verification on every later request.
                session.setAttribute ("rdeAuthBySSO" , "true" ) ;
            }
        }
        return getStatus();
    }

    @Override
    public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias() {
        return AuthenticationConstants.AuthenticationMethod.SSOTICKET;
    }

    /**
     * Verifies the (SSO)ticket that the user has sent and if matched
     * will also provide the login name, and also set session attributes
     * that are required by the postauthentication
     * 
     * 
     * @param session - the weblet session object
     * @param request - the request 
     * @return <CODE>null</CODE>if the ticket doesnt match any of the connectors 
     */
    private String verifyCmsSSOTicket ( WebletSession session , WebletRequest request) {
        // Connectors are rebuilt from the registry on each call, so configuration changes apply to
        // the next attempt.
        List <CmsSSOConnector> connectors = CmsSSOFactory.getAllConnectors();
        String loginName = null;
        for ( CmsSSOConnector connector : connectors ) {
            logger.trace ("connector name={}, requestParameter={}", 
                    connector.getName() , connector.getRequestParameterName());
            // Inactive connectors and connectors whose constraints reject the request are skipped
            // without reading the ticket.
            if ( connector.isActive() && connector.getConstraintsController().check( request ) ) {
                logger.trace ("connector name={} is active" , connector.getName());
                CmsSSOTicket ticket = new CmsSSOTicket( session , request ,  connector);
                loginName = ticket.verifyTicket() ; 
                logger.trace (  "loginname={}" ,loginName );
                // A ticket rejected by this connector's keys falls through to the next connector.
                if (loginName == null ) continue;
                //we have a login so we apply inline functions
                //to get the login name and any other attributes that 
                //we require
                UserRegistrationContextBean contextBean = new UserRegistrationContextBean( loginName,loginName );
                ContextData contextData = new ContextData( 
                        new SessionWebletRequestInlineFunctionDatas(session, request )  , 
                        new JXPathParameterHandler( contextBean ) ) ;
                // This parser is used for the login calculation and is also handed to the post
                // authentication data, so both see the same context.
                InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser( contextData );
                //calculate the login name after inline function parsing
                loginName = AuthenticationUtils.calculateLogin(connector.getConfiguration() , loginName ,inlineFunctionParser);
                // The bean starts with the raw ticket name. It is updated so that later inline
                // functions see the calculated login.
                contextBean.setLogin ( loginName );
                //now get the post authentication data populated
                PostAuthenticationData authenticationData = new PostAuthenticationData(
                        connector.getDirectoryService(), 
                        "auth_type", 
                        connector.getParameter ( "attrVal" ),
                        connector.getUserRegistrationConfiguration(),
                        inlineFunctionParser, connector.getConstraintsController() );
                // The post authentication step reads this key. Because of the break below, only
                // the first accepting connector's data is stored.
                session.putValue( "sso.connector.postauthentication" , authenticationData ) ;
                // The first connector in registry order that accepts the ticket wins.
                break; //we found the connector so most likely loginname is valid
            }
        }
        return loginName;
    }
	
}
