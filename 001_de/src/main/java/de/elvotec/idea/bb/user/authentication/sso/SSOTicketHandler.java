/*
 * Keeps a static map from class name to Authentication subclass and runs each registered class
 * against a request. config must be called first: it sets the map field to what
 * MemoryManager.register returns and registers a single class. Before that the field is null, and
 * authenticateBySSOTicket would throw NullPointerException. Each call builds fresh instances and
 * hands each one, with the session and request, to Authenticator.tryAuthentication.
 */
package de.elvotec.idea.bb.user.authentication.sso;

import com.weldero.deliveryserver.authentication.Authentication;
import com.weldero.deliveryserver.authentication.Authenticator;
import com.weldero.deliveryserver.authentication.sso.CmsSSOAuthentication;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Iterates through a list of configurable authentication classes which
 * extend com.weldero.deliveryserver.authentication.Authentication.
 *
 * @revision $Revision: 1.21 $
 */
@RevisionInfo(revision = "$Revision: 1.21 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SSOTicketHandler {
    private static Logger userLogger = LoggerFactory.getLogger(BasicLoggerConstants.USER);
    private static Map<String, Class<? extends Authentication>> authenticators;

    public static void config(ServiceConfigContext context) {
        authenticators = MemoryManager.register(SSOTicketHandler.class.getName(), new HashMap<String, Class<? extends Authentication>>());
        authenticators.put(CmsSSOAuthentication.class.getName(), CmsSSOAuthentication.class);
    }

    /**
     * This method iterates through a list of authentications and returns the result
     * of the last one tried. If no authentication is configured, the result is true.
     */
    public static boolean authenticateBySSOTicket(WebletSession session, WebletRequestImpl request, WebletResponseImpl response) {
        // True only when nothing is registered; otherwise it starts false and each attempt
        // overwrites it. With two entries answering true and then false, the result is false, and
        // that order comes from HashMap iteration, which is unspecified.
        boolean result = authenticators.entrySet().isEmpty();
        for (Map.Entry<String, Class<? extends Authentication>> entry : authenticators.entrySet()) {
            Class<? extends Authentication> clazz = entry.getValue();
            try {
                // A new instance is built per entry and per call through the no-argument
                // constructor; if that fails, the error is logged and the loop goes on with the
                // result unchanged.
                Authentication authObject = clazz.newInstance();
                result = Authenticator.tryAuthentication(authObject, session, request);
            } catch (InstantiationException e) {
                userLogger.fatal("Unable to instantiate an Authentication class:{}", e, clazz != null ? clazz.getName() : "Unknown class");
            } catch (IllegalAccessException e) {
                userLogger.fatal("Java Security problem", e);
            }
        }
        return result;
    }
}
