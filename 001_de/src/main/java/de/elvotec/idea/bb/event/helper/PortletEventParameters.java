/*
 * Carries the details of a portlet event as a plain bean that implements EventObject: the portlet,
 * connector and application names, the content, the MIME type, the project name and a session.
 * Callers fill it through the setters. Nothing is validated, and every field starts null because
 * the constructor and init do nothing. getEventContext then puts this object itself into a new
 * EventContext under a fixed key, and getEventObjectName builds a label from the portlet name.
 */
package de.elvotec.idea.bb.event.helper;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortletEventParameters
    implements EventObject
{
    /** the logger instance. */
    private static Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);

    // portlet specific
    private String portletName;
    private String portletConnectorName;
    private String portletApplicationName;

    private String portletContent;

    /**
     * The setter stores the reference it is given, and the bean neither opens nor closes the
     * session.
     */
    private CoaSession session;
    private String projectName;
    private String portletMIMEType;

    /** 
     * Default constructor.
     */
    public PortletEventParameters()
    {
    }

    // portlet specific -------------------------------------------------------------------

    public void init()
    {
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.event.api.EventObject#getEventContext()
     */
    @Override
    public EventContext getEventContext()
    {
        eventLogger.trace("getEventContext OnPortletDynaMentIncludeEvent");

        // A new context is created on every call, so two calls return separate contexts that hold
        // the same object.
        EventContext eventCtx = EventContextFactory.newInstance();
        // The stored value is this instance, so setter calls made after the context is built are
        // still seen through it.
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", this);

        return eventCtx;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.bb.event.api.EventObject#getEventObjectName()
     */
    @Override
    public String getEventObjectName()
    {
        // Only the portlet name is used. If it was never set, string concatenation yields "Portlet
        // Event for Name=null".
        return "Portlet Event for Name=" + getPortletName();
    }

    //--------------------------------------------------------------
    
    public void setPortletName( String aValue )
    {
        this.portletName = aValue;
    }

    public String getPortletName()
    {
        return this.portletName;
    }

    public void setPortletConnectorName( String aValue )
    {
        this.portletConnectorName = aValue;
    }

    public String getPortletConnectorName()
    {
        return this.portletConnectorName;
    }

    public void setPortletApplicationName( String aValue )
    {
        this.portletApplicationName = aValue;
    }

    public String getPortletApplicationName()
    {
        return this.portletApplicationName;
    }

    public void setPortletContent( String aValue )
    {
        this.portletContent = aValue;
    }

    public String getPortletContent()
    {
        return this.portletContent;
    }

    public void setSession(CoaSession aValue)
    {
        this.session = aValue;
    }

    public CoaSession getSession()
    {
        return this.session;
    }

    public void setProjectName(String aValue)
    {
        this.projectName = aValue;
    }

    public String getProjectName()
    {
        return this.projectName;
    }

    public void setPortletMIMEType(String aValue)
    {
        this.portletMIMEType = aValue;
    }

    public String getPortletMIMEType()
    {
        return this.portletMIMEType;
    }
}
