package com.weldero.deliveryserver.authentication.sso;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.List;

/**
 * Does all things to check a request for a CmsSSO ticket and
 * returns the username if the ticket was issued by a client
 * with the same secret key. The secret key is retrieved from the
 * registry by a {@link CmsSSOConnector}.
 */
@RevisionInfo(revision="$Revision: 1.1 $", name="$Name: 11.0.0.329_201201102318 $")
public class CmsSSOTicket {

    private static Logger      userLogger = LoggerFactory.getLogger(BasicLoggerConstants.USER);

    /** The ticket value taken from the connector's request parameter */
    private String             requestValue;

    /**
     * Provides the private keys the ticket is validated against.
     */
    private CmsSSOConnector    connector;

    /** Passed on to the private key validation */
    private Session            session;

    /**
     * Creates ticket object. Tries to fetch the parameter from the request.<br><br>
     * 
     * {@link #requestValue} will be null if connector's request parameter name is null or emtpy string.
     * 
     * @param session
     * @param request
     * @param connector
     */
    public CmsSSOTicket(Session session, WebletRequestImpl request, CmsSSOConnector connector) {
        // If the parameter name is null or empty, requestValue stays null and verifyTicket returns
        // null.
        this.requestValue = null;
        if ( ! BasicStringTool.isEmptyString(connector.getRequestParameterName())) {
            this.requestValue = request.getParameter(connector.getRequestParameterName());
        }
        this.connector = connector;
        this.session = session;
        if (this.requestValue != null && userLogger.isInfoEnabled()) {
            userLogger.info("name={}, requestParameterName={}", connector.getName(), connector.getRequestParameterName());
        }
    }

    /**
     * Creates ticket object from given value.
     * 
     * @param requestValue the ticket value
     * @param connector
     */
    public CmsSSOTicket(String requestValue, CmsSSOConnector connector) {
        // This constructor leaves session null, so validateAgainst receives a null session.
        this.requestValue = requestValue;
        this.connector = connector;
    }

    /**
     * Does all the tests for the ticket.
     * 
     * @return loginname if ticket was valid, null otherwise
     */
    public String verifyTicket() {
        String loginName = null;
        // A null or empty ticket, or an inactive connector, returns null without trying any key.
        if ( ! StringUtils.isEmptyString(this.requestValue) && this.connector.isActive()) {
            // We have a ticket value to check
            List<CmsSSOConnector.PrivateKey> keys = this.connector.getPrivateKeys();
            int count = 0;
            // Keys are tried in list order. A match on any one key accepts the ticket.
            for (CmsSSOConnector.PrivateKey pk : keys) {
                userLogger.info("Attempting to verify ticket against connector={} Private Key#={}", this.connector.getName(), count);
                count++;
                try {
                    loginName = pk.validateAgainst(this.requestValue, this.session);
                    userLogger.info("Attempt to verify ticket against connector={}, login={}{}", this.connector.getName(), loginName, loginName != null ? "ticket valid" : "ticket invald");
                    if (loginName != null) {
                        return loginName;
                    }
                } catch (Throwable th) {
                    userLogger.trace("name={}, requestParameterName={}", th, this.connector.getName(), this.connector.getRequestParameterName());
                }
            }
        }
        // Only reached with loginName null, since a match returns early.
        return loginName;
    }

}
