package de.elvotec.webservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.SysProp;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.transport.http.QSWSDLHandler;

/**
 * Generate WSDLs for Webservices.<br>
 * Overrides AXIS getEndpointURL() to build the endpoint from the configured web application base.
 *
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DSWSDLHandler extends QSWSDLHandler {
    public void invoke(MessageContext msgContext) throws AxisFault {
        super.invoke(msgContext);
    }

    protected String getEndpointURL(MessageContext msgContext) throws AxisFault {
        HttpServletRequest request =
            (HttpServletRequest)msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        String result;

        // getPathInfo may be null, in which case the text "null" is appended.
        result = getWebappBase(request) + request.getServletPath() + request.getPathInfo();
        return result;
    }

    /**
     * Format the what should go in front of the URL, up to but excluding the
     * servlet path.
     * Protocol, host and port can be overridden by system properties.
     * 
     * @return e.g. "http://host.example/webapp"
     */
    public static String getWebappBase(HttpServletRequest request) {
        StringBuilder baseURL = new StringBuilder(128);
        String protocol;
        String hostname;
        String port;
        String defaultport;

        // Start with the protocol and the ://
        protocol = request.getScheme();
        // The system properties override the request values for protocol, host and port, so that a
        // proxy-facing URL can be advertised.
        protocol = SysProp.getProperty("reddot.webservices.protocol", protocol);
        baseURL.append(protocol);
        baseURL.append("://");

        // Next, use the host name.
        defaultport = "";
        // The default port is only known for http and https; for any other protocol the port is
        // always written.
        if ("http".equalsIgnoreCase(protocol)) {
            defaultport = "80";
        } else if ("https".equalsIgnoreCase(protocol)) {
            defaultport = "443";
        }
        
        hostname = SysProp.getProperty("reddot.webservices.host", request.getServerName());
        port = SysProp.getProperty("reddot.webservices.port", Integer.toString(request.getServerPort()));

        baseURL.append(hostname);
        if (!port.equals(defaultport)) {
            baseURL.append(":").append(port);
        }

        // Finally, using the context path gives us the webapp part too.
        baseURL.append(request.getContextPath());

        return baseURL.toString();
    }
    
}
