/*
 * Runs one named operation of a configured HTTP service and returns the response as a DOM result.
 * The constructor reads the service's registry node and, when a login is set, gives the instance's
 * own HttpClient preemptive basic credentials. execute looks up the operation among the
 * "operations" children and resolves url plus path through the inline parser. It then encodes the
 * call's "param" source either into the query or into the request body, sends the request without
 * following redirects, and wraps status, headers and converted body. The connection is released in
 * a finally block after the body has been read. The two ticket methods reuse execute or the
 * authentication utilities and answer "" on IOException.
 */
package com.weldero.deliveryserver.http.service.impl;

import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.http.service.api.HttpService;
import com.weldero.deliveryserver.http.service.api.ICommonHttpMethod;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.HttpServiceFunctions;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An HTTP service as configured below the registry node "reddot.idea.httpservice.&lt;name&gt;": the
 * server "url", optional "login" and "password" (basic authentication), the OTDS resource
 * "otds-resource" and the operations, each a child of "operations" with its "name", HTTP "method"
 * (GET by default, POST, PUT, DELETE) and "path" (appended to the url). Url and path may hold
 * inline notations, resolved against the data of the call. An operation sends the parameters of
 * the call's "param" source (query for GET and DELETE, form or multipart body else) and answers
 * &lt;result&gt;&lt;response status=".."&gt;&lt;headers&gt;&lt;header name=".." value=".."/&gt;...&lt;/headers&gt;&lt;body&gt;..&lt;/body&gt;&lt;/response&gt;&lt;/result&gt;,
 * the body converted by {@link HttpServiceFunctions#convertResponseBodyToElement}.
 */
public class HttpServiceImpl implements HttpService {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.HTTPSERVICE);

    /** the operation of a service that answers the content server ticket */
    private static final String TICKET_OPERATION = "ticket";

    private final String name;

    private final ParameterHandler configuration;

    /**
     * Each service object owns its own client, so credentials set in the constructor apply only to
     * calls made through this instance.
     */
    private final HttpClient httpClient = new HttpClient();

    /**
     * @param name the name of the service
     * @param configuration the registry node of the service
     */
    public HttpServiceImpl(String name, ParameterHandler configuration) {
        this.name = name;
        this.configuration = configuration;
        String login = configuration.getParameter("login");
        // A null or empty login leaves the client without credentials, so requests go out
        // unauthenticated.
        if (login != null && login.length() > 0) {
            // Preemptive mode sends the basic credentials with the first request instead of
            // waiting for a 401 challenge. AuthScope.ANY makes them apply to every host, port and
            // realm the client contacts.
            httpClient.getParams().setAuthenticationPreemptive(true);
            httpClient.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(login, configuration.getParameterDecrypted("password")));
        }
    }

    @Override
    public Element execute(Session session, String operation, InlineFunctionDatas inlineFunctionDatas) throws IOException {
        // A null attachment collection selects the plain form-encoded body for POST and PUT in the
        // full overload.
        return execute(session, operation, inlineFunctionDatas, null);
    }

    @Override
    public Element execute(Session session, String operation, InlineFunctionDatas inlineFunctionDatas, Collection<DataHandler> attachments) throws IOException {
        // An operation name with no matching configuration is reported as an IOException, so
        // callers handle it like a failed call.
        ParameterHandler operationConfiguration = getOperation(operation);
        if (operationConfiguration == null) {
            throw new IOException("http service " + name + ": unknown operation " + operation);
        }
        // A missing "url" or "path" counts as "", so the pieces are concatenated first and the
        // whole string is resolved once. Inline expressions in either part can therefore read the
        // data of this call.
        String url = InlineFunctionUtils.createInlineFunctionParser(inlineFunctionDatas).replaceInlineExpression(
                nonNull(configuration.getParameter("url")) + nonNull(operationConfiguration.getParameter("path")));
        List<NameValuePair> parameters = new ArrayList<>();
        // Every value of every parameter becomes its own pair. For example, title=RDE and tags
        // with values a and b give title=RDE&tags=a&tags=b once encoded below.
        ParameterHandler params = inlineFunctionDatas.getParameterHandler(NameBean.PARAM_BEAN);
        if (params != null) {
            for (String param : params) {
                for (String value : params.getParameterValues(param)) {
                    parameters.add(new NameValuePair(param, value));
                }
            }
        }
        // The query string is built even for POST and PUT, where it serves as the form-encoded
        // body when there are no attachments.
        String query = EncodingUtil.formUrlEncode(parameters.toArray(new NameValuePair[0]), "UTF-8");

        String method = operationConfiguration.getParameter("method");
        HttpMethodBase httpMethod;
        if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
            EntityEnclosingMethod entityMethod = "POST".equalsIgnoreCase(method) ? new PostMethod(url) : new PutMethod(url);
            // Without attachments the parameters travel as an application/x-www-form-urlencoded
            // body. With attachments the request switches to multipart, and the parameters become
            // text parts in front of the files.
            if (attachments == null || attachments.isEmpty()) {
                entityMethod.setRequestEntity(new StringRequestEntity(query, "application/x-www-form-urlencoded", "UTF-8"));
            } else {
                List<Part> parts = new ArrayList<>();
                for (NameValuePair parameter : parameters) {
                    parts.add(new StringPart(parameter.getName(), parameter.getValue(), "UTF-8"));
                }
                for (DataHandler attachment : attachments) {
                    // Each attachment is read fully into memory before sending. The
                    // try-with-resources closes the attachment stream even if reading fails, and
                    // an IOException here aborts the call before any request is sent.
                    try (InputStream in = attachment.getInputStream()) {
                        parts.add(new FilePart(attachment.getName(), new ByteArrayPartSource(attachment.getName(), IOUtils.toByteArray(in)),
                                attachment.getContentType(), null));
                    }
                }
                entityMethod.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), entityMethod.getParams()));
            }
            httpMethod = entityMethod;
        } else {
            // GET and DELETE carry the parameters in the url. The separator is '&' when the
            // resolved url already contains a '?', and '?' otherwise. An empty query leaves the
            // url unchanged.
            if (query.length() > 0) {
                url += (url.indexOf('?') < 0 ? '?' : '&') + query;
            }
            // Any method value other than POST, PUT or DELETE, including a missing one, results in
            // a GET. The comparison ignores case.
            httpMethod = "DELETE".equalsIgnoreCase(method) ? new DeleteMethod(url) : new GetMethod(url);
        }
        // a redirect is answered to the caller (e.g. 301 with the Location of a created object)
        httpMethod.setFollowRedirects(false);
        logger.debug("HttpServiceImpl.execute: service={} operation={} {} {}", name, operation, httpMethod.getName(), url);

        // Everything after sending stays inside the try, so the connection is released even when
        // header copying or body conversion throws. Because conversion happens inside the try, the
        // body is read before the release.
        try {
        int status = httpClient.executeMethod(httpMethod);

        Document document = DOMHelper.newDocument("result");
        Element response = (Element) document.getDocumentElement().appendChild(document.createElement("response"));
        // The HTTP status is returned as data rather than thrown, so 4xx and 5xx answers reach the
        // caller as a normal result.
        response.setAttribute("status", Integer.toString(status));
        Element headers = (Element) response.appendChild(document.createElement("headers"));
        for (Header header : httpMethod.getResponseHeaders()) {
            Element element = (Element) headers.appendChild(document.createElement("header"));
            element.setAttribute("name", header.getName());
            element.setAttribute("value", header.getValue());
        }
        Element body = (Element) response.appendChild(document.createElement("body"));
        CommonHttpMethod commonHttpMethod = new CommonHttpMethod(httpMethod);
        // A response without a Content-Type header keeps an empty <body> element instead of being
        // converted.
        if (commonHttpMethod.getContentType() != null) {
            try {
                HttpServiceFunctions.convertResponseBodyToElement(session, body, commonHttpMethod, inlineFunctionDatas);
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IOException("http service " + name + ": response of " + operation + " not converted", ex);
            }
        }
        return document.getDocumentElement();
        } finally {
            httpMethod.releaseConnection();
        }
    }

    /**
     * @return the configuration of the operation, or null
     */
    private ParameterHandler getOperation(String operation) {
        // Children are checked in their configured order and the first one whose "name" equals the
        // operation exactly (case-sensitive) wins, so later duplicates are never reached.
        for (String child : configuration.getChildren("operations")) {
            ParameterHandler operationConfiguration = SubTreeParameterHandler.newInstance(configuration, "operations." + child);
            if (operation.equals(operationConfiguration.getParameter("name"))) {
                return operationConfiguration;
            }
        }
        return null;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    @Override
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @return the text of the body the operation "ticket" answers, "" if it fails
     */
    @Override
    public String getOTCSTicket(Session session, InlineFunctionDatas inlineFunctionDatas) {
        try {
            // Uses the operation named "ticket" from this service's own configuration, with the
            // caller's inline data.
            Element result = execute(session, TICKET_OPERATION, inlineFunctionDatas);
            // execute always appends a <body> element, so item(0) exists. The ticket is its
            // trimmed text, which is empty when the response had no Content-Type.
            return result.getElementsByTagName("body").item(0).getTextContent().trim();
        } catch (IOException ex) {
            logger.warn("HttpServiceImpl.getOTCSTicket: service={}", ex, name);
            return "";
        }
    }

    /**
     * @return the OTDS ticket of the session's user for the resource "otds-resource", "" if there
     *         is none
     */
    @Override
    public String getOTDSTicket(Session session) {
        try {
            // Only the configured resource is passed; the two other arguments are null.
            return AuthenticationUtils.getOTDSTicket(configuration.getParameter("otds-resource"), null, null, session);
        } catch (IOException ex) {
            logger.warn("HttpServiceImpl.getOTDSTicket: service={}", ex, name);
            return "";
        }
    }

    /**
     * The response of a commons-httpclient method.
     */
    private static class CommonHttpMethod implements ICommonHttpMethod {

        private final HttpMethodBase method;

        CommonHttpMethod(HttpMethodBase method) {
            this.method = method;
        }

        @Override
        public Map<String, String> getResponseHeaders() {
            // A LinkedHashMap keeps the response's header order. When a header name repeats, the
            // later value overwrites the earlier one, unlike the <headers> element in execute,
            // which lists every occurrence.
            Map<String, String> result = new LinkedHashMap<>();
            for (Header header : method.getResponseHeaders()) {
                result.put(header.getName(), header.getValue());
            }
            return result;
        }

        @Override
        public String getResponseCharSet() {
            return method.getResponseCharSet();
        }

        @Override
        public String getContentType() {
            Header header = method.getResponseHeader("Content-Type");
            return header == null ? null : header.getValue();
        }

        @Override
        public boolean isGetResponseBodyAsStreamSupported() {
            // Always true, since the wrapped method can provide both a stream and a byte array.
            return true;
        }

        @Override
        public InputStream getResponseBodyAsStream() throws IOException {
            return method.getResponseBodyAsStream();
        }

        @Override
        public boolean isGetResponseBodyAsCharArraySupported() {
            return true;
        }

        @Override
        public byte[] getResponseBodyAsCharArray() throws IOException {
            // Returns the body as a byte array buffered by the wrapped method.
            return method.getResponseBody();
        }

        @Override
        public String getResponseBodyAsString() throws IOException {
            return method.getResponseBodyAsString();
        }
    }
}
