/*
 * Presents a weblet request as a servlet request for JSP use. The underlying HTTP request is
 * wrapped, but path info, the session and every parameter method are answered from the values
 * given at construction. Parameters come from the weblet's request parameter handler, so they
 * reflect that handler's contents.
 */
package com.weldero.deliveryserver.exchange.jsp.impl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.util.ParameterHandler;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JspHttpServletRequest extends HttpServletRequestWrapper {

    private String pathInfo;

    private ParameterHandler parameterHandler;

    private JspHttpSession httpSession;

    public JspHttpServletRequest(DSWebletRequest request, String pathInfo, JspHttpSession httpSession) {
        super(request.getHttpServletRequest());
        this.httpSession = httpSession;
        this.pathInfo = pathInfo;
        parameterHandler = request.getRequestParameterHandler();
    }

    /**
     * An empty servlet path leaves the whole mapped path to getPathInfo.
     */
    public String getServletPath() {
        return "";
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public HttpSession getSession() {
        return httpSession;
    }

    public String getParameter(String key) {
        return parameterHandler.getParameter(key);
    }

    public Map getParameterMap() {
        return parameterHandler.getParameters();
    }

    /**
     * Names are the keys of the handler's parameter map, so their order follows that map.
     */
    public Enumeration getParameterNames() {
        return Collections.enumeration(parameterHandler.getParameters().keySet());
    }

    public String[] getParameterValues(String key) {
        return parameterHandler.getParameterValues(key);
    }
}
