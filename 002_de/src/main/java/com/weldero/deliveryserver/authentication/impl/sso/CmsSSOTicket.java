/*
 * Holds one SSO ticket value together with the connector that should check it, and verifies it by
 * offering it to the connector's private keys in turn. The request-based constructor reads the
 * ticket from the request parameter named by the connector and keeps the session, so key
 * validation can set or clear the time-failure flag on it; the string-based constructor leaves the
 * session null, so that flag is left untouched.
 */
package com.weldero.deliveryserver.authentication.impl.sso;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.List;

/**
 * Class is responsible for handling the CMSSSO ticket.
 * This will basically check with all private keys to verify
 * the ticket.
 */
@RevisionInfo(revision = "$Revision: 65060 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CmsSSOTicket {

    private static Logger userLogger = LoggerFactory.getLogger( LoggerConstants.USER );

    private String requestValue;

    private CmsSSOConnector connector;

    private Session session;

    public CmsSSOTicket( Session session, WebletRequest request, CmsSSOConnector connector ) {
        requestValue = null;
        // Without a configured parameter name nothing is read, requestValue stays null and
        // verifyTicket later returns null at once.
        if ( ! BasicStringTool.isEmptyString( connector.getRequestParameterName() ) ) {
            requestValue = request.getParameter( connector.getRequestParameterName() );
        }
        this.connector = connector;
        this.session = session;
        if ( requestValue != null && userLogger.isInfoEnabled() ) {
            userLogger.info( "name={}, requestParameterName={}", 
                    connector.getName(), 
                    connector.getRequestParameterName() );
        }
    }

    public CmsSSOTicket( String requestValue, CmsSSOConnector connector ) {
        this.requestValue = requestValue;
        this.connector = connector;
    }

    /**
     * Tries the private keys of the connector one after another.
     * @return the login name of the first key that accepts the ticket, otherwise <CODE>null</CODE>
     */
    public String verifyTicket() {
        String loginName = null;
        // An empty or missing ticket, or an inactive connector, skips all keys and yields null.
        if( ! StringUtils.isEmptyString(requestValue) && connector.isActive() ) {
            List<CmsSSOConnector.PrivateKey> keys = connector.getPrivateKeys();
            int count = 0;
            for( CmsSSOConnector.PrivateKey pk : keys) {
                userLogger.info( "Attempting to verify ticket against connector={} Private Key#={}" , connector.getName(), count );
                try {
                    loginName = pk.validateAgainst ( requestValue , session );
                    userLogger.info( "Attempt to verify ticket against connector={}, login={}:{}",connector.getName() , loginName, (loginName != null ? "ticket valid" : "ticket invald") );
                    // The first key that accepts the ticket wins; later keys are not tried.
                    if ( loginName != null ) {
                        return loginName;
                    }
                } catch ( Throwable th ) {
                    // A key that throws is treated like a rejecting key: the error is logged at
                    // trace level and the loop moves on to the next key.
                    userLogger.trace ( "name={}, requestParameterName={}" ,  th, 
                            connector.getName(), connector.getRequestParameterName() );
                } 
            }
        }
        return loginName;
    }


}
