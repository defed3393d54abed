/*
 * Writes webservice log entries at info level to the WEBSERVICES logger. Callers pass one of the
 * int service ids, and each method turns it into a readable service name by indexing
 * SERVICE_NAMES. Each entry starts with "WebService" and a tag: (R) for requests and results, (E)
 * for exceptions and (I) for invalid sessions or parameters. WSIoletCall.execute uses logException
 * with IOLETCALL when an iolet request fails.
 */
package de.elvotec.webservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 68948 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WSLog {

    private static final Logger webservicesLogger = LoggerFactory.getLogger(LoggerConstants.WEBSERVICES);

    public static final int AUTHENTICATE = 0;

    public static final int INFOSERVICE = 1;

    public static final int CONTENTIMPORT = 2;

    public static final int IOLETCALL = 3;

    public static final int SESSIONVALIDATER = 4;

    public static final int UTILS = 5;

    public static final int CONTENTCLASS = 6;

    /**
     * Indexed by the ids above, so the order must match 0 through 6; any id outside that range
     * throws ArrayIndexOutOfBoundsException inside the logging call.
     */
    protected static final String[] SERVICE_NAMES = { "authenticate", "infoservice", "contentimport", "ioletcall",
            "sessionValidater", "WSUtils", "ContentClassService" };

    protected static final int MAX_LOGENTRY_LENGTH = 500;

    // ----------------------------------------------------------------------------------------
    //
    // RULES FOR LOGENTRIES
    //
    // s = SUCCESS, f = FAILURE, R = REQUEST, E = ERROR, I = INVALID
    //
    // SERVICENAME(R)PARAMETERS (Parameters seperated with +) -->
    // SERVICENAME(R),PARAMETERS (Parameters seperated with +)
    // SERVICENAME(I),Parameters (Parameters seperated with +) ( INVALID: Session
    // | Parameters || ... )
    //
    // ----------------------------------------------------------------------------------------

    public static void logCall(int ServiceID, String call) {
        // For example, logCall(IOLETCALL, "x") logs "WebService (R)ioletcall,x".
        webservicesLogger.info("WebService (R){},{}", SERVICE_NAMES[ServiceID], call);
    }

    public static void logResult(int ServiceID, String method, String result) {
        // For example, logResult(AUTHENTICATE, "login", "ok") logs "WebService
        // (R)authenticate-login:ok".
        webservicesLogger.info("WebService (R){}-{}:{}", SERVICE_NAMES[ServiceID], method, result);
    }

    public static void logResultInfo(int ServiceID, String method, String result) {
        // Uses the same format and level as logResult, so the two entries cannot be told apart in
        // the log.
        webservicesLogger.info("WebService (R){}-{}:{}", SERVICE_NAMES[ServiceID], method, result);
    }

    public static void logException(int ServiceID, Exception ex) {
        webservicesLogger.info("WebService(E){}", ex, SERVICE_NAMES[ServiceID]);
    }

    public static void logException(int ServiceID, String additionalInfo, Exception ex) {
        webservicesLogger.info("WebService(E){}+{}", ex, SERVICE_NAMES[ServiceID], additionalInfo);
    }

    public static void logException(int ServiceID, Exception ex, String login) {
        webservicesLogger.info("WebService(E){}", ex, SERVICE_NAMES[ServiceID]);
    }

    public static void logInvalidSession(int ServiceID, String sessionID) {
        // For example, logInvalidSession(UTILS, "abc") logs "WebService (I)WSUtils+session=abc
        // (INVALID)".
        webservicesLogger.info("WebService (I){}+session={} (INVALID)", SERVICE_NAMES[ServiceID], sessionID);
    }

    public static void logInvalidParams(int ServiceID, String missingParams) {
        // The missingParams text is inserted as given, so callers join several names with "+"
        // themselves, as the rules above describe.
        webservicesLogger.info("WebService (I){}+params={} (INVALID)", SERVICE_NAMES[ServiceID], missingParams);
    }

}
