package de.elvotec.xmaps.rendering.drp;

import java.io.Serializable;

/**
 * A portlet that a document renders: its window id, the connector it is served by and the weblet
 * that renders it. Recorded in the document request protocol and handed to the portlet state of
 * the session when the rendered site is delivered.
 */
public class PortletDependency implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are final; a dependency is fixed once recorded.
     */
    private final String windowId;
    private final String connector;
    private final String renderWeblet;

    public PortletDependency(String windowId, String connector, String renderWeblet) {
        this.windowId = windowId;
        this.connector = connector;
        this.renderWeblet = renderWeblet;
    }

    public String getWindowId() {
        return windowId;
    }

    public String getConnector() {
        return connector;
    }

    public String getRenderWeblet() {
        return renderWeblet;
    }

    @Override
    public String toString() {
        // Shows all three fields, for example "PortletDependency{windowId=w1, connector=c,
        // renderWeblet=r}".
        return "PortletDependency{windowId=" + windowId + ", connector=" + connector + ", renderWeblet=" + renderWeblet + '}';
    }
}
