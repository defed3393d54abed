/*
 * Bridges a servlet session and a CoaSession for JSP code. setAttribute and removeAttribute update
 * both stores, while getAttribute reads only from the CoaSession. The legacy value methods,
 * attribute names and all lifecycle and timing calls go to the servlet session alone. A value
 * written through putValue therefore reaches only the servlet session and is not returned by
 * getAttribute.
 */
package com.weldero.deliveryserver.exchange.jsp.impl;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JspHttpSession implements HttpSession {

    private HttpSession session;
    private CoaSession coaSession;

    public JspHttpSession(HttpSession session, CoaSession coaSession) {
        this.session = session;
        this.coaSession = coaSession;
    }

    public void setMaxInactiveInterval(int interval) {
        session.setMaxInactiveInterval(interval);
    }

    public void setAttribute(String name, Object value) {
        // The cast throws ClassCastException for a value that is not Serializable, before either
        // store changes; the CoaSession is written first.
        coaSession.setAttribute(name, (Serializable) value);
        session.setAttribute(name, value);
    }

    public void removeValue(String string) {
        session.removeAttribute(string);
    }

    public void removeAttribute(String name) {
        coaSession.removeAttribute(name);
        session.removeAttribute(name);
    }

    public void putValue(String name, Object value) {
        session.setAttribute(name, value);
    }

    public boolean isNew() {
        return session.isNew();
    }

    public void invalidate() {
        session.invalidate();
    }

    public String[] getValueNames() {
        return session.getValueNames();
    }

    public Object getValue(String string) {
        return session.getAttribute(string);
    }

    public HttpSessionContext getSessionContext() {
        return session.getSessionContext();
    }

    public ServletContext getServletContext() {
        return session.getServletContext();
    }

    public int getMaxInactiveInterval() {
        return session.getMaxInactiveInterval();
    }

    public long getLastAccessedTime() {
        return session.getLastAccessedTime();
    }

    public String getId() {
        return session.getId();
    }

    public long getCreationTime() {
        return session.getCreationTime();
    }

    /**
     * Names listed here come from the servlet session, not from the CoaSession that getAttribute
     * reads.
     */
    public Enumeration getAttributeNames() {
        return session.getAttributeNames();
    }

    public Object getAttribute(String name) {
        return coaSession.getAttribute(name);
    }

}
