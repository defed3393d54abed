/*
 * Extends the Axis servlet so that web-service calls and the browser pages for them run inside an
 * authenticated session carried in the URL path. service() registers the request thread and
 * records the context and servlet paths. doGet and doPost then strip a leading /SID-… or /XID-…
 * path segment through HttpServletRequestDelegate, check that the session's user has the
 * WebServiceUser role, and handle the login and logout form actions before handing the request to
 * the base servlet. The base servlet calls back into the overridden listing, service-info and WSDL
 * methods, which show a login form when getSessionId finds no id, build HTML forms for trying
 * operations, and rewrite port addresses in generated WSDL. On a valid session,
 * invokeFromMultipart turns a multipart post into a SOAP call, with the uploaded files as
 * attachments.
 */
package de.elvotec.webservice;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.ws.WebServicePortInfo;
import de.elvotec.idea.ws.WebServiceTool;
import de.elvotec.idea.ws.wsdlparser.WSDLParser;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.activation.DataHandler;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.BindingOperation;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.ConfigurationException;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Service;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.transport.http.ServletEndpointContextImpl;
import org.apache.axis.utils.Messages;
import org.apache.axis.utils.XMLUtils;
import org.apache.commons.fileupload.DefaultFileItem;
import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One servlet instance serves all request threads. Per-request data lives in the thread map, the
 * ThreadCenter registration and the wrapped request. contextpath, servletpath and CPS_SERVICES are
 * overwritten by each request in service().
 */
@RevisionInfo(revision = "$Revision: 1.68.2.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class AxisServlet extends org.apache.axis.transport.http.AxisServlet
{
    /**
     * Three loggers for separate categories: Axis-level messages from port reporting, general
     * request and invocation errors, and the web-service flow itself (login, listing, upload,
     * WSDL).
     */
    private static Logger axis_loggingLogger = LoggerFactory.getLogger(BasicLoggerConstants.AXIS_LOGGING);

    private static Logger logLogger = LoggerFactory
            .getLogger(BasicLoggerConstants.LOG);

    private static Logger webservicesLogger = LoggerFactory
            .getLogger(BasicLoggerConstants.WEBSERVICES);

    private static final long serialVersionUID = -6216874375252196940L;

    /**
     * Request parameter names that login() and reportAvailableServices() write into their HTML
     * forms and that doGet, doPost and handleLogin read back, so form field names and these
     * constants must stay in step.
     */
    private static final String PASSWORD_PARAM = "password";

    private static final String LOGINNAME_PARAM = "login";

    private static final String ACTION_PARAM = "action";

    /**
     * Action values that route a request to handleLogout or handleLogin. Any other value, or none,
     * lets the request go on towards Axis.
     */
    private static final String LOGOUT_ACTION = "rde-ws-logout";

    private static final String LOGIN_ACTION = "rde-ws-login";

    // Thread -> SessionId
    private Map<Thread, String> threadToSession = Collections
            .synchronizedMap(new HashMap<Thread, String>());

    /**
     * Defaults that hold only until the first request reaches service(), which overwrites both
     * with that request's context and servlet path. Used to build form actions and listing URLs.
     */
    private String contextpath = "/cps";

    private String servletpath = "/services";

    /**
     * Set once in init() from the transport.name option, falling back to http, and copied into
     * every MessageContext built by createMessageContext.
     */
    private String transportName;

    /**
     * Highlight colour for the URLs and port locations shown in the service listing.
     */
    private static final String PORT_LOCATION_COLOR = "#FF0000";

    /**
     * Handles login and logout actions first, then strips a session segment from the path. A
     * multipart post on a valid session is invoked here; any other request that is not a login or
     * logout goes to the Axis servlet. Exceptions are logged and swallowed, so the client gets
     * only what was written before the failure.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        try
        {
            boolean forwardToAxis = true;
            String sessionId = null;
            String pathInfo = request.getPathInfo();
            String action = request.getParameter(ACTION_PARAM);
            // A login or logout action answers the request itself, so forwarding is switched off
            // and Axis does not also write to the response.
            if (LOGIN_ACTION.equals(action))
            {
                String login = request.getParameter(LOGINNAME_PARAM);
                String password = request.getParameter(PASSWORD_PARAM);
                handleLogin(request, response, login, password);
                forwardToAxis = false;
            }
            else if (LOGOUT_ACTION.equals(action))
            {
                handleLogout(request, response);
                forwardToAxis = false;
            }
            // The path segments /SID-<id> and /XID-<id> carry the session, and both map to an id
            // beginning with S. For example, /XID-ABC/Foo gives sessionId SID-ABC and pathSid
            // XID-ABC.
            if (pathInfo != null
                    && (pathInfo.startsWith("/SID-") || pathInfo
                            .startsWith("/XID-")))
            {
                HttpServletRequestDelegate delegate = new HttpServletRequestDelegate(
                        request);
                // The search starts at index 1 to skip the leading slash. A result of -1 means the
                // session segment is the whole path, as in /SID-ABC.
                int sidEnd = pathInfo.indexOf('/', 1);
                if (sidEnd == -1)
                {
                    sessionId = "S" + pathInfo.substring(2);
                }
                else
                {
                    sessionId = "S" + pathInfo.substring(2, sidEnd);
                }
                // Rebuilds the segment exactly as it appeared in the path, with its S or X prefix,
                // so removeSID can find and cut it.
                String pathSid = pathInfo.charAt(1) + sessionId.substring(1);
                // URI, URL and path info all lose the segment, so Axis sees the plain service
                // path. For example, /cps/services/XID-ABC/Foo becomes /cps/services/Foo.
                delegate.setRequestURI(removeSID(delegate.getRequestURI(),
                        pathSid));
                delegate.setRequestURL(new StringBuilder(removeSID(delegate
                        .getRequestURL().toString(), pathSid)));
                delegate.setPathInfo(removeSID(pathInfo, pathSid));
                // From here on the wrapper stands in for the original request, including in
                // super.doPost.
                request = delegate;

                if (sessionId != null)
                {
                    // Only a session whose user passes validateSession is bound to this thread.
                    // Otherwise the id is dropped, which also rules out the multipart branch
                    // below.
                    if (validateSession(sessionId))
                        threadToSession.put(Thread.currentThread(),
                                sessionId);
                    else
                        sessionId = null;
                }
                // Clears any binding left on this thread when the path names no valid session.
                if (sessionId == null)
                    threadToSession.remove(Thread.currentThread());
                // Multipart uploads are accepted only with a validated session. Without one, the
                // post goes to Axis unchanged.
                if (sessionId != null
                        && request.getContentType() != null
                        && request.getContentType().indexOf(
                                "multipart/form-data") != -1)
                {
                    forwardToAxis = false;
                    invokeFromMultipart(request, response);
                }
            }
            // Reached for plain SOAP posts, posts without a valid session, and sessioned posts
            // that are not multipart, as long as no login or logout action was handled.
            if (forwardToAxis)
            {
                super.doPost(request, response);
            }
        }
        catch (Exception e)
        {
            webservicesLogger.log("AxisServlet.doPost", e); //$NON-NLS-1$
        }
        finally
        {
            // Request threads are reused, so the thread's entry is cleared on every exit path,
            // including after exceptions.
            threadToSession.remove(Thread.currentThread());
        }
    }

    /**
     * Invokes the requested method with the form fields of a multipart request
     * as arguments and the uploaded files as attachments.
     */
    private void invokeFromMultipart(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // Prepares what the base servlet would set up for a POST: a context bound to this engine,
        // with the servlet, request and response properties set.
        AxisEngine engine = getEngine();
        // create the MessageContext for this request
        MessageContext msgContext = createMessageContext(engine, request,
                response);

        // set up to remember the URL string
        String url = request.getRequestURL().toString();
        // TRANS_URL holds the URL after doPost has removed the session segment.
        msgContext.setProperty(MessageContext.TRANS_URL, url);

        PrintWriter writer = response.getWriter();

        // uploaded files are stored in the configured attachments directory
        Object attachmentsDir = engine.getConfig().getGlobalOptions().get(
                "attachments.Directory");
        // Uploads are refused with a ServletException when the attachments.Directory global option
        // is missing or is not an existing directory, because the upload factory below spools
        // large files there.
        boolean attachmentsDirError = false;
        attachmentsDirError = (attachmentsDir == null);
        if (!attachmentsDirError)
        {
            File dir = new File(attachmentsDir.toString());
            attachmentsDirError = !dir.isDirectory();
        }
        if (attachmentsDirError)
        {
            webservicesLogger
                    .log("AxisServlet.invokeFromMultipart: AXIS Configuration failure can not access 'attachments.Directory' in WEB-INF/server-config.wsdd"); //$NON-NLS-1$
            throw new ServletException(
                    "AXIS Configuration failure: can not access 'attachments.Directory' in WEB-INF/server-config.wsdd"); //$NON-NLS-1$
        }

        List items = null;
        try
        {
            FileUpload fu = new FileUpload();
            // Items up to 8000 bytes stay in memory; larger uploads are written to files in the
            // attachments directory, which the finally block deletes.
            fu.setFileItemFactory(new DefaultFileItemFactory(8000, new File(
                    attachmentsDir.toString())));
            items = fu.parseRequest(request);
            String args = ""; //$NON-NLS-1$
            String method = null;

            // Form fields are consumed and removed from the list, so after the loop items holds
            // only the uploaded files, which become the SOAP attachments in list order.
            Iterator itemsIter = items.iterator();
            while (itemsIter.hasNext())
            {
                FileItem item = (FileItem) itemsIter.next();
                if (item.isFormField())
                {
                    String param = item.getFieldName();
                    String value = item.getString();
                    // Only the first field named method, in any case, selects the operation; a
                    // second one is treated as an ordinary argument. Every other field becomes an
                    // XML element with name and value encoded, e.g. name=a<b gives
                    // <name>a&lt;b</name>.
                    if (method == null && param.equalsIgnoreCase("method")) //$NON-NLS-1$
                        method = value;
                    else
                    {
                        String encodedParam = XMLUtils.xmlEncodeString(param);
                        args += "<" + encodedParam + ">" + XMLUtils.xmlEncodeString(value) + "</" + encodedParam + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    }
                    itemsIter.remove();
                }
            }
            // Without a method field the client gets a 400 HTML page built from the Axis message
            // texts, and no call is made.
            if (method == null)
            {
                response.setContentType("text/html"); //$NON-NLS-1$
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                writer.println("<h2>" + Messages.getMessage("error00") + ":  " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + Messages.getMessage("invokeGet00") + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
                writer.println("<p>" + Messages.getMessage("noMethod01") //$NON-NLS-1$ //$NON-NLS-2$
                        + "</p>"); //$NON-NLS-1$
            }
            else
                invokeEndpointFromGet(msgContext, response, writer, method,
                        args, items);
            // Flushes what the invocation or the error page wrote before the finally block deletes
            // spooled files.
            if (writer != null)
                writer.flush();
        }
        catch (FileUploadException ex)
        {
            webservicesLogger
                    .log("AxisServlet.invokeFromMultipart: FileUpload failed", ex); //$NON-NLS-1$
            // The upload cause is only logged here; the IOException carries a fixed message and no
            // cause.
            throw new IOException("FileUpload failed"); //$NON-NLS-1$
        }
        finally
        {
            // Runs even when the call fails and removes each spooled file. In-memory items need no
            // cleanup, and a failed delete is logged without stopping the loop.
            if (items != null)
            {
                Iterator itemsIter = items.iterator();
                while (itemsIter.hasNext())
                {
                    try
                    {
                        FileItem item = (FileItem) itemsIter.next();
                        if (!item.isFormField() && !item.isInMemory())
                        {
                            if (item instanceof DefaultFileItem)
                            {
                                ((DefaultFileItem) item).delete();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        webservicesLogger
                                .log("AxisServlet.invokeFromMultipart: AXIS - cleaning up attachments",
                                        ex);
                    }
                }
            }
        }
    }

    /**
     * Invoke the service given a soap:body element and write the SOAP
     * response.
     */
    protected void invokeEndpointFromGet(MessageContext msgContext,
            HttpServletResponse response, PrintWriter writer, String method,
            String args) throws AxisFault
    {
        // Delegates with no attachments. It has the same parameter list as the base servlet's hook
        // for method invocations from a GET query, so those calls also pass through the response
        // writing below.
        invokeEndpointFromGet(msgContext, response, writer, method, args, null);
    }

    /**
     * Invoke the service given a soap:body element and optional attachments
     * and write the SOAP response.
     */
    protected void invokeEndpointFromGet(MessageContext msgContext,
            HttpServletResponse response, PrintWriter writer, String method,
            String args, List attachments) throws AxisFault
    {
        // Wraps the arguments in an element named after the method inside a SOAP 1.1 envelope. For
        // example, method echo with args <s>hi</s> yields
        // <SOAP-ENV:Body><echo><s>hi</s></echo></SOAP-ENV:Body>. Only the method name is encoded
        // here, so args must already be escaped XML.
        String encodedMethod = XMLUtils.xmlEncodeString(method);
        String body = "<" + encodedMethod + ">" + args + "</" + encodedMethod + ">"; //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        String msgtxt = "<SOAP-ENV:Envelope " + //$NON-NLS-1$
                "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">" + //$NON-NLS-1$
                "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body>" + //$NON-NLS-1$ //$NON-NLS-2$
                "</SOAP-ENV:Envelope>"; //$NON-NLS-1$
        Message responseMsg = null;
        try
        {
            // The envelope text is turned into bytes with the context's configured encoding, so
            // the message parser reads it back with the same encoding.
            ByteArrayInputStream istream = new ByteArrayInputStream(msgtxt
                    .getBytes(XMLUtils.getEncoding(msgContext)));
            AxisEngine engine = getEngine();
            Message msg = new Message(istream, false);
            // Each remaining upload item is read fully into memory with item.get() and attached
            // with its declared content type.
            if (attachments != null && attachments.size() > 0)
            {
                Iterator attachmentsIter = attachments.iterator();
                while (attachmentsIter.hasNext())
                {
                    FileItem item = (FileItem) attachmentsIter.next();
                    AttachmentPart att = msg.createAttachmentPart(new DataHandler(new javax.mail.util.ByteArrayDataSource(item.get(), item.getContentType())));
                    msg.addAttachmentPart(att);
                }
            }
            msgContext.setRequestMessage(msg);

            // The engine runs the target service. A null response message is turned into an
            // exception and handled like any other failure below.
            engine.invoke(msgContext);
            responseMsg = msgContext.getResponseMessage();

            // Disables caching, so a browser that repeats an invocation really reaches the service
            // again.
            response.setHeader("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
            response.setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$

            if (responseMsg == null)
            {
                throw new Exception(Messages.getMessage("noResponse01")); //$NON-NLS-1$
            }
        }
        catch (AxisFault fault)
        {
            // An Axis fault keeps its own HTTP status, with a Basic challenge added for 401, and
            // is serialised as the SOAP fault body.
            processAxisFault(fault);
            configureResponseFromAxisFault(response, fault);
            responseMsg = new Message(fault);
        }
        catch (Exception e)
        {
            // Other failures set status 500. A fault message is built from the exception only if
            // no response message existed yet.
            logLogger.log("AxisServlet.invokeEndpointFromGet", e); //$NON-NLS-1$
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            responseMsg = convertExceptionToAxisFault(e, responseMsg);
        }
        // From here on responseMsg is never null: each path above either has a response or built
        // one from a fault.
        response.setContentType("text/xml"); //$NON-NLS-1$
        String responseString = responseMsg.getSOAPPartAsString();
        boolean outputWritten = false;
        try
        {
            // When the response is the config wrapper, the SOAP text goes to its internal stream
            // as UTF-8 bytes. Otherwise, or if that write throws, the text is printed through the
            // writer.
            if (response instanceof AxisServletConfigAndDelegate.HttpServletResponseWrapper)
            {
                ServletOutputStream stream = ((AxisServletConfigAndDelegate.HttpServletResponseWrapper) response)
                        .getInternalOutputStream();
                stream.write(responseString.getBytes("UTF-8")); //$NON-NLS-1$
                outputWritten = true;
            }
        }
        catch (Exception ex)
        {
            webservicesLogger.log(
                    "AxisServlet.invokeEndpointFromGet: UTF-8 encoding falied", //$NON-NLS-1$
                    ex);
        }
        if (!outputWritten)
            writer.println(responseString);
    }

    /**
     * Maps the fault to an HTTP status through the base servlet. A 401 also gets a Basic challenge
     * header so that browsers prompt for credentials.
     */
    private void configureResponseFromAxisFault(HttpServletResponse response,
            AxisFault fault)
    {
        int status = getHttpServletResponseStatus(fault);
        if (status == HttpServletResponse.SC_UNAUTHORIZED)
            response.setHeader("WWW-Authenticate", "Basic realm=\"AXIS\""); //$NON-NLS-1$ //$NON-NLS-2$
        response.setStatus(status);
    }

    /**
     * Logs the exception. An existing response message is returned unchanged; otherwise a fault
     * message is made from the exception.
     */
    private org.apache.axis.Message convertExceptionToAxisFault(Exception exception,
            org.apache.axis.Message responseMsg)
    {
        logException(exception);
        if (responseMsg == null)
        {
            AxisFault fault = AxisFault.makeFault(exception);
            processAxisFault(fault);
            responseMsg = new Message(fault);
        }
        return responseMsg;
    }

    /**
     * Builds the per-request MessageContext the way the base servlet does, because the multipart
     * path bypasses the base doPost.
     */
    private MessageContext createMessageContext(AxisEngine engine,
            HttpServletRequest req, HttpServletResponse res)
    {
        MessageContext msgContext = new MessageContext(engine);
        msgContext.setTransportName(transportName);
        msgContext.setProperty("jws.classDir", getJWSClassDir());
        msgContext.setProperty("home.dir", getHomeDir());
        msgContext.setProperty("path", req.getServletPath());
        msgContext.setProperty(HTTPConstants.MC_HTTP_SERVLET, this);
        msgContext.setProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST, req);
        msgContext.setProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE, res);
        msgContext.setProperty(HTTPConstants.MC_HTTP_SERVLETLOCATION,
                getWebInfPath());
        msgContext.setProperty(HTTPConstants.MC_HTTP_SERVLETPATHINFO, req
                .getPathInfo());
        // The Authorization header and the client address are copied in so handlers can read them
        // without the servlet request.
        msgContext.setProperty("Authorization", req
                .getHeader("Authorization"));
        msgContext.setProperty("remoteaddr", req.getRemoteAddr());

        ServletEndpointContextImpl sec = new ServletEndpointContextImpl();
        msgContext.setProperty(Constants.MC_SERVLET_ENDPOINT_CONTEXT, sec);

        // getRealPath returns null when the container cannot map the path to a file, and then
        // MC_REALPATH is simply not set.
        String realpath = getServletConfig().getServletContext().getRealPath(
                req.getServletPath());
        if (realpath != null)
            msgContext.setProperty(Constants.MC_REALPATH, realpath);
        msgContext.setProperty(Constants.MC_CONFIGPATH, getWebInfPath());
        return msgContext;
    }

    /**
     * Reads transport.name once at startup; every later MessageContext uses this value.
     */
    @Override
    public void init() throws ServletException
    {
        super.init();
        ServletContext context = getServletConfig().getServletContext();
        transportName = getOption(context, "transport.name", "http");
    }

    /**
     * Unlike doPost, strips the session segment before looking at login and logout actions, so
     * those handlers run against the cleaned request. An invalid session is simply not bound to
     * the thread, and the request still goes to Axis.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        try
        {
            String pathInfo = request.getPathInfo();
            if (pathInfo != null
                    && (pathInfo.startsWith("/SID-") || pathInfo
                            .startsWith("/XID-")))
            {
                // Same session-segment extraction as in doPost. For example, /SID-ABC/Foo leaves
                // path info /Foo and session id SID-ABC.
                HttpServletRequestDelegate delegate = new HttpServletRequestDelegate(
                        request);
                int sidEnd = pathInfo.indexOf('/', 1);
                String sessionId;
                if (sidEnd == -1)
                {
                    sessionId = "S" + pathInfo.substring(2);
                }
                else
                {
                    sessionId = "S" + pathInfo.substring(2, sidEnd);
                }
                String pathSid = pathInfo.charAt(1) + sessionId.substring(1);
                delegate.setRequestURI(removeSID(delegate.getRequestURI(),
                        pathSid));
                delegate.setRequestURL(new StringBuilder(removeSID(delegate
                        .getRequestURL().toString(), pathSid)));
                delegate.setPathInfo(removeSID(pathInfo, pathSid));
                request = delegate;
                if (validateSession(sessionId))
                {
                    threadToSession.put(Thread.currentThread(),
                            sessionId);
                }
            }
            boolean forwardToAxis = true;
            // Parameters are read from the request in use, which is the wrapper when a session
            // segment was removed.
            String action = request.getParameter(ACTION_PARAM);
            if (LOGIN_ACTION.equals(action))
            {
                String login = request.getParameter(LOGINNAME_PARAM);
                String password = request.getParameter(PASSWORD_PARAM);
                handleLogin(request, response, login, password);
                forwardToAxis = false;
            }
            else if (LOGOUT_ACTION.equals(action))
            {
                handleLogout(request, response);
                forwardToAxis = false;
            }
            if (forwardToAxis)
            {
                String queryString = request.getQueryString();
                if (queryString != null)
                    forwardToAxis = true;
            }
            if (forwardToAxis)
            {
                super.doGet(request, response);
            }
        }
        catch (Exception e)
        {
            webservicesLogger.log("AxisServlet.doGet", e); //$NON-NLS-1$
        }
        finally
        {
            // Clears the thread binding on every exit, as in doPost.
            threadToSession.remove(Thread.currentThread());
        }
    }

    /**
     * Invalidates the session of the current requestor, if there is one, then renders the page
     * again through doGet.
     */
    private void handleLogout(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        String sessionId = getSessionId();
        if (sessionId != null)
        {
            try
            {
                // A failed lookup or invalidation is logged, and the logout still completes with
                // the page rendered again.
                WebletSession session = Startup.getDiscoverSingleton().get(WebletSessionPool.class)
                        .getWebletSession(sessionId);
                session.invalidate();
            }
            catch (Exception ex)
            {
                logLogger.log("AxisServlet.handleLogout", ex); //$NON-NLS-1$
            }
        }
        // Drops the thread binding, so the rest of this request no longer counts as inside the
        // ended session.
        threadToSession.remove(Thread.currentThread());

        HttpServletRequestDelegate delegate = new HttpServletRequestDelegate(
                request);
        // Removing the action parameter keeps the nested doGet from calling handleLogout again.
        // Clearing path info drops any service path or session segment.
        delegate.removeParameter(ACTION_PARAM);
        delegate.setPathInfo(null);
        doGet(delegate, response);
    }

    /**
     * Cuts the first occurrence of /sid out of the string and keeps what follows. For example,
     * removeSID("/cps/services/SID-1/Foo", "SID-1") finds sidPos 13 and firstAfterSid 19, and
     * returns /cps/services/Foo. When the segment ends the string, only the prefix remains, so
     * /SID-1 alone becomes the empty string. A string without the segment is returned as is.
     */
    private String removeSID(String stringWithSid, String sid)
    {
        String stringWithoutSid = stringWithSid;
        int sidPos = stringWithSid.indexOf("/" + sid);
        if (sidPos != -1)
        {
            int firstAfterSid = sidPos + sid.length() + 1;
            stringWithoutSid = stringWithSid.substring(0, sidPos);
            if (firstAfterSid < stringWithSid.length())
                stringWithoutSid = stringWithoutSid
                        + stringWithSid.substring(firstAfterSid);
        }
        return stringWithoutSid;
    }

    /**
     * Creates a fresh session and checks the credentials through an AuthenticateUser iolet call.
     * On success it re-enters doGet with the new session id in the path; on any failure it shows
     * the login form again.
     */
    private void handleLogin(HttpServletRequest request,
            HttpServletResponse response, String login, String password)
            throws Exception
    {
        boolean loginFailed = true;
        WebletSession session = null;
        try
        {
            webservicesLogger
                    .log("AxisServlet.handleLogin: AXIS admin user login / user='{}'", login); //$NON-NLS-1$
            HttpServletRequestDelegate requestDelegate = new HttpServletRequestDelegate(
                    request);
            requestDelegate.setPathInfo(WSIoletCall
                    .webserviceWebletPathInfo(requestDelegate.getPathInfo()));
            session = Startup.getDiscoverSingleton().get(WebletSessionPool.class).createWebletSession(
                    WebletSessionPoolType.XMAPS, requestDelegate, null, true);
            // Marks the session as a web-service requestor and keeps it out of cluster replication
            // before any credential check.
            session.getSessionUserData().setRequestorType(
                            Requestor.RequestorType.WS);
            DSHelperProvider.get(WebletSessionHelper.class).setNonClusterReplicatable(session);

            // A null login skips authentication and leaves loginFailed true, so the form is shown
            // again and the session is discarded.
            if (login != null)
            {
                User authUser = BAO.User().newUser(login);
                IoletRequest ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.IAUTH,
                        "AuthenticateUser", authUser); //$NON-NLS-1$
                // The password and, when known, the client address are passed as named parameters
                // of the authentication request.
                ioletRequest.setParameter("txPassword", password); //$NON-NLS-1$
                String remoteIp = request.getRemoteAddr();
                if (remoteIp != null)
                {
                    ioletRequest.setParameter("remote_ip", remoteIp); //$NON-NLS-1$
                }
                IoletResponse ioletResponse = session
                        .executeIoletRequest(ioletRequest);
                Serializable responseValue = ioletResponse.getValue();
                // Success needs a User back that is not anonymous. Any other value, including
                // null, counts as a failed login.
                if (responseValue instanceof User)
                {
                    authUser = (User) responseValue;
                    if (!BAO.User().isAnonymous(authUser))
                    {
                        // The authenticated user is fixed into the session's user data, which
                        // wraps the data set up above.
                        session.setSessionUserData(new SessionFixUserData(
                                authUser, session.getSessionUserData()));
                        loginFailed = false;
                        // The nested doGet gets a request without the action, login and password
                        // parameters, so it cannot loop back into handleLogin and the password is
                        // not passed on. Its path info is / followed by the session id.
                        HttpServletRequestDelegate delegate = new HttpServletRequestDelegate(
                                request);
                        delegate.removeParameter(ACTION_PARAM);
                        delegate.removeParameter(LOGINNAME_PARAM);
                        delegate.removeParameter(PASSWORD_PARAM);
                        delegate.setPathInfo("/" + session.getId());
                        doGet(delegate, response);
                    }
                }
            }
            if (loginFailed)
            {
                webservicesLogger
                        .log("AxisServlet.handleLogin: AXIS admin - login failed / user='{}'", login); //$NON-NLS-1$
                // The form is filled again with the login name that was tried, plus an error line.
                login(response, response.getWriter(), login, true);
            }
            else
                webservicesLogger
                        .log("AxisServlet.handleLogin: AXIS admin - login ok / user='{}'", login); //$NON-NLS-1$
        }
        finally
        {
            // Any exception also leaves loginFailed true, so the new session, if one was created,
            // is invalidated whenever login did not succeed.
            if (loginFailed && session != null)
                session.invalidate();
        }
    }

    /**
     * A session counts only if it exists in the XMAPS pool and its user is present, not anonymous
     * and has the role WebServiceUser. An unknown id gives false.
     */
    private boolean validateSession(String sessionId)
    {
        boolean isValid = false;
        WebletSession session = Startup.getDiscoverSingleton().get(WebletSessionPool.class)
                .getWebletSession(WebletSessionPoolType.XMAPS, sessionId, true);
        if (session != null)
        {
            User user = session.getSessionUserData().getUser();
            isValid = (user != null && !BAO.User().isAnonymous(user) && user
                    .hasRole("WebServiceUser"));
        }
        return isValid;
    }

    /**
     * Process a browser GET or POST..
     * 
     * Print a list of available services.
     */
    protected void reportAvailableServices(HttpServletResponse response,
            PrintWriter writer, HttpServletRequest request)
            throws ConfigurationException, AxisFault
    {
        // No requestor id means no session, and the login form replaces the listing.
        String sessionId = getSessionId();
        if (sessionId == null)
        {
            login(response, writer, "", false);
        }
        else
        {
            Iterator<ServiceDesc> i = null;
            webservicesLogger
                    .log("AxisServlet.reportAvailableServices: AXIS report available services"); //$NON-NLS-1$
            response.setHeader("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
            response.setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
            response.setContentType("text/html"); //$NON-NLS-1$
            writer.println("<h2>Open Text Delivery Server Web Services:</h2>"); //$NON-NLS-1$

            AxisEngine engine = getEngine();
            if (engine != null)
            {
                try
                {
                    webservicesLogger
                            .log("AxisServlet.reportAvailableServices: AXIS getDeployedServices"); //$NON-NLS-1$
                    i = engine.getConfig().getDeployedServices();
                }
                catch (ConfigurationException c)
                {
                    // A configuration error that wraps an AxisFault is rethrown as that fault; any
                    // other is rethrown as is. Both are logged first.
                    if (c.getContainedException() instanceof AxisFault)
                    {
                        webservicesLogger
                                .log("AxisServlet.reportAvailableServices: AXIS ConfigurationException", //$NON-NLS-1$
                                        c.getContainedException());
                        throw (AxisFault) c.getContainedException();
                    }
                    webservicesLogger
                            .log("AxisServlet.reportAvailableServices: AXIS ConfigurationException", //$NON-NLS-1$
                                    c);
                    throw c;
                }

                // Services are sorted by name through a TreeMap, so the listing is alphabetical;
                // two services with the same name would leave only the last one.
                SortedMap<String, ServiceDesc> servicesByName = new TreeMap<String, ServiceDesc>();
                while (i.hasNext())
                {
                    ServiceDesc sd = i.next();
                    servicesByName.put(sd.getName(), sd);
                }
                i = servicesByName.values().iterator();
                webservicesLogger
                        .log("AxisServlet.reportAvailableServices: AXIS list services ..."); //$NON-NLS-1$
                // webappbase is built from the current request. baseURL starts from it and is
                // shown as the Current Request-URL line before it may be replaced below.
                String webappbase = getRequestWebappBase(request);
                String baseURL = webappbase + servletpath + "/";
                writer.println("<ul>");
                // The logout button posts action rde-ws-logout to the servlet root, which doPost
                // routes to handleLogout.
                writer.println("<form action=\"" + contextpath + servletpath
                        + "\" method=\"post\">");
                writer
                        .println("<input type=\"hidden\" name=\"action\" value=\""
                                + LOGOUT_ACTION + "\"/>");
                writer.println("<li><input type=\"submit\" value=\"Logout\"/></li>");
                writer.println("</form>");
                writer
                        .println("<li><b>Current Request-URL:</b> '"
                                + "<font color="
                                + PORT_LOCATION_COLOR
                                + ">"
                                + baseURL
                                + "</font>"
                                + "'</li>");
                // When a webapp base is configured, the WSDL and source links below use it instead
                // of the request's base; null keeps the request's base.
                String configuredWebappbase = getWebappBase(request);
                if (configuredWebappbase != null)
                    baseURL = configuredWebappbase + servletpath + "/";

                writer
                        .println("<li><b>Configured WebappBase:</b> '"
                                + "<font color="
                                + PORT_LOCATION_COLOR
                                + ">"
                                + configuredWebappbase
                                + "</font>"
                                + "'<br/><small>From Configuration: reddot.webservices.host & reddot.webservices.port <br/>Defaults to Current Request-URL (if not set)</small></li>");

                while (i.hasNext())
                {
                    ServiceDesc sd = i.next();
                    String name = sd.getName();
                    String wsdlUrl = baseURL + name + "?wsdl";
                    String wsdlUrlWithSession = baseURL + sessionId + "/" + name
                            + "?wsdl";
                    webservicesLogger
                            .log("AxisServlet.reportAvailableServices: AXIS service '{}' get WSDL '{}'", //$NON-NLS-1$
                                    name, wsdlUrlWithSession);
                    WSDLParser wsdlParser = (WSDLParser) WebServiceTool
                            .getWsdl(wsdlUrlWithSession, false, null, null);
                    // A WSDL that cannot be fetched or parsed gives an entry with only the service
                    // name and the URL without session.
                    if (wsdlParser == null
                            || !WebServiceTool.isWsdlValid(wsdlParser))
                    {
                        webservicesLogger
                                .log("AxisServlet.reportAvailableServices: AXIS WSDL - can not access wsdl or parsing Error ... url:{}",
                                        wsdlUrl);
                        StringBuilder sb = new StringBuilder();
                        sb.append("<li><b>").append(name).append("</b>")
                                .append(
                                        "can not access url or wsdl is not parsable - url:")
                                .append(wsdlUrl).append("</li>");
                        writer.println(sb.toString());
                    }
                    else
                    {
                        webservicesLogger
                                .log("AxisServlet.reportAvailableServices: AXIS report service '{}'", //$NON-NLS-1$
                                        name);
                        Map portMap = WebServiceTool.getServicePorts(wsdlParser);
                        // Services whose WSDL declares no ports are logged but produce no list
                        // entry.
                        if (!portMap.isEmpty())
                        {
                            StringBuilder sb = new StringBuilder();
                            sb
                                    .append("<li><b>")
                                    .append(name)
                                    .append("</b>")
                                    .append("<ul>")

                                    .append("<li><a href=\"")
                                    .append(webappbase)
                                    .append("/rde/xproject/")
                                    .append(sessionId)
                                    .append("/online/help?txHelpID=")
                                    .append(sd.getProperty("helpID"))
                                    .append("\">Documentation</a></li>")

                                    .append("<li>WSDL-URL: <a href=\"")
                                    .append(wsdlUrl).append("\">").append(
                                            wsdlUrl).append("</a></li>");
                            // Source example links appear only for the types whose files pass
                            // checkSourceAvailable.
                            boolean javaSourceAvailable = checkSourceAvailable(
                                    name, "java");
                            boolean vbSourceAvailable = checkSourceAvailable(
                                    name, "bas");
                            if (javaSourceAvailable || vbSourceAvailable)
                            {
                                sb.append("<li>Soucrecode examples: ");
                                if (vbSourceAvailable)
                                {
                                    sb
                                            .append("<a href=\"")
                                            .append(baseURL)
                                            .append(sessionId)
                                            .append("/")
                                            .append(name)
                                            .append(
                                                    "?src&type=bas\">Visual Basic<a> (MS Soap Toolkit 3) ");
                                }
                                if (javaSourceAvailable)
                                {
                                    sb
                                            .append("<a href=\"")
                                            .append(baseURL)
                                            .append(sessionId)
                                            .append("/")
                                            .append(name)
                                            .append(
                                                    "?src&type=java\">Java</a> (AXIS Client Framework) ");
                                }
                            }

                            sb.append("<li>Ports:<ul>");

                            // Each port adds its location and method list through
                            // reportServicePort.
                            Iterator portIterator = portMap.values().iterator();
                            while (portIterator.hasNext())
                            {
                                WebServicePortInfo portinfo = (WebServicePortInfo) portIterator
                                        .next();
                                reportServicePort(sb, name, sessionId,
                                        wsdlParser, portinfo);
                            }
                            sb.append("</ul></li></ul></li>");
                            writer.println(sb.toString());
                        }
                        else
                        {
                            webservicesLogger
                                    .log("AxisServlet.reportAvailableServices: AXIS no port service '{}'", //$NON-NLS-1$
                                            name);
                        }
                    }
                    // The blank break is printed after every service, including those that were
                    // skipped.
                    writer.println("<br /><br />");
                }
                writer.println("</ul>");
            }
            else
            {
                writer.println("An error occured creating the Web Service List !!"); //$NON-NLS-1$
            }
        }
        writer.flush();
    }

    /**
     * Both the source and its HTML view must exist under var/webservices: for bas, <name>.bas and
     * <name>.bas.html; for java, <name>.zip and <name>.java.html. Any other type leaves the files
     * null and returns false.
     */
    private boolean checkSourceAvailable(String name, String type)
    {
        File sourceFile = null;
        File sourceFileHtml = null;
        String baseDir = FileNames.getVarDir() + File.separator + "webservices"
                + File.separator + name;
        if (type.equals("bas"))
        {
            sourceFile = new File(baseDir + ".bas");
            sourceFileHtml = new File(baseDir + ".bas.html");
        }
        else if (type.equals("java"))
        {
            sourceFile = new File(baseDir + ".zip");
            sourceFileHtml = new File(baseDir + ".java.html");
        }
        return (sourceFile != null && sourceFileHtml != null
                && sourceFile.exists() && sourceFileHtml.exists());
    }

    /**
     * Writes one port's location, a test link with the session id inserted, and its operations. If
     * the Axis client Service cannot be built from the WSDL, the error is logged and nothing is
     * added for the port.
     */
    private void reportServicePort(StringBuilder sb, String serviceName,
            String sessionId, WSDLParser wsdlParser, WebServicePortInfo info)
    {
        String serviceUrl = info.getServiceUrl();

        String serviceLink = insertSessionId(serviceUrl, sessionId);
        Service service = null;
        try
        {
            service = new Service(wsdlParser, info.getServiceName());
        }
        catch (ServiceException ex)
        {
            axis_loggingLogger.log(
                    "AxisServlet.reportServicePort: Generate Web Service List (cps/services)", ex);
        }
        if (service != null)
        {
            boolean isDynamic = false;
            // The dynamic flag is read from a session attribute that processWsdlRequest sets. It
            // is true only when the attribute holds Boolean.TRUE; a missing session or attribute
            // means false.
            WebletSession ws = getWebletSession();
            if (ws != null)
            {
                String dynamicMarker = WS_DYNAMIC_MARKER + info.getPortName();
                Boolean dynamicBool = (Boolean) ws.getAttribute(dynamicMarker);
                isDynamic = (dynamicBool != null && dynamicBool
                        .equals(Boolean.TRUE));
            }
            // A dynamic port is reported as having an empty location in the stored WSDL that is
            // filled in from the current request.
            if (isDynamic)
            {
                sb
                        .append("<li>Port Location (from var/webservices/")
                        .append(serviceName)
                        .append(
                                ".wsdl) *with adjusted context path and dynamic webapp base: '' &lt;empty&gt;<br /> => <font color=")
                        .append(PORT_LOCATION_COLOR).append(">")
                        .append(serviceUrl).append("</font>")
                        .append(" (<a href=\"").append(serviceLink).append(
                                "\">Test Service</a>)").append("</li>");
                sb.append("<li><font color=").append(PORT_LOCATION_COLOR)
                        .append(
                                ">Empty Port Location => Port Location is dynamically changed to match the current request (see above)</font></li>");

            }
            else
            {
                sb.append("<li>Port Location (from var/webservices/").append(
                        serviceName).append(
                        ".wsdl) *with adjusted context path and webapp base: <br /> '").append(
                        serviceUrl).append("'")
                        .append(" (<a href=\"").append(serviceLink).append(
                                "\">Test Service</a>)").append("</li>");
            }

            // Each operation is shown as a signature built from its parameters. A null operation
            // list leaves the Methods entry out.
            List<BindingOperation> opList = info.getOperations();
            if (opList != null)
            {
                sb.append("<li>Methods:<ul>");
                Iterator<BindingOperation> itor = opList.iterator();
                while (itor.hasNext())
                {
                    BindingOperation op = itor.next();
                    List parameters = WebServiceTool.getOperationParameters(op,
                            service, info.getPortName());
                    sb.append("<li>").append(
                            createOperationSignature(op.getName(), parameters))
                            .append("</li>");
                }
                sb.append("</ul></li>");
            }
        }
    }

    /**
     * Starts with a trailing slash, but service() overwrites it on each request with the context
     * path, minus its leading slash, plus the servlet path, e.g. cps/services. Because it is
     * static, the value is shared by all instances and threads.
     */
    private static String CPS_SERVICES = "cps/services/";

    /**
     * Prefix of the session attribute that records whether a port's WSDL location was filled in
     * from the request.
     */
    private static final String WS_DYNAMIC_MARKER = "rde-ws-dynamic-url-";

    /**
     * Global Axis option whose non-blank value becomes the prefix for empty WSDL port locations.
     */
    private static final String WEB_SERVICE_PORT_URL_OPTION = "WebServicePortURL";

    private String insertSessionId(String serviceUrl, String sessionId)
    {
        int cpsServicesIndex = serviceUrl.indexOf(CPS_SERVICES);
        if (cpsServicesIndex != -1)
        {
            StringBuilder sb = new StringBuilder();
            sb
                    .append(serviceUrl.substring(0, cpsServicesIndex))
                    .append(CPS_SERVICES).append("/").append(sessionId)
                    .append(
                            serviceUrl.substring(cpsServicesIndex
                                    + CPS_SERVICES.length()));
            serviceUrl = sb.toString();
        }
        return serviceUrl;
    }

    /**
     * Renders name( p1, p2 ) as HTML, where each parameter is an array whose first two entries are
     * shown in two grey shades. An empty list gives name(). Once roughly 80 visible characters
     * have built up since the last break, the next separator is preceded by an indented line
     * break.
     */
    private String createOperationSignature(String operationName,
            List parameters)
    {
        StringBuilder result = new StringBuilder();
        result.append("").append(operationName).append("(");
        int len = 0;
        Iterator itor = parameters.iterator();
        if (itor.hasNext())
        {
            result.append(" ");
            do
            {
                String[] param = (String[]) itor.next();
                result.append("<font color=\"#A0A0A0\"><i>").append(param[0])
                        .append("</i></font>").append(" <font color=\"#707070\">")
                        .append(param[1]).append("</font>");
                // Adds a fixed 65 per parameter as an allowance for the font markup, so
                // result.length() - len approximates the visible text. After a break, len is reset
                // to the full length and counting starts over.
                len += 65;
                if (itor.hasNext())
                {
                    if (result.length() - len > 80)
                    {
                        result.append("<br />&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                        len = result.length();
                    }
                    result.append(", ");
                }
            }
            while (itor.hasNext());
            result.append(" ");
        }
        result.append(")");
        return result.toString();
    }

    /**
     * returns the configured webapp base, see DSWSDLHandler
     */
    protected String getWebappBase(HttpServletRequest request)
    {
        // The listing treats a null result as no configured base and keeps the request's own base.
        return DSWSDLHandler.getWebappBase(request);
    }

    /**
     * returns scheme://server:port/contextpath of the current request
     * 
     * @param request
     * @return
     */
    protected String getRequestWebappBase(HttpServletRequest request)
    {
        StringBuilder baseURL = new StringBuilder(128);
        baseURL.append(request.getScheme());
        baseURL.append("://");
        baseURL.append(request.getServerName());
        if (request.getServerPort() != 80)
        {
            baseURL.append(":");
            baseURL.append(request.getServerPort());
        }
        baseURL.append(request.getContextPath());
        return baseURL.toString();
    }

    /**
     * Without a session the login form is shown. Otherwise each operation gets its own form, with
     * one input per parameter and an Invoke button that submits the field values plus a hidden
     * method field.
     */
    protected void reportServiceInfo(HttpServletResponse response,
            PrintWriter writer, SOAPService service, String serviceName)
    {
        if (getSessionId() == null)
        {
            login(response, writer, "", false);
        }
        else
        {
            boolean hasAttachments = false;
            SimpleDateFormat sdf = null;
            response.setContentType("text/html"); //$NON-NLS-1$
            writer.println("<h1>" + service.getName() + "</h1>"); //$NON-NLS-1$ //$NON-NLS-2$

            writer.println("<table border=\"0\">");
            ServiceDesc serviceDesc = service.getServiceDescription();
            List<OperationDesc> operations = serviceDesc.getOperations();
            if (operations != null)
            {
                Iterator<OperationDesc> opIterator = operations.iterator();
                while (opIterator.hasNext())
                {

                    OperationDesc opDesc = opIterator.next();
                    StringBuilder sb = new StringBuilder();
                    // The hidden method field names the operation; for multipart forms
                    // invokeFromMultipart picks it up as the method field.
                    sb.append("<tr><td align=\"left\" colspan=\"2\" width=\"1%\"><b>")
                            .append(opDesc.getName()).append(":</b></td>")
                            .append(
                                    "<td colspan=\"2\" width=\"1%\" align=\"right\" >")
                            .append(
                                    "<input type=\"submit\" value=\"Invoke\">")
                            .append(
                                    "<input type=\"hidden\" name=\"method\" value=\"")
                            .append(opDesc.getName()).append("\"/>").append(
                                    "</td><td width=\"100%\">&nbsp</td></tr>");

                    List list = opDesc.getParameters();
                    Iterator itor = list.iterator();
                    while (itor.hasNext())
                    {
                        ParameterDesc pDesc = (ParameterDesc) itor.next();
                        String typeName = pDesc.getTypeQName().getLocalPart();
                        String example = "";
                        String fieldType = "text";
                        // dateTime inputs are prefilled with the current time in the pattern
                        // yyyy-MM-dd'T'HH:mm:ss.SSS. The formatter is created once per page, on
                        // first use.
                        if (typeName.equals("dateTime"))
                        {
                            typeName = "dateTime" + "<br />"
                                    + "CCYY-MM-DDThh:mm:ss.ms";
                            if (sdf == null)
                            {
                                sdf = new SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ss.SSS");
                            }
                            example = sdf.format(new Date());
                            fieldType = "text";
                        }
                        else if (typeName.equals("octetstream"))
                        {
                            // An octetstream parameter becomes a file input and makes the form
                            // multipart, which doPost hands to invokeFromMultipart on a valid
                            // session.
                            fieldType = "file";
                            typeName = "File-Upload";
                            hasAttachments = true;
                        }
                        else if (typeName.equals("boolean"))
                        {
                            typeName = "boolean" + "<br />" + Boolean.TRUE
                                    + "/" + Boolean.FALSE;
                        }

                        String specialFieldParamName = "showAs_"
                                + opDesc.getName() + "_" + pDesc.getName();
                        String specialFieldParam = (String) serviceDesc
                                .getProperty(specialFieldParamName);
                        if (specialFieldParam != null
                                && specialFieldParam.equals("textArea"))
                        {
                            sb
                                    .append("<tr><td width=\"1%\">")
                                    .append(pDesc.getName())
                                    .append(
                                            "</td><td colspan=\"2\"><textarea rows=\"6\" name=\"")
                                    .append(pDesc.getName()).append("\"></textarea>")
                                    .append("</td><td width=\"1%\" align=\"center\"><small>(")
                                    .append(typeName).append(")</small></td><td>")
                                    .append("</td></tr>");
                        }
                        else
                        {
                            sb.append("<tr><td width=\"1%\">").append(
                                    pDesc.getName()).append(
                                    "</td><td colspan=\"2\"><input name=\"")
                                    .append(pDesc.getName()).append("\" type=\"")
                                    .append(fieldType).append("\" value=\"")
                                    .append(example).append("\"/>").append(
                                            "</td><td width=\"1%\" align=\"center\"><small>(")
                                    .append(typeName).append(")</small></td><td>")
                                    .append("</td></tr>");
                        }
                    }

                    // When <operation>_allowsUnreferencedAttachments is the string true, an extra
                    // file field unrefAtt01 is added and the form becomes multipart.
                    String allowsUnreferencedAttachments = (String) serviceDesc
                            .getProperty(opDesc.getName()
                                    + "_allowsUnreferencedAttachments");
                    if (allowsUnreferencedAttachments != null
                            && "true".equals(allowsUnreferencedAttachments))
                    {
                        hasAttachments = true;
                        sb
                                .append(
                                        "<tr><td width=\"1%\"><i>Unreferenced Attachment</i>")
                                .append("</td><td colspan=\"2\"><input name=\"unrefAtt01\" type=\"file\" />")
                                .append("</td><td width=\"1%\" align=\"center\"><small>(File-Upload)</small></td>")
                                .append("<td></td></tr>");
                    }
                    // Each operation's block closes its own form before the separator row, so each
                    // Invoke button submits only that operation's fields.
                    sb.append("</form>");
                    sb.append("<tr><td colspan=\"4\"><hr /></td><td></td></tr>");

                    // The opening form tag is inserted at the front only now, because whether a
                    // multipart POST is needed is known only after all parameters were scanned.
                    // Otherwise it is a GET form, whose fields become the query string.
                    if (hasAttachments)
                        sb
                                .insert(0,
                                        "<form method=\"post\" action=\"\" enctype=\"multipart/form-data\">");
                    else
                        sb.insert(0, "<form method=\"get\" action=\"\">");
                    writer.println(sb.toString());
                }
            }
            writer.println("</table>");
        }
        writer.flush();
    }

    /**
     * Writes the login page. Its form posts action rde-ws-login with login and password to the
     * servlet root, which doPost routes to handleLogin.
     */
    private void login(HttpServletResponse response, PrintWriter writer,
            String lastLogin, boolean loginError)
    {
        response.setContentType("text/html"); //$NON-NLS-1$
        writer.println("<h2>Open Text Delivery Server Web Services:</h2>"); //$NON-NLS-1$
        writer.println("Please logon. <br /><br />");
        if (loginError)
        {
            writer
                    .println("<font color=#900000>Login failed \u00ef\u00bf\u00bd User/Password may be incorrect or your role does not authorize you to access this page!</font><br /><br />");
        }
        writer
                .println("<form action=\"" + contextpath + servletpath + "\" method=\"post\"/>");
        writer.println("<input type=\"hidden\" name=\"action\" value=\""
                + LOGIN_ACTION + "\"/>");
        // The previous login name is entity-encoded before it goes into the value attribute; the
        // password field is always written empty.
        String encodeLogin = StringUtils.replaceBasicEntities(lastLogin);
        writer.println("<table><tr><td>login:</td>" + "<td><input type=\"text\" name=\""
                + LOGINNAME_PARAM + "\" value=\"" + encodeLogin + "\"/></td></tr>");
        writer.println("<tr><td>password:</td>"
                + "<td><input type=\"password\" name=\"" + PASSWORD_PARAM
                + "\" value=\"\"/></td></tr>");
        writer
                .println("<tr><td colspan=\"2\"><input type=\"submit\" value=\"Login\"/></td></tr>");
        writer.println("</form>");
        writer.flush();
    }

    /**
     * Reads the id of the requestor registered for the current thread in ThreadCenter, or null
     * when no requestor is set.
     */
    private String getSessionId()
    {
        String result = null;
        ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo();
        if (threadInfo.getRequestor() != null)
        {
            result = threadInfo.getRequestor().getId();
        }
        return result;
    }

    /**
     * Looks the requestor id up in the XMAPS session pool; returns null when there is no id.
     */
    private WebletSession getWebletSession()
    {
        WebletSession result = null;
        String sessionId = getSessionId();
        if (sessionId != null)
        {
            result = Startup.getDiscoverSingleton().get(WebletSessionPool.class).getWebletSession(
                WebletSessionPoolType.XMAPS, sessionId, true);
        }
        return result;
    }

    /**
     * Process a browser GET or POST for a WSDL
     * 
     * Generate the WSDL of the requested service, adjust its port addresses
     * and return it.
     */
    protected void processWsdlRequest(MessageContext msgContext,
            HttpServletResponse response, PrintWriter writer) throws AxisFault
    {
        // Generates the WSDL, fixes its port addresses, records in the session whether an empty
        // address was filled from the request, and writes the document.
        AxisEngine engine = getEngine();
        try
        {
            engine.generateWSDL(msgContext);

            Document doc = (Document) msgContext.getProperty("WSDL"); //$NON-NLS-1$
            // replaceAddress returns true when at least one soap:address had an empty location.
            // The result is stored as a Boolean session attribute under the marker plus the target
            // service name, so the listing can show the port as dynamic.
            if (replaceAddress(doc, (String) msgContext
                    .getProperty(MessageContext.TRANS_URL), msgContext
                    .getService().getName(),
                    (HttpServletRequest) msgContext
                            .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST)))
            {
                WebletSession ws = getWebletSession();
                if (ws != null)
                    ws.setAttribute(WS_DYNAMIC_MARKER
                            + msgContext.getTargetService(), Boolean.TRUE);
            }
            else
            {
                WebletSession ws = getWebletSession();
                if (ws != null)
                    ws.setAttribute(WS_DYNAMIC_MARKER
                            + msgContext.getTargetService(), Boolean.FALSE);
            }
            if (doc != null)
            {
                response.setContentType("text/xml"); //$NON-NLS-1$
                XMLUtils.DocumentToWriter(doc, writer);
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log
                            .debug("AxisServlet.processWsdlRequest: failed to create WSDL"); //$NON-NLS-1$
                }
                reportNoWSDL(response, writer, "noWSDL02", null);
            }
        }
        catch (AxisFault e)
        {
            // Only a missing-service fault is answered here, with a 404 and the Axis no-WSDL page;
            // any other fault propagates to the caller.
            if (!e.getFaultCode().equals(Constants.QNAME_NO_SERVICE_FAULT_CODE))
            {
                throw e;
            }
            processAxisFault(e);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            reportNoWSDL(response, writer, "noWSDL01", e);
        }
    }

    private boolean replaceAddress(Document doc, String requestUrl,
            String serviceName, HttpServletRequest request)
    {
        boolean replace = false;
        try
        {
            String portUrlOption = (String) getEngine().getConfig()
                    .getGlobalOptions().get(WEB_SERVICE_PORT_URL_OPTION);
            if (portUrlOption != null)
            {
                portUrlOption = portUrlOption.trim();
                if (portUrlOption.length() > 0)
                    requestUrl = portUrlOption + serviceName;
            }
        }
        catch (Exception ex)
        {
            webservicesLogger.info(
                            "AxisServlet.replaceAddress",
                            ex);
        }
        // DOM getAttribute returns an empty string for a missing attribute, so an absent location
        // is handled like an empty one.
        NodeList addressElements = doc.getElementsByTagNameNS(
                "http://schemas.xmlsoap.org/wsdl/soap/", "address"); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < addressElements.getLength(); i++)
        {
            Element element = (Element) addressElements.item(i);
            String location = element.getAttribute("location"); //$NON-NLS-1$
            if (location != null)
            {
                location = location.trim();
                if (location.length() == 0)
                {
                    element.setAttribute("location", requestUrl); //$NON-NLS-1$
                    replace = true;
                }
                else
                {
                    requestUrl = getWebappBase(request)
                            + servletpath + request.getPathInfo();
                    element.setAttribute("location", requestUrl); //$NON-NLS-1$
                }
            }
        }
        return replace;
    }

    /**
     * Registers the request thread and remembers context and servlet path
     * for each Servlet-Request
     * 
     */
    @Override
    protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        // Tags log output with the client address and registers this thread with a web-service
        // requestor for the whole request.
        logLogger.mdcSet("remoteIp", request.getRemoteAddr());
        ThreadCenter center = ThreadCenter.getInstance();
        center.registerThread(ThreadInfo.EntryPoint.SERVLET,
                new RequestorImpl("SID-AXIS", "service", Requestor.RequestorType.WS));
        try
        {
            // These are instance fields shared by all concurrent requests. Each request overwrites
            // them before the base servlet calls back into the page methods that read them.
            contextpath = request.getContextPath();
            servletpath = request.getServletPath();

            // Builds CPS_SERVICES without a leading slash; for example, /cps and /services give
            // cps/services.
            if (contextpath.startsWith("/"))
                CPS_SERVICES = contextpath.substring(1) + servletpath;
            else
                CPS_SERVICES = contextpath + servletpath;

            super.service(request, response);
        }
        finally
        {
            // Unregistering in finally ensures the reused thread does not keep this request's
            // registration.
            center.unregisterThread();
        }
    }

    /**
     * delegate to allow request modifications
     * 
     * 
     */
    @RevisionInfo(revision = "$Revision: 1.68.2.1 $", name = "$Name: 11.0.0.329_201201102318 $")
    public static class HttpServletRequestDelegate extends
            HttpServletRequestWrapper
    {
        /**
         * Overrides kept here take precedence over the wrapped request. pathInfo starts as the
         * original value and may be set to null.
         */
        private String pathInfo;

        /**
         * A copy of the original parameter map, so removeParameter changes only this wrapper and
         * not the wrapped request.
         */
        private Map<String, String[]> parameter;

        /**
         * Header overrides set through setHeader. Names match exactly here, while servlet header
         * lookup ignores case.
         */
        private Map<String, String> header;

        /**
         * constructor
         * 
         * @param request
         */
        public HttpServletRequestDelegate(HttpServletRequest request)
        {
            super(request);
            pathInfo = request.getPathInfo();
            parameter = new HashMap<String, String[]>(request.getParameterMap());
            header = new HashMap<String, String>();
        }

        /**
         * set pathInfo
         * 
         * @param pathInfo
         */
        public void setPathInfo(String pathInfo)
        {
            this.pathInfo = pathInfo;
        }

        /**
         * get Header
         * 
         * @return Header
         */
        @Override
        public String getHeader(String name)
        {
            // An overridden header wins; otherwise the wrapped request answers.
            String result = header.get(name);
            if (result == null)
            {
                result = super.getHeader(name);
            }
            return result;
        }

        /**
         * set Header
         * 
         * @param name
         * @param value
         */
        public void setHeader(String name, String value)
        {
            header.put(name, value);
        }

        /**
         * get PathInfo
         * 
         * @return PathInfo
         */
        @Override
        public String getPathInfo()
        {
            return pathInfo;
        }

        /**
         * null means not overridden, and getRequestURI then falls through to the wrapped request.
         */
        private String requestURI = null;

        /**
         * set RequestURI
         * 
         * @param requestURI
         */
        public void setRequestURI(String requestURI)
        {
            this.requestURI = requestURI;
        }

        /**
         * get RequestURI
         * 
         * @return RequestURI
         */
        @Override
        public String getRequestURI()
        {
            String result = requestURI != null ? requestURI : super
                    .getRequestURI();
            return result;
        }

        /**
         * null means not overridden, and getRequestURL then falls through to the wrapped request.
         */
        private StringBuilder requestURL = null;

        /**
         * set requestURL
         * 
         * @param requestURL
         */
        public void setRequestURL(StringBuilder requestURL)
        {
            this.requestURL = requestURL;
        }

        /**
         * get requestURL
         * 
         * @return requestURL
         */
        @Override
        public StringBuffer getRequestURL()
        {
            // A new StringBuffer is returned on each call, so a caller that appends to it does not
            // change the stored URL.
            StringBuffer result = requestURL != null ? new StringBuffer()
                    .append(requestURL) : super.getRequestURL();
            return result;
        }

        /**
         * get Parameter
         * 
         * @param name
         */
        @Override
        public String getParameter(String name)
        {
            // Returns the first value, or null when the parameter is absent or has no values.
            String[] values = parameter.get(name);
            if (values != null && values.length > 0)
            {
                return values[0];
            }
            return null;
        }

        /**
         * remove Parameter
         * 
         * @param name
         */
        public void removeParameter(String name)
        {
            parameter.remove(name);
        }

        /**
         * get parameter map
         * 
         * @return parameter map
         */
        @Override
        public Map<String, String[]> getParameterMap()
        {
            // Returns the live map, so changes made through it affect this wrapper's parameters.
            return parameter;
        }

        /**
         * get parameter names
         * 
         * @return parameter names
         */
        @Override
        public Enumeration getParameterNames()
        {
            return Collections.enumeration(parameter.keySet());
        }

        /**
         * get parameter values
         * 
         * @param name
         * @return parameter values
         */
        @Override
        public String[] getParameterValues(String name)
        {
            return parameter.get(name);
        }
    }

}
