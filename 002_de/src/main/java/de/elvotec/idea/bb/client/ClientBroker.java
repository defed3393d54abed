/*
 * Forwards a client request to the server broker on the same thread and tracks how deeply such
 * calls are nested in the thread's ThreadInfo. A nested call outside a test run is logged as
 * critical but still runs. The request is flagged as coming from the web server, and the previous
 * nesting level is restored afterwards. An exception carried in the response is rethrown to the
 * caller.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.server.ServerBroker;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 68235 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ClientBroker {

    private static final Logger frameworkLogger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

    /**
     * Private constructor: the class is used only through its static method.
     */
    private ClientBroker() {
    }

    /**
     * Hands the request to the server broker.
     *
     * @param webletSession weblet session object
     * @param request       request from client
     * @return response
     * @throws Exception exception returned by the server broker
     */
    public static IoletResponse handleRequest(WebletSession webletSession, IoletRequest request) throws Exception {
        ThreadInfo threadInfo = ThreadCenter.getThreadInfo();

        // A null level means no ClientBroker call is active on this thread; the first call stores
        // 1, while a nested call stores 2 and logs critical unless TESTRUN is true.
        Integer level = (Integer) threadInfo.getParameter(ThreadInfo.ParameterType.CLIENTBROKER);
        Integer newLevel = 1;
        if (level != null) {
            if (!Boolean.TRUE.equals(threadInfo.getParameter(ThreadInfo.ParameterType.TESTRUN))) {
                frameworkLogger.critical("", new Exception("nested clientBroker calls not allowed"), new Object[0]);
            }
            newLevel = level + 1;
        }

        request.setParameter("REQUEST_FROM_WEBSERVER", "yes");
        threadInfo.setParameter(ThreadInfo.ParameterType.CLIENTBROKER, newLevel);
        IoletResponse response;
        try {
            response = ServerBroker.handleRequest(webletSession.getIoletSession(), request);
        } finally {
            // Restores the earlier value, null for the outermost call, even when the server broker
            // throws, so later calls on the thread start from the right depth.
            threadInfo.setParameter(ThreadInfo.ParameterType.CLIENTBROKER, level);
        }
        // Server-side failures come back as the response value; rethrowing turns them into a
        // thrown Exception for the caller.
        if (IoletUtils.isException(response)) {
            frameworkLogger.info("ClientBroker throw remote exception ");
            throw (Exception) response.getValue();
        }
        return response;
    }
}
