/*
 * Builds single sign-on connectors from the children of one root attribute in the system registry,
 * keeping only those whose init call succeeds. verifyCmsSSOTicket tries the request's ticket
 * against those connectors in order, turns the first verified name into the final login and stores
 * follow-up data in the weblet session for a later authentication step. validateEntry separately
 * checks one registry setting, the ticket validity duration. All methods are static and share
 * nothing but the user logger.
 */
package com.weldero.deliveryserver.authentication.sso;

import com.weldero.deliveryserver.authentication.Authenticator;
import com.weldero.deliveryserver.authentication.PostAuthenticationData;
import com.weldero.deliveryserver.authentication.UserRegistrationContextBean;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.JXPathParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Factory for {@link CmsSSOConnector}s and entry point for the ticket processing.
 */
@RevisionInfo(revision="$Revision: 1.8 $", name="$Name: 11.0.0.329_201201102318 $")
public class CmsSSOFactory {

    private static Logger        userLogger = LoggerFactory.getLogger(BasicLoggerConstants.USER);

    /**
     * @return all configured connectors
     */
    public static List<CmsSSOConnector> getAllConnectors() {
        // The caller always gets a list, empty when the registry, the root attribute or every
        // usable child is missing.
        List<CmsSSOConnector> connectors = new ArrayList<CmsSSOConnector>();
        Attributes systemAttrs = RegistryUtils.getAttributes();
        userLogger.trace("Unable to fetch system attributes ");
        if (systemAttrs != null) {
            Attribute ssoConns = BAO.Attributes().getAttributeByNameNoEx(systemAttrs, CmsSSOConstants.REGISTRY_ROOT);
            if (ssoConns != null) {
                for (Iterator<Attribute> children = ssoConns.childsIterator(); children.hasNext();) {
                    Attribute conn = children.next();
                    CmsSSOConnector c = new CmsSSOConnector();
                    // A child whose init returns false is dropped silently, so one broken entry
                    // does not hide the others.
                    if (c.init(conn)) {
                        connectors.add(c);
                    }
                }
            }
        }
        return connectors;
    }

    /**
     * @param connectorName the child name a connector actually sits under
     */
    public static CmsSSOConnector getConnector(String connectorName) {
        // Builds a fresh connector on each call rather than reusing one from getAllConnectors.
        Attributes systemAttrs = RegistryUtils.getAttributes();
        userLogger.trace("Unable to fetch system attributes ");
        if (systemAttrs != null) {
            Attribute ssoConns = BAO.Attributes().getAttributeByNameNoEx(systemAttrs, CmsSSOConstants.REGISTRY_ROOT);
            if (ssoConns != null) {
                Attribute conn = BAO.Attribute().getAttributeByNameNoEx(ssoConns, connectorName);
                CmsSSOConnector c = new CmsSSOConnector();
                // Null is returned when the registry, the root attribute or the connector's init
                // is not usable, so callers must check for null.
                if (c.init(conn)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Handle ticket login
     * 
     * @param session
     * @param request
     * @return login name for ticket auth if succesfull, {@code null} otherwise
     */
    public static String verifyCmsSSOTicket(WebletSession session, WebletRequestImpl request) {
        // Connectors are tried in registry child order; the first one whose ticket verifies wins,
        // and later connectors are never consulted.
        List<CmsSSOConnector> connectors = getAllConnectors();
        String loginName = null;
        for (CmsSSOConnector connector : connectors) {
            userLogger.trace("connector name={}requestParameter={}", connector.getName(), connector.getRequestParameterName());
            if (connector.isActive()) {
                // A connector whose request constraints fail is skipped, even if the request
                // carries its ticket parameter.
                if ( ! connector.getConstraintsController().check(request))  {
                    // constraints failed -> do not check this connector
                    continue;
                }
                userLogger.trace("connector name={} is active", connector.getName());
                CmsSSOTicket ticket = new CmsSSOTicket(session, request, connector);
                // loginName is overwritten on each attempt, so it stays null unless some connector
                // verifies the ticket.
                loginName = ticket.verifyTicket();
                if (loginName != null) {
                    UserRegistrationContextBean contextBean = new UserRegistrationContextBean(loginName, loginName);
                    // The parser reads its context from contextBean, which at this point holds the
                    // raw name taken from the ticket.
                    ContextData contextData = new ContextData(new BasicInlineFunctionParserDatas(session, request), new JXPathParameterHandler(contextBean));
                    InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(contextData);
                    loginName = Authenticator.calculateLogin(connector.getConfiguration(), loginName, inlineFunctionParser);
                    // Updating the same bean means that inline functions evaluated later through
                    // inlineFunctionParser see the calculated login, not the raw ticket name.
                    contextBean.setLogin(loginName);

                    PostAuthenticationData authenticationData = new PostAuthenticationData(connector.getDirectoryService(), "auth_type", connector.getParameter(CmsSSOConstants.CMSSSO_ATTRVALUE), connector.getUserRegistrationConfiguration(), inlineFunctionParser,
                            connector.getConstraintsController());
                    // A later authentication step reads this value from the session under this
                    // key, so the key must match there.
                    session.putValue("sso.connector.postauthentication", authenticationData);
                    // The loop stops after the first verified ticket, even if calculateLogin
                    // returned null.
                    break;
                }
            }
        }
        return loginName;
    }

    /**
     * Centralize somes entrytests.
     * No success messages are provided; {@code null} is returned instead.
     * 
     * @param session
     * @param entry
     * @return null if ok otherwise a text
     *         Message.
     */
    public static Message validateEntry(Session session, Attribute entry) {
        Message ret = null;
        // Returns null for a null entry and for any entry not named TS_VALIDITY_DURATION, so only
        // that one setting is checked.
        if (entry != null) {
            String name = entry.getName();
            if (CmsSSOConstants.TS_VALIDITY_DURATION.equals(name)) {
                String value = entry.getValue();
                try {
                    // Integer.parseInt throws NumberFormatException for null, empty or non-numeric
                    // text, so all of these give CSO002W.
                    int v = Integer.parseInt(value);
                    // The value must be at least 1: "0" or "-5" gives CSO001W, and "30" passes
                    // with a null result.
                    if (v < 1) {
                        String text = session.getResourceBundle().get(CmsSSOConstants.LABEL_PREFIX + "TSDurationInvalid");
                        ret = new Message(2, 2, "CSO001W", text);
                    }
                } catch (NumberFormatException nfe) {
                    String text = session.getResourceBundle().get(CmsSSOConstants.LABEL_PREFIX + "TSDurationNotANumber");
                    ret = new Message(2, 2, "CSO002W", text);
                }
            }
        }
        return ret;
    }

}
