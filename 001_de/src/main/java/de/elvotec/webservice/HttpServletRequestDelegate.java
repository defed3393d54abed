/*
 * Wraps a servlet request so that path info, request URI, request URL, headers and parameters can
 * be overridden without changing the wrapped request. The constructor copies the path info and the
 * parameter map. Later reads use this local state, and headers, URI and URL fall back to the
 * wrapped request when no override is set. WSIoletCall.createSession builds one of these and
 * rewrites its path info (for example "/services/Foo" becomes "/services/WSWeblet") before passing
 * it to the session pool.
 */
package de.elvotec.webservice;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

@RevisionInfo(revision = "$Revision: 65178 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HttpServletRequestDelegate extends HttpServletRequestWrapper {

    private String pathInfo;

    /**
     * Shallow HashMap copy of the wrapped request's parameters, so removals and overrides here
     * never reach the wrapped request. The String[] values are still the same arrays.
     */
    private final Map<String, String[]> parameter;

    /**
     * Header overrides set through setHeader, one value per name; they are consulted before the
     * wrapped request's headers.
     */
    private final Map<String, String> header;

    public HttpServletRequestDelegate(HttpServletRequest req) {
        super(req);
        pathInfo = req.getPathInfo();
        parameter = new HashMap<String, String[]>(req.getParameterMap());
        header = new HashMap<String, String>();
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    @Override
    public String getHeader(String name) {
        // A local override wins; a missing entry (null) falls through, so setting a header to null
        // cannot hide the wrapped request's value.
        String result = header.get(name);
        if (null == result) {
            result = super.getHeader(name);
        }
        return result;
    }

    public void setHeader(String name, String value) {
        header.put(name, value);
    }

    @Override
    public String getPathInfo() {
        return pathInfo;
    }

    private String requestURI = null;

    public void setRequestURI(String requestUri) {
        requestURI = requestUri;
    }

    @Override
    public String getRequestURI() {
        // Null means no override was set, so the wrapped request's URI is returned.
        String result = requestURI != null ? requestURI : super.getRequestURI();
        return result;
    }

    private StringBuilder requestURL = null;

    public void setRequestURL(StringBuilder requestUrl) {
        requestURL = requestUrl;
    }

    @Override
    public StringBuffer getRequestURL() {
        // Copies the stored builder into a fresh StringBuffer on every call, so a caller appending
        // to the result never alters the stored override.
        StringBuffer result = requestURL != null ? new StringBuffer().append(requestURL) : super.getRequestURL();
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.http.HttpServletRequestWrapper#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String name) {
        String result = null;

        // Both an absent name and an empty value array give null; otherwise only the first value
        // is returned.
        String[] params = parameter.get(name);
        if ((null != params) && (params.length > 0)) {
            result = params[0];
        }
        return result;
    }

    public void removeParameter(String name) {
        parameter.remove(name);
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.http.HttpServletRequestWrapper#getParameterMap()
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        // Returns the live local map, so changes made by the caller show up in later getParameter
        // calls.
        return parameter;
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.http.HttpServletRequestWrapper#getParameterNames()
     */
    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameter.keySet());
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.http.HttpServletRequestWrapper#getParameterValues(java.lang.String)
     */
    @Override
    public String[] getParameterValues(String name) {
        return parameter.get(name);
    }
}
