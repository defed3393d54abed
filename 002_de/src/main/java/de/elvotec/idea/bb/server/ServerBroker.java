/*
 * Dispatches one iolet request to a method on a cached iolet instance by reflection and always
 * turns the outcome into an IoletResponse. The target iolet is resolved either from the request's
 * alias, preferring an xmaps variant for xmaps-pooled sessions, or from its iolet name. The method
 * name is "do" plus the request method, and its parameter signature depends on the session pool
 * type and on the iolet type's lowest bit. Around the call, the thread's transaction info is
 * replaced and afterwards restored, and the call is timed. Any Throwable becomes an error response
 * carrying diagnostics, and the finally block undoes the licence context and the thread's
 * connections.
 */
package de.elvotec.idea.bb.server;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.app.io.IoletResponseFactory;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.ToStringExtension;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.common.util.CoaLicenseValidator;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.IdeaException;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.XmapsSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dispatcher of requests to Iolets.
 */
@RevisionInfo(
    revision = "$Revision: 68914 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public final class ServerBroker {

    /** logging */
    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);
    /**
     * Logs each reflectively invoked iolet method, separate from the framework log.
     */
    private static final Logger coverage = LoggerFactory.getLogger(LoggerConstants.COVERAGE);

    /**
     * Used both as the context for reflective lookups and as the timer and reading-point name.
     */
    private static final String SERVER_BROKERHANDLE_REQUEST = "ServerBroker.handleRequest";

    /**
     * Signature tried first when an xmaps session reaches an alias that names an xmaps class.
     */
    private static final Class<?>[] METHODPARAM_XMAPS = {XmapsSession.class, IoletRequest.class};
    /**
     * Fallback signature for internal iolets, used when no method matches
     * RDServerConstants.METHODPARAM_INTERNAL.
     */
    private static final Class<?>[] METHODPARAM_INTERNAL2 = {IoletSession.class, IoletRequestImpl.class};

    /**
     * Only the static dispatch entry point is offered, so no instances are created.
     */
    private ServerBroker() {
    }

    /**
     * main method for handling requests. the session and request are used to invoke
     * the serverside iolets in the following order:
     * 
     * <pre>
     * 1. internalIoletName_method(XmapsSession,IoletRequest): Response
     * 2. internalIoletName_method(IoletSession,IoletRequest): Response
     * 3. customerIoletName_method(wrapped session,IoletRequest): IoletResponse
     * </pre>
     * 
     * @param ioletSession the session of the caller
     * @param req the request to dispatch
     * @return the response of the iolet, or an error response
     */
    @SuppressWarnings("unchecked")
    public static IoletResponse handleRequest(final IoletSession ioletSession, final IoletRequest req) {
        // Both of these run before the outer try, so a failure here, such as a request that isn't
        // an IoletRequestImpl, reaches the caller instead of becoming an error response.
        ThreadCenter.getInstance().checkThread();
        final IoletRequestImpl request = (IoletRequestImpl) req;

        boolean requestFromWebserver = false;
        // The flag is read once and overwritten with "no", so a later dispatch of the same request
        // object doesn't count as coming from the webserver again; the local copy drives the
        // connection reset at the end.
        if (BasicStringTool.isPositive(request.getParameter("REQUEST_FROM_WEBSERVER"))) {
            requestFromWebserver = true;
            request.setParameter("REQUEST_FROM_WEBSERVER", "no");
        }

        ioletSession.updateLastAccessedTime();

        Object retValue = null;
        boolean disableLicence = false;
        Method method;
        BaseIolet requestedIolet = null;
        // For example, request method "Load" gives "doLoad".
        final String requestedMethodName = "do" + request.getMethod();

        try {
            method = null;
            // Filled by whichever lookup path succeeds, as session first and request second.
            final Object[] methodParams = new Object[2];
            final String logIolet;
            // An alias other than UNSPEZIFIED selects the class through the alias; otherwise the
            // plain iolet name is looked up.
            if (request.getIoletAlias() != null && !request.getIoletAlias().equals(IoletCache.IoletAlias.UNSPEZIFIED)) {
                logIolet = request.getIoletAlias().name();
                if (ioletSession.getCacheType() == WebletSessionPoolType.XMAPS
                        && request.getIoletAlias().getXmapsClassName() != null) {
                    requestedIolet = IoletCache.getIoletFromClassname(request.getIoletAlias().getXmapsClassName());
                    if (requestedIolet != null) {
                        try {
                            // firstly check for iolet with xmaps session
                            method = ReflectionHelper.getMethod(SERVER_BROKERHANDLE_REQUEST,
                                    requestedIolet.getClass(), requestedMethodName,
                                    METHODPARAM_XMAPS);
                            methodParams[0] = new XmapsSession(ioletSession);
                            methodParams[1] = request;
                        } catch (final NoSuchMethodException ex) {
                            log.trace("", ex);
                        }
                    }
                }
                // Reached whenever the xmaps path produced no method: the session isn't
                // xmaps-pooled, the alias has no xmaps class, the class isn't cached, or the
                // method is missing.
                if (method == null) {
                    requestedIolet = IoletCache.getIoletFromClassname(request.getIoletAlias().getClassName());
                }
            } else {
                requestedIolet = IoletCache.getIoletFromAlias(request.getIolet());
                logIolet = request.getIolet();
            }
            // An unknown iolet yields an error response without throwing, and the finally block
            // still runs.
            if (requestedIolet == null) {
                final RemoteExecutionException reex = new RemoteExecutionException("iolet " + logIolet
                        + " not found!");
                retValue = IoletResponseFactory.getIoletResponse(reex);
            } else {

                final ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
                // Saved so it can be restored in the finally block, which keeps any outer
                // transaction info on this thread intact.
                String previousTransactionInfo = (String) threadInfo.getParameter(ThreadInfo.ParameterType.TRANSACTIONINFO);
                try {
                    // For example "ORDER:doLoad" while the call runs.
                    threadInfo.setParameter(ThreadInfo.ParameterType.TRANSACTIONINFO, logIolet + ":" + requestedMethodName);

                    // Try-with-resources closes the timer block even when the invocation throws.
                    try (TimerLogger.TimerBlock timerBlock = TimerLogger.enterInfo(log, SERVER_BROKERHANDLE_REQUEST, "{}.{}",
                            logIolet, requestedMethodName)) {
                        timerBlock.getResponseTimeTransaction().setReadingPoint(SERVER_BROKERHANDLE_REQUEST, logIolet, requestedMethodName);

                        // The licence context is enabled only for this one class, and the flag
                        // makes the outer finally switch it off again.
                        if ("de.elvotec.samples.demo.iolet.DemoStatisticsIolet".equals(requestedIolet.getClass().getName())) {
                            CoaLicenseValidator.enabledContext(true);
                            disableLicence = true;
                        }

                        if (log.isDebugEnabled()) {
                            log.debug("ServerBroker call: from Webserver={}, {}.{}() sessionStart={}", requestFromWebserver,
                                    request.getIolet(), requestedMethodName, ioletSession.getCreationTime());
                            request.log();
                        }

                        final Class<? extends BaseIolet> ioletClass = requestedIolet.getClass();
                        final int ioletType = requestedIolet.getIoletType();
                        // lowest bit of the iolet type marks customer iolets
                        if ((ioletType & 1) == 0) {
                            // If the xmaps path already found a method, its parameters are kept.
                            if (method == null) {
                                try {
                                    // If the fallback lookup also fails, its NoSuchMethodException
                                    // goes to the outer catch and becomes an error response.
                                    method = ReflectionHelper.getMethod(SERVER_BROKERHANDLE_REQUEST, ioletClass, requestedMethodName,
                                            RDServerConstants.METHODPARAM_INTERNAL);
                                } catch (final NoSuchMethodException nsmex) {
                                    log.trace("", nsmex);
                                    method = ReflectionHelper.getMethod(SERVER_BROKERHANDLE_REQUEST, ioletClass, requestedMethodName,
                                            METHODPARAM_INTERNAL2);
                                }
                                methodParams[0] = ioletSession;
                                methodParams[1] = request;
                            }
                        } else {
                            // Class.getMethod finds only public methods, including inherited ones.
                            method = ioletClass.getMethod(requestedMethodName, RDServerConstants.METHODPARAM_CUSTOMER);

                            //change the ioletSession to something the customer can handle (must not access security context!)
                            SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
                            methodParams[0] = sessionHelper.getWrappedSession(ioletSession);
                            methodParams[1] = request;
                        }

                        try {
                            coverage.info("IOLET: {}", ToStringExtension.extendsMember(method));
                            // The caller taken from the request is passed along with the method,
                            // the iolet instance and the two parameters.
                            retValue = (IoletResponse) ReflectionHelper.invoke(request.getCaller(), method, requestedIolet, methodParams);
                            // A null result is replaced by a message response, so a successful
                            // call never returns null.
                            if (retValue == null) {
                                final Message message = new Message("Illegal return value:null");
                                retValue = new IoletResponseImpl(message);
                            }
                        } catch (final InvocationTargetException itex) {
                            // Unwrapping lets the outer catch report the iolet's own exception,
                            // code and class name rather than the reflection wrapper.
                            throw itex.getTargetException();
                        }

                        timerBlock.setResult(retValue);

                    }
                } finally {
                    // Runs even on failure, so the thread goes back to its earlier transaction
                    // info.
                    threadInfo.setParameter(ThreadInfo.ParameterType.TRANSACTIONINFO, previousTransactionInfo);
                }
            }
        } catch (final Throwable t) {
            // Catches Errors as well as Exceptions; every failure inside the try ends as a
            // response rather than propagating.
            String code = null;
            if (t instanceof IdeaException) {
                code = ((IdeaException) t).getCode();
            }

            String requestString;
            try {
                // toString is guarded so that building the diagnostics can't throw a second
                // exception.
                requestString = request.toString();
            } catch (final Exception ex) { // possible NULLPointerException
                log.trace("request.toString()", ex);
                requestString = "";
            }
            // The result reads like "(EXCEPTION: msg / CODE: c / request / TRACE: t / THROWN:
            // java.lang.IllegalStateException)", and the CODE part appears only for IdeaExceptions
            // with a code.
            final MemoryMonitorStringBuilder message = new MemoryMonitorStringBuilder("(EXCEPTION: ");
            message.append(t.getMessage());

            if (code != null) { // normalerweise IDEA-exception / iolet
                message.append(" / CODE: ");
                message.append(code);
            }
            message.append(" / ");
            message.append(requestString);
            message.append(" / TRACE: ");
            // Takes the session's "trace" value as a string, if one is set.
            message.append((String) ioletSession.getValue("trace"));

            message.append(" / THROWN: ");
            message.append(t.getClass().getName());
            message.append(')');

            log.warn("Throwable (Exception/Error) thrown.", t);

            // When the failure happened before an iolet was resolved, "no-iolet" stands in for the
            // iolet info.
            final RemoteExecutionException reex = new RemoteExecutionException(t.getClass().getName(), message.toString(),
                    StringTool.convertStackTrace(t), requestedIolet != null ? requestedIolet.getIoletInfo() : "no-iolet");
            reex.initCause(t);
            retValue = IoletResponseFactory.getIoletResponse(reex);
        } finally {
            // Undoes the licence context enabled for the special class, even after a failure.
            if (disableLicence) {
                CoaLicenseValidator.enabledContext(false);
            }
            // Thread connections are reset only for requests that carried the webserver flag.
            if (requestFromWebserver) {
                TransactionHandlerUtils.resetThreadConnections(Thread.currentThread());
            }
        }
        // retValue is set on every path that reaches this return: the not-found response, the
        // invocation result, or the error response.
        return (IoletResponse) retValue;
    }
}
