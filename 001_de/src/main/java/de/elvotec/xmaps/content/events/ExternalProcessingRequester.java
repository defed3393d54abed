/*
 * Fetches a file from an external portal application through the connector named in a rule's
 * attribute and returns the response body as a string. The constructor reads the connector alias
 * once. request then copies the incoming parameters into a new processing context and asks the
 * session's portal application data for the matching instance. It builds a URL from the instance's
 * expanded base plus the file name and query string, and lets PortalApplicationWebletHelper
 * perform the call into a response proxy. The body comes from the proxy's result string or, when
 * that is absent, from its buffered bytes decoded with an encoding chosen by EncodingHelper.
 */
package de.elvotec.xmaps.content.events;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.bb.weblet.support.WebletResponseProxy;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.ControlledByteArrayOutputStream;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.app.IPortalApplicationInstance;
import de.elvotec.portal.app.PortalApplicationWebletHelper;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;

import java.nio.ByteBuffer;
import java.util.Enumeration;

@RevisionInfo (revision = "$Revision: 68570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExternalProcessingRequester implements ContentEventRulesConstants
{
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static final Logger external_processingLogger = LoggerFactory.getLogger(LoggerConstants.EXTERNAL_PROCESSING);
    
    // The alias stays null when the attribute has no request-connector sub-attribute, and in that
    // case null is passed on to the instance lookup and to the request.
    private String pappAlias;
    
    public ExternalProcessingRequester(Attribute requestAttr) 
    {
        Attribute reqConnAttr = BAO.Attribute().getAttributeByNameNoEx(requestAttr, COFI_REQUEST_CONNECTOR);
        
        // Connector alias
        if (reqConnAttr != null)
            pappAlias = reqConnAttr.getValue();
    }
    
    // Returns the body, or null when the instance is missing or inactive, when the proxy produced
    // neither a string nor a buffer, or when an exception occurs. The call is timed on every path,
    // and a failure also records a separate "failed" transaction.
    public String request(ContentAction action, WebletSession session, DSWebletRequest req, DSWebletResponse resp, String fileName) 
    {
        ResponseTimeTransaction rtt_Request = ResponseTimer.beginTransaction("ExternalProcessingRequester.request");
        String responseBody = null;
        String pappUrl = null;
        try
        {
            // A new context is built for each call and holds the session under "session"; the same
            // context feeds the inline function parser, and its base session goes to the request
            // helper.
            XmlWebServerProcessingContext context = new XmlWebServerProcessingContext(null);
            context.putValue( "session" , session );
            
            // Transfer all parameters to the context
            Enumeration params = req.getParameterNames();
            // Every value of each parameter is kept, so a repeated parameter such as a=1&a=2
            // arrives in the context as the array {"1","2"}.
            while (params.hasMoreElements())
            {
                String name = (String)params.nextElement();
                String[] values = req.getParameterValues(name);            
                context.getData().getRequestParameters().setParameter(name, values);
            }

            // Determine the portal application instance to be dealt with
            String servletServer = req.getParameter("rdeServletServer");
            // Besides the alias and the rdeServletServer value, the lookup receives the session,
            // true and the request; it may return null, which is checked before any request is
            // made.
            final IPortalApplicationInstance appInst = 
                ((AbstractSessionUserData)session.getSessionUserData())
                .getSessionPortalApplicationData()
                .requestPortalApplicationInstance(session, pappAlias, servletServer, true, req);

            
            WebletRequestContext pappReqContext = new WebletRequestContext(context);
            pappReqContext.setRequest(req);
            String linkPrefix = "";
            pappReqContext.putValue("rdePortalApplicationLinkPrefix", linkPrefix);
            WebletResponseProxy pappRespProxy = null;
            
            // Delivery events write through the original response, all others use a detached proxy
            if (action.getEvent() == CONTENT_DELIVERY)
                pappRespProxy = new WebletResponseProxy(resp);
            else
                pappRespProxy = new WebletResponseProxy(context.getBaseSession().getId());
            
            // Without an active instance nothing is requested, so responseBody stays null and is
            // returned as such.
            if (appInst != null && appInst.isActive())
            {
                InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser( new BasicInlineFunctionParserDatas( session, context ) );
                // The base is expanded through the inline function parser. For example, if rdeBase
                // expands to B and fileName is page.xml, the URL is B/page.xml, and it becomes
                // B/page.xml?x=1 when the query string is x=1.
                pappUrl = appInst.expandCisUrlAcronyms( parser, "rdeBase" ) + "/" + fileName;

                // Copy the request string to the url
                String queryString = req.getQueryString();
                if (queryString != null && queryString.length() > 0) pappUrl += "?" + queryString;
                
                // Make the request
                PortalApplicationWebletHelper.handleContextRequest(context.getBaseSession(), pappReqContext, pappRespProxy, pappAlias, pappUrl, false, pappUrl == null);

                external_processingLogger.trace("External Processing: Requesting '{}' from {} using connector '{}'.", new Object[] { fileName, pappUrl, pappAlias });
                
                String contentType = pappRespProxy.getContentType(); //mime-type and encoding
                
                // A string result from the proxy takes precedence; the byte buffer is decoded only
                // when this is null.
                responseBody = pappRespProxy.getWebModuleResultString();
                String encoding = null;
                byte[] resultContentBuf = null;
                ControlledByteArrayOutputStream outputStream = pappRespProxy.getControlledOutputStream();
                if (outputStream != null)
                {
                    // The buffer is taken before the writer and stream are closed, and the
                    // encoding is worked out only after closing.
                    resultContentBuf = outputStream.getBuf();
                    // Muss vor zusätzlicher Inhaltsauswertung geschlossen werden
                    pappRespProxy.closeControlledWriter();
                    pappRespProxy.closeControlledOutputStream();
                    
                    // ISO-8859-1 is the fallback passed to EncodingHelper, together with the
                    // instance's subtype declaration, UTF-8 guessing and forced encoding settings.
                    encoding = EncodingHelper.determineBestEncoding(pappRespProxy.getContentEncoding(),
                                                contentType, ByteBuffer.wrap(resultContentBuf),
                                                true, false, "ISO-8859-1",
                                                appInst.getSubTypeDeclarationFlag(),
                                                appInst.getGuessUTF_8Flag(),
                                                appInst.getForceEncodingType());                
                }
                if (responseBody == null && resultContentBuf != null)
                {
                    // Im Zweifelsfall als Text behandeln
                    try
                    {
                        // A null or unsupported encoding makes this constructor throw; the catch
                        // then decodes with the platform default charset instead.
                        responseBody = new String(resultContentBuf, encoding);
                    }
                    catch (Exception ex)
                    {
                        logLogger.info("", ex);
                        responseBody = new String(resultContentBuf);
                    }
                    
                }
                
            }
        
        }
        catch (Exception ex)
        {
            external_processingLogger.error("External Processing: Requesting '{}' from {} using connector '{}' failed (see exception below).", new Object[] { fileName, pappUrl, pappAlias });
            external_processingLogger.error("", ex);
            
            // The failure is recorded as its own transaction that is closed at once; the main
            // transaction is still ended after the catch.
            ResponseTimeTransaction rtt_RequestFailed = ResponseTimer.beginTransaction("ExternalProcessingRequester.request", "failed");
            ResponseTimer.endTransaction(rtt_RequestFailed );
        }
        ResponseTimer.endTransaction(rtt_Request );
    
        return responseBody;
        
    }

}
