/*
 * Forwards XAPI calls from a weblet request to the server configured under "configuration_url"
 * through httpService, then copies the reply's status and XML body back into the weblet response.
 * newInstance builds a controller only when that URL is set and init accepts it. forward picks one
 * of three routes by HTTP method and multipart flag, and each route calls a different service
 * function: "getXapi"; "uploadXapi" with the request's attachments; or "postXapi" with the request
 * parameters. Each route resets the shared paramParameterHandler, fills it with the target path
 * and login, and makes the service call inside a lock on MONITOR. Replies are read with XPath
 * below /result/response.
 */
package com.weldero.deliveryserver.socialmedia85;

import com.weldero.deliveryserver.socialmedia81.VignetteSocialMediaHttpController81;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.apachefileupload.Attachment;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

/**
 * Community server 8.5 specific version of VignetteSocialMediaHttpController
 */
@RevisionInfo(revision = "$Revision: 64023 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class VignetteSocialMediaHttpController85 extends VignetteSocialMediaHttpController81 {
    /**
     * Returns a VignetteSocialMediaHttpController with target server for the
     * current project or null if no VignetteSocialMediaConnector-Parameters
     * available.
     */
    public static VignetteSocialMediaHttpController85 newInstance(Session session) {
        // Stays null unless a configuration URL is set and init succeeds, so callers must check
        // the result before using it.
        VignetteSocialMediaHttpController85 result = null;
        ParameterHandler handler = registryService.getParameterHandler("reddot.sc_medias");
        String vignetteServerUrl = handler.getParameter("configuration_url");
        if (!BasicStringTool.isEmptyString(vignetteServerUrl)) {
            result = new VignetteSocialMediaHttpController85();
            // The user is read only after a non-empty URL is found; a false result from init
            // discards the new instance rather than returning it half set up.
            String vignetteServerLogin = handler.getParameter("configuration_user");
            if (!result.init(session, vignetteServerUrl, vignetteServerLogin)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Only GET and POST, matched without regard to case, are handled; any other method leaves the
     * response untouched. IOException comes from writing the response and XPathExpressionException
     * from reading the service reply.
     */
    public void forward(DSWebletRequest request, DSWebletResponse response, String login) throws IOException, XPathExpressionException {
        if ("get".equalsIgnoreCase(request.getMethod())) {
            // The lock keeps reset, parameter setting and the service call together, so concurrent
            // requests that share paramParameterHandler cannot mix their parameters.
            synchronized (MONITOR) {
                paramParameterHandler.reset();
                // Cuts off the first four characters, the length of "xapi", without checking what
                // they are; a remainder shorter than four characters throws
                // StringIndexOutOfBoundsException.
                String queryRemainder = request.getQueryRemainder().substring("xapi".length());
                // A remainder of one character or none, as from "xapi" or "xapi/", carries no
                // path, so the "remoteObject" request parameter becomes the path instead, and that
                // may be null.
                if (queryRemainder.length() > 1) {
                    if (queryRemainder.startsWith("/")) {
                        queryRemainder = queryRemainder.substring(1);
                    }
                    // Example: "xapi/users/12" gives "/users/12", then "users/12", then
                    // "users/12/". Paths that already end in "/" or contain one of the four listed
                    // words get no added slash; the two POST routes below exempt only
                    // "storageproviderconfig".
                    if (!queryRemainder.endsWith("/") && !queryRemainder.contains("storageproviderconfig") && !queryRemainder.contains("socialgroup-") && !queryRemainder.contains("multiprocessreport")
                            && !queryRemainder.contains("usergroupsprovider")
                    ) {
                        queryRemainder = queryRemainder + "/";
                    }
                } else {
                    queryRemainder = request.getParameter("remoteObject");
                }
                paramParameterHandler.setParameter("querystring", request.getQueryString());
                paramParameterHandler.setParameter("path", queryRemainder);
                paramParameterHandler.setParameter("login", login);
                // A null reply writes nothing and leaves the response status as it was.
                Element e = httpService.execute(session, "getXapi", inlineFunctionDatas);
                if (e != null) {
                    XPath path = XPathFactory.newInstance().newXPath();
                    String responseCode = (String) path.evaluate("/result/response/@status", e, XPathConstants.STRING);
                    // The weblet response takes its HTTP status from the status attribute that the
                    // service reports.
                    response.setStatus(StringUtils.toInt(responseCode));
                    response.setContentType("text/xml;charset=utf-8");
                    // Only the first xapi element under the body is written; if there is none, the
                    // response has a status and content type but an empty body.
                    Element xapiElement = (Element) path.evaluate("/result/response/body/xapi", e, XPathConstants.NODE);
                    if (xapiElement != null) {
                        response.getWriter().append(DOMHelper.toString(xapiElement));
                    }
                }
            }
        } else if ("post".equalsIgnoreCase(request.getMethod())) {

            if (request.isMultipartRequest()) {
                synchronized (MONITOR) {
                    paramParameterHandler.reset();
                    // path
                    String queryRemainder = request.getQueryRemainder().substring("xapi".length());
                    if (queryRemainder.length() > 1) {
                        if (queryRemainder.startsWith("/")) {
                            queryRemainder = queryRemainder.substring(1);
                        }
                        if (!queryRemainder.endsWith("/") && !queryRemainder.contains("storageproviderconfig")) {
                            queryRemainder = queryRemainder + "/";
                        }
                    } else {
                        queryRemainder = request.getParameter("remoteObject");
                    }
                    paramParameterHandler.setParameter("querystring", request.getQueryString());
                    paramParameterHandler.setParameter("path", queryRemainder);
                    paramParameterHandler.setParameter("login", login);

                    // files
                    IteratorWrapper<Attachment> attachmentIterator = request.getAttachmentIterator(false);
                    // Each attachment of the request becomes one DataHandler for "uploadXapi";
                    // with no attachments the list is empty but the call is still made.
                    Collection<DataHandler> dataHandlers = new ArrayList<DataHandler>();
                    for (Attachment attachment : attachmentIterator) {
                        dataHandlers.add(new DataHandler(attachment));
                    }

                    Element e = httpService.execute(session, "uploadXapi", inlineFunctionDatas, dataHandlers);

                    if (e != null) {
                        XPath path = XPathFactory.newInstance().newXPath();
                        String responseCode = (String) path.evaluate("/result/response/@status", e, XPathConstants.STRING);
                        // A 301 reply takes its status and body from its redirect entry; a 200
                        // reply gets its html text wrapped in pre tags with no status set here;
                        // any other code writes nothing.
                        if ("301".equals(responseCode)) {
                            Element xapiElement = this.getXapiFromRedirect(e, response);
                            if (xapiElement != null) {
                                response.getWriter().append(DOMHelper.toString(xapiElement));
                            }
                        } else if ("200".equals(responseCode)) {
                            // By XPath string conversion, only the first text node directly under
                            // html is returned, or an empty string if there is none.
                            String result = (String) path.evaluate("/result/response/body/html/text()", e, XPathConstants.STRING);
                            response.setContentType("text/xml;charset=utf-8");
                            response.getWriter().append("<pre>" + result + "</pre>");
                        }
                    }

                }
            } else {
                synchronized (MONITOR) {
                    paramParameterHandler.reset();
                    String queryRemainder = request.getQueryRemainder().substring("xapi".length());
                    if (queryRemainder.length() > 1) {
                        if (queryRemainder.startsWith("/")) {
                            queryRemainder = queryRemainder.substring(1);
                        }
                        if (!queryRemainder.endsWith("/") && !queryRemainder.contains("storageproviderconfig")) {
                            queryRemainder = queryRemainder + "/";
                        }
                    } else {
                        queryRemainder = request.getParameter("remoteObject");
                    }
                    // Unlike the other two routes, this one sets no "querystring" parameter but
                    // sets "modePost" to "true".
                    paramParameterHandler.setParameter("path", queryRemainder);
                    paramParameterHandler.setParameter("modePost", "true");
                    paramParameterHandler.setParameter("login", login);

                    // add request parameters to the service call
                    ParameterHandler reqMap = request.getRequestData().getRequestParameterHandler();
                    for (Map.Entry<String, String[]> entry : reqMap.getParameters().entrySet()) {
                        String key = entry.getKey();
                        String[] values = entry.getValue();
                        // Request parameters named "path" or "login" are skipped so the values set
                        // just above stay; one named "modePost" would replace its value.
                        if ("path".equals(key) || "login".equals(key)) {
                            continue;
                        }
                        // Each parameter carries all of its values, as the array taken from the
                        // request.
                        paramParameterHandler.setParameter(key, values);
                    }

                    Element e = httpService.execute(session, "postXapi", inlineFunctionDatas);
                    if (e != null) {
                        XPath path = XPathFactory.newInstance().newXPath();
                        String responseCode = (String) path.evaluate("/result/response/@status", e, XPathConstants.STRING);
                        response.setStatus(StringUtils.toInt(responseCode));
                        response.setContentType("text/xml;charset=utf-8");
                        Element xapiElement = (Element) path.evaluate("/result/response/body/xapi", e, XPathConstants.NODE);
                        if (xapiElement != null) {
                            response.getWriter().append(DOMHelper.toString(xapiElement));
                        } else {
                            // Without an xapi element, the first text node directly under the html
                            // body is written as is, still under an XML content type.
                            String result = (String) path.evaluate("/result/response/body/html/text()", e, XPathConstants.STRING);
                            if (result != null) {
                                response.getWriter().append(result);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads an upload reply that the service reports as 301: it sets resp's status from the
     * redirect's status attribute and returns the xapi element from the redirect's body, or null
     * if there is none. With several redirect entries, both XPath reads take the first one in
     * document order.
     */
    private Element getXapiFromRedirect(Element e, DSWebletResponse resp) throws XPathExpressionException {
        Element xapiElement = null;
        XPath path = XPathFactory.newInstance().newXPath();
        String responseCode = (String) path.evaluate("/result/response/redirects/redirect/@status", e, XPathConstants.STRING);
        resp.setStatus(StringUtils.toInt(responseCode));
        xapiElement = (Element) path.evaluate("/result/response/redirects/redirect/body/xapi", e, XPathConstants.NODE);
        return xapiElement;
    }
}
