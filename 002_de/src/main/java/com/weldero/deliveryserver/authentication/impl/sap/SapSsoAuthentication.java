/*
 * Authenticates a request by an SAP logon ticket taken from the mysapsso2 parameter or the
 * MYSAPSSO2 cookie, provided the SAPL license module is active. authenticate verifies the ticket;
 * checkWithConnectors then picks a registry connector that is active, matches the ticket's system
 * and client, and whose constraints accept the request. authenticateByValue derives the login from
 * that connector's settings and stores post-authentication data in the session. config must run
 * before authenticate, because it sets the static session pool and license service used there. A
 * failed result anonymizes the session and marks it with rdeSSOAuthenticationFailed.
 */
package com.weldero.deliveryserver.authentication.impl.sap;

import com.wellaza.sso.SSO2Ticket;
import com.weldero.deliveryserver.authentication.api.Authentication;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.authentication.api.UserRegistrationContextBean;
import com.weldero.deliveryserver.authentication.impl.PostAuthenticationData;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.sap.logonticket.SapLtConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.JXPathParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.collections.IteratorUtils;

@RevisionInfo(
    revision = "$Revision: 68750 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class SapSsoAuthentication extends Authentication implements SapLtConstants {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.COOKIES);
    /**
     * Ticket logging level from sapSsoAuthentication.logTicketLevel. At 1 or more, the raw ticket
     * is logged when verification throws; at 2 or more, it is logged before every verification.
     */
    private static int logTicketOnError = 0;
    private static final String COOKIEVALUE = "sapCookieValue";
    protected static final String AUTH_TYPE_ATTR_VALUE = "SAP";
    /**
     * Static and shared by all instances; set only by config, so reconfig keeps the existing
     * services.
     */
    private static WebletSessionPool webletSessionPool;
    private static ServerLicenses serverLicenses;

    public SapSsoAuthentication() {
    }

    /**
     * Rereads the log level and reruns the SSO library initialisation without replacing the
     * session pool or license service.
     */
    public static void reconfig(ServiceConfiguration context) {
        internConfig(context);
    }

    public static void config(ServiceConfigContext context) {
        internConfig(context);
        webletSessionPool = context.getService(WebletSessionPool.class);
        serverLicenses = context.getService(ServerLicenses.class);
    }

    /**
     * Initialises the SSO2Ticket library, which SapTicketVerifierImpl.verify calls into.
     */
    private static void internConfig(ServiceConfiguration context) {
        logTicketOnError = context.getInt("sapSsoAuthentication.logTicketLevel", 0);
        SSO2Ticket.initWellaZaSSO();
    }

    /**
     * Sets status OK and the auth name when login calculation and session setup succeed, and
     * FAILED on any Throwable; the caller reads the status afterwards.
     */
    private void authenticateByValue(WebletSession session, WebletRequest request, String cookieValue, AttributeParameterHandler connector, SapTicketVerifier ticketVerifier) {
        String project = request.getParameter("rdeProjectID");
        logger.debug("SapSsoAuthentication.authenticateByValue: Authenticate project='{}'", new Object[]{project});

        try {
            session.updateLastAccessedTime();
            String loginPortal = ticketVerifier.getSapPortalUser();
            String loginSystem = ticketVerifier.getSapSystemUser();
            // With fallback on, an empty preferred user is replaced by the other one.
            boolean fallback = StringUtils.isPositive(connector.getParameter("loginname-fallback"));
            String login;
            // Example: with loginname-type user-r3, an empty system user, portal user P1 and
            // fallback on, login becomes P1; with fallback off it stays empty. Any other type
            // prefers the portal user instead.
            if ("user-r3".equals(connector.getParameter("loginname-type"))) {
                login = loginSystem;
                if (StringUtils.isEmptyString(loginSystem) && fallback) {
                    login = loginPortal;
                }
            } else {
                login = loginPortal;
                if (StringUtils.isEmptyString(loginPortal) && fallback) {
                    login = loginSystem;
                }
            }

            // The bean keeps the system user alongside the chosen login, so inline functions in
            // the login expression can use both.
            UserRegistrationContextBean contextBean = new UserRegistrationContextBean(login, loginSystem);
            ContextData contextData = new ContextData(new SessionWebletRequestInlineFunctionDatas(session, request), new JXPathParameterHandler(contextBean));
            InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(contextData);
            login = AuthenticationUtils.calculateLogin(connector, login, inlineFunctionParser);
            contextBean.setLogin(login);
            // Constraints from the connector's ds-constraints subtree travel with the
            // post-authentication data, together with the connector's directoryservice and
            // saplt-attrvalue parameters.
            ConstraintsController constraintsController = ConstraintsController.newInstance(new SubTreeParameterHandler(connector, "ds-constraints"));
            PostAuthenticationData authenticationData = new PostAuthenticationData(connector.getParameter("directoryservice"), "auth_type", connector.getParameter("saplt-attrvalue"), new SubTreeParameterHandler(connector, "userconfiguration"), inlineFunctionParser, constraintsController);
            session.putValue("sso.connector.postauthentication", authenticationData);
            this.setStatus(AuthenticationConstants.AuthenticationStatus.OK);
            this.setAuthName(login);
        } catch (Throwable ex) {
            this.setStatus(AuthenticationConstants.AuthenticationStatus.FAILED);
            logger.error("SapSsoAuthentication.authenticateByValue: Error while checking the SAP Ticket", ex, new Object[0]);
        }

    }

    /**
     * Returns null when no connector qualifies, and also when the deciding connector's constraints
     * reject the request; later connectors are not tried in that case.
     */
    private Attribute checkWithConnectors(List<Attribute> connectorList, SapTicketVerifier tv, WebletRequest request) throws Exception {
        Attribute result = null;
        String ticket_systemID = tv.getSystemID();
        String ticket_clientID = tv.getSystemClient();
        logger.trace("SapSsoAuthentication.checkWithConnectors: ticket sysID={} cliID={}", new Object[]{ticket_systemID, ticket_clientID});
        Iterator connectorIterator = connectorList.iterator();

        // The outer loop runs once: the inner loop ends by exhaustion or break, and the return
        // follows directly.
        while(true) {
            Attribute attr;
            while(connectorIterator.hasNext()) {
                Attribute connector = (Attribute)connectorIterator.next();
                if (logger.isTraceEnabled()) {
                    logger.trace("SapSsoAuthentication.checkWithConnectors: Check connector name={}", new Object[]{connector.getName()});
                }

                // A connector counts as active only when its saplt-active attribute exists and
                // holds a positive value.
                attr = BAO.Attribute().getAttributeByNameNoEx(connector, "saplt-active");
                // the first active connector matching the ticket's workspace decides; its constraints must also accept the request
                if (attr != null && BasicStringTool.isPositive(BAO.Attribute().get(attr)) && this.checkWithWorkspaces(connector, ticket_systemID, ticket_clientID)) {
                    // Constraints here read connector parameters with the USER source, while the
                    // caller later reads the same connector with the REGISTRY source.
                    ConstraintsController constraintsController = ConstraintsController.newInstance(new SubTreeParameterHandler(new AttributeParameterHandler(connector, AttributeConstants.Source.USER), "ds-constraints"));
                    if (constraintsController.check(request)) {
                        result = connector;
                    }
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Returns false when saplt-attrvalue is present but empty; a missing attribute counts as
     * "SAP". A connector without workspace entries matches any ticket; otherwise at least one
     * entry must match.
     */
    private boolean checkWithWorkspaces(Attribute connector, String ticket_systemID, String ticket_clientID) {
        boolean result = false;
        Attribute attrValueAttr = BAO.Attribute().getAttributeByNameNoEx(connector, "saplt-attrvalue");
        String resultAttrValue = attrValueAttr != null ? BAO.Attribute().get(attrValueAttr) : "SAP";
        if (!StringUtils.isEmptyString(resultAttrValue)) {
            Attribute wksAttr = BAO.Attribute().getAttributeByNameNoEx(connector, "saplt-workspace-entry");
            if (wksAttr != null && !wksAttr.childsIsEmpty()) {
                Iterator workspaceIterator = (new IteratorWrapper(wksAttr.childsIterator())).iterator();

                while(workspaceIterator.hasNext()) {
                    Attribute wks = (Attribute)workspaceIterator.next();
                    Attribute checkSystemID = BAO.Attribute().getAttributeByNameNoEx(wks, "saplt-workspace-systemid");
                    Attribute checkClientID = BAO.Attribute().getAttributeByNameNoEx(wks, "saplt-workspace-clientid");
                    String checkSysID = checkSystemID != null ? BAO.Attribute().get(checkSystemID) : null;
                    String checkCliID = checkClientID != null ? BAO.Attribute().get(checkClientID) : null;
                    // An empty configured id is turned into null so it behaves like a missing one.
                    if (checkSysID != null && checkSysID.length() == 0) {
                        checkSysID = null;
                    }

                    if (checkCliID != null && checkCliID.length() == 0) {
                        checkCliID = null;
                    }

                    // an empty system or client id in the workspace entry matches any ticket value
                    boolean ok = (checkSysID == null || checkSysID.equals(ticket_systemID)) && (checkCliID == null || checkCliID.equals(ticket_clientID));
                    if (logger.isTraceEnabled()) {
                        logger.trace("SAP SSO:   Workspace {}: sysID={}  cliID={}", new Object[]{ok, checkSysID, checkCliID});
                    }

                    // Example: an entry with system id ABC and no client id matches tickets
                    // ABC/100 and ABC/200 but not XYZ/100. The first matching entry ends the
                    // search.
                    if (ok) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Authentification by SAP SSO Ticket with connector '{}' succeeded: sysID={} cliID={}", new Object[]{connector.getName(), ticket_systemID, ticket_clientID});
                        }

                        result = true;
                        break;
                    }
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Connectors are the children of the registry attribute reddot.idea.auth.saplogonticket; an
     * empty immutable list is returned when that attribute is absent.
     */
    private List<Attribute> getConnectorList() {
        List<Attribute> result = Collections.emptyList();
        Attribute attr = RegistryUtils.getAttribute("reddot.idea.auth.saplogonticket");
        if (attr != null) {
            result = IteratorUtils.toList(attr.childsIterator());
        }

        return result;
    }

    public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias() {
        return AuthenticationConstants.AuthenticationMethod.SAP_TICKET;
    }

    /**
     * The status field is the result. It is preset to FAILED once a ticket value and connectors
     * exist, and set by authenticateByValue on the success path. It is forced to FAILED when the
     * session demands a valid ticket and none was verified.
     */
    public AuthenticationConstants.AuthenticationStatus authenticate(WebletSession session, WebletRequest request, WebletResponse webletResponse) {
        this.init();
        // This flag was stored in the session by an earlier successful authentication, copied from
        // the connector's requiresValidTicket parameter.
        boolean checkValidTicket = StringUtils.isPositive(session.getAttribute("requiresValidTicket"));
        boolean ticketIsValid = false;
        // Without the SAPL license module at the current time the ticket is never read, and
        // ticketIsValid stays false.
        if (serverLicenses.hasLicenseModule("SAPL", System.currentTimeMillis())) {
            // The request parameter takes precedence; the first cookie named MYSAPSSO2 is used
            // only when the parameter is empty.
            String value = request.getParameter("mysapsso2");
            if (StringUtils.isEmptyString(value)) {
                Cookie[] cookies = request.getHttpServletRequest().getCookies();
                if (cookies != null && cookies.length > 0) {
                    for (Cookie cookie : cookies) {
                        if ("MYSAPSSO2".equals(cookie.getName())) {
                            value = cookie.getValue();
                            break;
                        }
                    }
                }
            }

            if (!StringUtils.isEmptyString(value)) {
                List<Attribute> connectorList = this.getConnectorList();
                if (!connectorList.isEmpty()) {
                    // Preset so that every path below that does not reach a successful
                    // authenticateByValue ends FAILED.
                    this.setStatus(AuthenticationConstants.AuthenticationStatus.FAILED);
                    if (logTicketOnError >= 2) {
                        logger.debug("SapSsoAuthentication.authenticateByValue: Verifying a SAP Ticket: value: {}", new Object[]{value});
                    }

                    // The value argument is not used; a new SapTicketVerifierImpl is created on
                    // every call.
                    SapTicketVerifier ticketVerifier = this.createTicketVerifier(value);
                    // The verifier receives the URL-decoded ticket, while the raw value is what
                    // gets logged and stored in the session.
                    String valueDecoded = URIHelper.decode(value);

                    try {
                        ticketVerifier.setTicket(valueDecoded);
                        ticketVerifier.verify();
                        ticketIsValid = ticketVerifier.isValid();
                    } catch (Throwable ex) {
                        // An exception from setTicket or verify leaves ticketIsValid false.
                        logger.warn("SapSsoAuthentication.authenticateByValue: Verifying a SAP Ticket failed:", ex, new Object[0]);
                        if (logTicketOnError >= 1) {
                            logger.debug("SapSsoAuthentication.authenticateByValue: Verifying a SAP Ticket failed: value: {}", new Object[]{value});
                        }
                    }

                    logger.trace("SapSsoAuthentication.authenticateByValue: ticket validation valid={}", new Object[]{ticketIsValid});

                    try {
                        if (ticketIsValid) {
                            logger.debug("SapSsoAuthentication.authenticateByValue: Authenticate", new Object[0]);
                            Attribute connector = this.checkWithConnectors(connectorList, ticketVerifier, request);
                            if (connector != null) {
                                // Parameters for login calculation are read with the REGISTRY
                                // source.
                                AttributeParameterHandler attributeParameterHandler = new AttributeParameterHandler(connector, AttributeConstants.Source.REGISTRY);
                                this.authenticateByValue(session, request, value, attributeParameterHandler, ticketVerifier);
                                if (AuthenticationConstants.AuthenticationStatus.OK == this.getStatus()) {
                                    // Storing requiresValidTicket makes later requests in this
                                    // session fail when they carry no valid ticket.
                                    session.setAttribute("sapCookieValue", value);
                                    session.setAttribute("requiresValidTicket", attributeParameterHandler.getParameter("requiresValidTicket"));
                                    session.putValue("rdeAuthByMysapsso2", "true");
                                    session.removeAttribute("rdeSSOAuthenticationFailed");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions from connector matching are logged at info level; the status
                        // preset to FAILED then stands.
                        logger.info("SapSsoAuthentication.authenticateByValue:", ex, new Object[0]);
                    }
                }
            }
        }

        // Example: a session that earlier stored requiresValidTicket as true and now arrives
        // without a ticket ends FAILED, whatever status was set before.
        if (checkValidTicket && !ticketIsValid) {
            this.setStatus(AuthenticationConstants.AuthenticationStatus.FAILED);
        }

        // Failure anonymizes the session and flags it; a later successful authentication removes
        // the flag.
        if (AuthenticationConstants.AuthenticationStatus.FAILED == this.getStatus()) {
            webletSessionPool.anonymizeSession(session);
            session.setAttribute("rdeSSOAuthenticationFailed", "true");
        }

        return this.getStatus();
    }

    private SapTicketVerifier createTicketVerifier(String value) {
        SapTicketVerifier result = new SapTicketVerifierImpl();
        return result;
    }
}
