package de.elvotec.liveserver.portlet;

import java.io.Serializable;

/**
 * What a session knows of one portlet window: the portlet id, its connector and the weblet that
 * renders it.
 */
public class PortletStateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All fields are null until set. The state lives in the session, so every field must stay
     * serializable.
     */
    private String portletId;
    private String connector;
    private String renderingWeblet;

    public String getPortletId() {
        return portletId;
    }

    public void setPortletId(String portletId) {
        this.portletId = portletId;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public String getRenderingWeblet() {
        return renderingWeblet;
    }

    public void setRenderingWeblet(String renderingWeblet) {
        this.renderingWeblet = renderingWeblet;
    }
}
