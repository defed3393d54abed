/*
 * Dispatches iolet requests for one session. handleRequest finds the iolet by alias or name and
 * builds a method name from the request's action and subject. It looks that method up by
 * reflection under one of two parameter signatures, chosen by the iolet type, and invokes it. Any
 * Throwable becomes a response carrying a RemoteExecutionException. The broker owns one
 * IoletSession, created in the constructor, and init must run afterwards so the session holds the
 * broker. Webserver-flagged requests also push session values and a timeout into the session, and
 * a pending timeout attribute is handed back on the response.
 */
package de.elvotec.idea.bb.server;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.common.util.CoaLicenseValidator;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.IdeaException;
import de.elvotec.idea.bb.base.SessionThreadValues;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.cache.SmallCache;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.108 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class ServerBroker {

  /** default catagory */
  private static Logger log = LoggerFactory
      .getLogger(LoggerConstants.FRAMEWORK);

  /** Parameters that will always be passed to service methods */
  public static final Class[] METHODPARAM_INTERNAL = new Class[]{
      IoletSession.class, IoletRequestImpl.class};

  /** Parameters that will always be passed to action methods */
  public static final Class[] METHODPARAM_CUSTOMER = new Class[]{
      CoaSession.class, IoletRequest.class};

  /** broker session */
  private IoletSession ioletSession;

  /** Creates the broker with a new iolet session. */
  public ServerBroker(String aSessionId, Locale aLocale,
      SessionUserData sessionUserData) {
    // The new session does not yet reference this broker; init links it and must be called before
    // handling requests.
    ioletSession = IoletSession.newInstance(aSessionId, aLocale,
        sessionUserData);
  }

  /** Init broker after construction, IoletSession needs to know broker. */
  public void init() {
    ioletSession.setServerBroker(this);
  }

  // =========================================================================

  /**
   * return broker session
   */
  public IoletSession getIoletSession() {
    return ioletSession;
  }

  // =========================================================================

  /**
   * handle the request.
   *
   * @param request
   *          the request
   * @return the response of the request
   */
  public IoletResponseImpl handleRequest(IoletRequestImpl request) {
    IoletResponseImpl response = null;
    
    ThreadCenter.getInstance().checkThread();

    // The start time in milliseconds serves only to pair the "call" and "done" debug lines, so two
    // requests started in the same millisecond share an id.
    long debugId = System.currentTimeMillis();

    boolean requestFromWebserver = false;
    if (BasicStringTool.isPositive((Object)request
        .getValue("REQUEST_FROM_WEBSERVER"))) {
      requestFromWebserver = true;
      // The flag is consumed here: overwriting it with "no" means later code reading this request
      // no longer sees it as coming from the webserver.
      request.setValue("REQUEST_FROM_WEBSERVER", "no");
    }

    BaseIolet requestedIolet = null;
    String requestedMethodName = null;

    // The access time is refreshed even when the iolet turns out not to exist.
    ioletSession.updateLastAccessedTime();

    // Set only when the licence context was switched on, so the outer finally switches it off
    // exactly in that case, even after an exception.
    boolean disableLicence = false;

    try {
      String logIolet;

      // evaluate iolet
      if (request.getIoletAlias() != null
          && request.getIoletAlias() != IoletCache.IoletAlias.UNSPEZIFIED) {
        // A specific alias takes precedence; a null alias or UNSPEZIFIED falls back to lookup by
        // the iolet name string.
        requestedIolet = IoletCache.getIolet(request.getIoletAlias());
        logIolet = request.getIoletAlias().name();
      } else {
        requestedIolet = IoletCache.getIolet(request.getIolet());
        logIolet = request.getIolet();
      }

      // An unknown iolet yields an error response directly, without the warn log or trace details
      // built in the catch block.
      if (requestedIolet == null) {
        RemoteExecutionException reex = new RemoteExecutionException("iolet "
            + logIolet + " not found!");
        response = new IoletResponseImpl(reex);
      } else {
        // For example action "Get" and subject "User" give the method name "doGetUser".
        requestedMethodName = "do" + request.getAction() + request.getSubject();

        // The block is always exited in the finally below, with a null response if an exception
        // escaped the call.
        TimerLogger.TimerBlock block = TimerLogger.enterInfo(log,
            "ServerBroker.handleRequest", "{}.{}", new Object[]{logIolet, requestedMethodName});
        block.getResponseTimeTransaction().setReadingPoint(new Object[]{
            "ServerBroker.handleRequest", logIolet, requestedMethodName});
        try {
          // change licence context only for explicit classes
          if (requestedIolet != null
              && "de.elvotec.samples.demo.iolet.DemoStatisticsIolet"
                  .equals(requestedIolet.getClass().getName())) {
            // Only this one class, matched by its fully qualified name, runs with the licence
            // context enabled.
            CoaLicenseValidator.enabledContext(true);
            disableLicence = true;
          }

          if (log.isDebugEnabled()) {
            log.debug("ServerBroker id={} call: from Webserver={}, "
                + "{}.{}() sessionStart={}", new Object[] { debugId, requestFromWebserver, request
                .getIolet(), requestedMethodName, ioletSession
                .getCreationTime()});
            request.log();
          }

          // take over session state sent by the webserver
          if (requestFromWebserver) {
            // timeout config
            String timeoutToBeSet = (String)request
                .getParameter("rde-rd:timeoutToBeSet");
            if (timeoutToBeSet != null) {
              // A non-numeric value makes parseInt throw NumberFormatException, which reaches the
              // outer catch and turns the whole request into an error response.
              ioletSession.setTimeout(Integer.parseInt(timeoutToBeSet));
            }

            // set session values
            try {
              // Failures while reading these values are only logged and do not stop the request;
              // thread values and cache are applied only when the value table is present.
              Map<String, Serializable> valueTable = (Map)request
                  .getValueType("broker.synch.sessionvalues");
              SessionThreadValues sessionThreadValues = (SessionThreadValues)request
                  .getValueType("broker.synch.sessionvaluesThread");
              SmallCache cache = (SmallCache)request
                  .getValueType("broker.synch.sessionvaluesCache");
              if (valueTable != null) {
                ioletSession.setValues(valueTable);
                ioletSession.setSessionThreadValues(sessionThreadValues);
                ioletSession.setCache(cache);
              }
            } catch (Exception ex) {
              log.critical("IoletSession.setValues()", ex);
            }

            // set session guid
            ioletSession.setGuidString((String)request
                .getParameter("REQUEST_SESSIONGUIDSTRING"));
          }

          Class<? extends BaseIolet> ioletClass = (Class<? extends BaseIolet>) requestedIolet
              .getClass();
          Method method = null;
          Object[] methodParams = new Object[2];

          int ioletType = requestedIolet.getIoletType();
          // The lowest bit of the iolet type picks the signature: an even type such as 2 gets the
          // internal parameters with the raw session, an odd type such as 3 gets the customer
          // parameters with the wrapped session.
          if ((ioletType & 1) == 0) {
            try {
              method = ioletClass.getMethod(requestedMethodName,
                  METHODPARAM_INTERNAL);
            } catch (NoSuchMethodException nsmex) {
              log.info("Application ServerBroker: Method not found {}", requestedMethodName);
              // Rethrown so the outer catch builds the error response that names the missing
              // method.
              throw nsmex;
            }
            methodParams[0] = ioletSession;
            methodParams[1] = request;
          } else {
            try {
              method = ioletClass.getMethod(requestedMethodName,
                  METHODPARAM_CUSTOMER);
            } catch (NoSuchMethodException nsmex) {
              log.info("Application ServerBroker: Method not found {}", requestedMethodName);
              throw nsmex;
            }
            methodParams[0] = ioletSession.getWrappedSession();
            methodParams[1] = request;
          }

          try {
            response = (IoletResponseImpl)ReflectionHelper.invoke(request.getCaller(),
                method, requestedIolet, methodParams);
            // A null return is replaced by a message response, so callers always receive a
            // non-null response on success.
            if (response == null) {
              Message message = new Message("Illegal return value:null");
              response = new IoletResponseImpl(message);
            } else if (log.isDebugEnabled()) {
              response.log();
            }
          } catch (InvocationTargetException itex) {
            // Unwrapping lets the error response report the iolet's own exception class and
            // message instead of the reflection wrapper.
            throw itex.getTargetException();
          }
        } finally {
          TimerLogger.exit(block, response);
        }
      }
    } catch (Throwable t) {
      // The message has the form "(EXCEPTION: msg / CODE: code / request / TRACE: trace / THROWN:
      // class)", with the CODE part only for IdeaException.
      String code = null;
      if (t instanceof IdeaException) {
        code = ((IdeaException)t).getCode();
      }

      String requestString = null;
      // Guarded so that a failing toString cannot replace the original throwable; an empty string
      // is used instead.
      try {
        requestString = request.toString();
      } catch (Exception ex) {
        log.ignore("request.toString()", ex);
        requestString = "";
      }

      StringBuilder message = new StringBuilder("(EXCEPTION: ");
      message.append(t.getMessage());
      if (code != null) {
        message.append(" / CODE: ");
        message.append(code);
      }
      message.append(" / ");
      message.append(requestString);
      message.append(" / TRACE: ");
      message.append((String)ioletSession.getValue("trace"));
      message.append(" / THROWN: ");
      message.append(t.getClass().getName());
      message.append(')');
      log.warn("Throwable (Exception/Error) thrown.", t);

      // Uses "no-iolet" when the failure happened before an iolet was resolved.
      RemoteExecutionException reex = new RemoteExecutionException(t.getClass()
          .getName(), message.toString(), StringTool.convertStackTrace(t),
          (requestedIolet != null) ? requestedIolet.getIoletInfo()
              : "no-iolet");
      reex.initCause(t);
      response = new IoletResponseImpl(reex);
    } finally {
      if (disableLicence) {
        CoaLicenseValidator.enabledContext(false);
      }
      // cleanup
      if (requestFromWebserver) {
        // close all db connections not closed (happens in case of
        // an exception)
        TransactionHandlerUtils.resetThreadConnections(Thread.currentThread());
      }
    }

    // A timeout the iolet left as a session attribute is copied to the response and removed, so it
    // is passed on only once.
    if (requestFromWebserver) {
      // timeout config
      String timeoutToBeSet = (String)ioletSession
          .getAttribute("rde-rd:timeoutToBeSet");
      if (timeoutToBeSet != null) {
        response.setParameter("rde-rd:timeoutToBeSet", timeoutToBeSet);
        ioletSession.removeAttribute("rde-rd:timeoutToBeSet");
      }
    }
    log.debug("ServerBroker id={} done", debugId);
    return response;
  }

  // =========================================================================

  /**
   * close the broker session.
   */
  public void close() {
    try {
      log.trace("ServerBroker close");

      int mode = 4;
      ioletSession.destroy(mode);
    } catch (Exception ex) {
      // Exceptions while destroying the session are logged and swallowed, so close never throws.
      log.info("*** ServerBroker close", ex);
    }
  }

  // =========================================================================

  /**
   * destroy session
   *
   */
  public void destroySession() {
    close();
    // After this the broker cannot serve requests: handleRequest would fail on the null session.
    ioletSession = null;
  }

  // =========================================================================
}
