/*
 * Runs a weblet on behalf of a SOAP call and returns its output as text in a WebletCallReply. It
 * rebuilds a servlet request from the Axis message context and points its URI and path at the
 * alias, an optional session id and the request XML. WebletRequestUtils parses that into a weblet
 * request for the current thread, and the weblet is then looked up by name. A weblet that is found
 * and is not of IDEA type runs by forwarding to the configured RDE servlet mapping, with its
 * output captured in a local response object. Failures are reported through the reply's return
 * code instead of being thrown.
 */
package de.elvotec.webservice.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.webservice.AxisServlet;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

@RevisionInfo(revision = "$Revision: 1.14 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebletCall {

    private Logger logger = LoggerFactory.getLogger(LoggerConstants.WEBSERVICES);

    /**
     * webletCall.
     * @param sessionId - String
     * @param alias - String
     * @param request_xml - String
     * @return WebletCallReply
     */
    public WebletCallReply webletCall(String sessionId, String alias, String request_xml) {

        // Starts as a success reply with return code 0; the branches below overwrite the code and
        // message on failure.
        WebletCallReply reply = new WebletCallReply(0, "", "");
        try {
            // ermittle Original-HttpServletRequest, damit Parameter des Webletaufrufs richtig gesetzt werden
            String aliasAndSession = alias;
            // The session id is trimmed and appended only if something is left: alias news with
            // session " ab " gives news/ab, while a blank or null session leaves just news.
            if (sessionId != null) {
                sessionId = sessionId.trim();
                if (sessionId.length() > 0) {
                    aliasAndSession = aliasAndSession + "/" + sessionId;
                }
            }
            MessageContext messageContext = MessageContext.getCurrentContext();
            // The HTTP request stored by the Axis HTTP transport; the delegate wraps it so URI and
            // path can be set to the weblet address.
            HttpServletRequest req = (HttpServletRequest) messageContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
           AxisServlet.HttpServletRequestDelegate servletRequest = new AxisServlet.HttpServletRequestDelegate(req);
           // With request_xml x, the URI and path both become news/ab/x, and scanRequest receives
           // the request in that form.
           servletRequest.setRequestURI(aliasAndSession + "/" + request_xml);
           servletRequest.setPathInfo(aliasAndSession + "/" + request_xml);
            
                        
            ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo();
            WebletRequestImpl webletRequest = WebletRequestUtils.scanRequest(threadInfo.getId(), servletRequest);
            webletRequest.setWebserviceWebletCall(true);
            // ein weblet kann auf diesen parameter zugreifen
            webletRequest.setParameter("request_xml", request_xml);
            HttpServletResponse servletResponse = new HttpServletResponse();

            // The lookup uses the weblet name taken from the scanned request, not the alias
            // argument itself.
            Weblet weblet = (Weblet) WebletCache.getWeblet(webletRequest.getWebletName(), true);
            if (weblet != null && weblet.getWebletType() != WebletInterface.WebletType.IDEA) {
                RequestDispatcher rd = webletRequest.getHttpServletRequest()
                                                                            .getRequestDispatcher("/" + ServerInfoImpl.getInstance().getRdeServletMapping());
                rd.forward(servletRequest, servletResponse);
                // Nur so werden alle Zeichen in den abschliessenden Puffer gestellt.
                servletResponse.printWriter.flush();
                servletResponse.printWriter.close();
                String response_xml = servletResponse.stringWriter.toString();
                // XML-Entities in response_xml maskieren
                if (response_xml != null) {
                    StringBuilder encoded = new StringBuilder();
                    BasicStringTool.replaceBasicEntities(response_xml, encoded, true);
                    response_xml = encoded.toString();
                }
                reply.setResponse_xml(response_xml);
            } else {
                // -1 marks a weblet that was not found or is of IDEA type, which is not run here.
                reply.setReturnCode(-1);
                reply.setReturnMessage("unknown weblet '" + alias + "'");
            }
        } catch (Exception e) {
            logger.error("WebletCall.webletCall", e);
            // -2 marks any exception thrown while preparing or running the weblet; the details go
            // only to the log.
            reply.setReturnCode(-2);
            reply.setReturnMessage("error executing the weblet - see log for details (category WebServices)");
        }

        return reply;
    }


}
