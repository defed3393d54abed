/*
 * Holds the state of a debug view between requests: the on/off set of open folders, the selected
 * item and nodes, the window size, the attribute mode, the session and the weblet alias.
 * Subclasses supply the document request protocol and an info text. getParameterHandler turns an
 * attribute mode into the handler to inspect. Session-backed modes are read through the session,
 * the location handler is kept here, and the dynament handler is built once from the protocol's
 * debug document. init must run first, since it creates the on/off set and the location handler
 * that later calls use.
 */
package com.weldero.deliveryserver.dynament.debug.model;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ElementParameterHandler;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.xmaps.reddotmode.RedDotConstants;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@RevisionInfo(revision = "$Revision: 61934 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractDebugContext {

    private RedDotConstants.AttributeMode attrMode;
    private Set<String> onOff;
    private String selectedItem;
    private ElementParameterHandler elementParameterHandler;
    private int reddotDebugHeight;
    private int reddotDebugWidth;
    private ParameterHandler locationParameterHandler;
    private WebletSession session;
    private String webletAlias;
    private List<Node> selectedNodes;

    /**
     * Must be called before resetOnOffSwitcher or a LOCATION lookup; until then onOff and the
     * location handler are null.
     */
    public void init() {
        onOff = new HashSet<String>();
        locationParameterHandler = new MapParameterHandler();

    }    
    
    /**
     * Resets the onOff set and the selected item to give the element traverser a clean state again
     */
    public void resetOnOffSwitcher() {
        // Clears the set in place, so a set passed to setOnOff is emptied too; throws
        // NullPointerException if init has not run and no set was given.
        onOff.clear();
        selectedItem = null;
    }

    /**
     * Set the size of the reddot Debug window
     */
    public void setReddotDebugSize(final int aReddotDebugHeight, final int aReddotDebugWidth) {
        reddotDebugHeight = aReddotDebugHeight;
        reddotDebugWidth = aReddotDebugWidth;
    }

    public int getReddotDebugHeight() {
        return reddotDebugHeight;
    }

    public int getReddotDebugWidth() {
        return reddotDebugWidth;
    }

    public RedDotConstants.AttributeMode getAttrMode() {
        return attrMode;
    }

    public void setAttrMode(RedDotConstants.AttributeMode attrMode) {
        this.attrMode = attrMode;
    }

    public void setWebletAlias(String webletAlias) {
        this.webletAlias = webletAlias;
    }

    public String getWebletAlias() {
        return webletAlias;
    }

    public Set<String> getOnOff() {
        return onOff;
    }

    public void setOnOff(Set<String> onOff) {
        this.onOff = onOff;
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(String selectedItem) {
        this.selectedItem = selectedItem;
    }

    public WebletSession getSession() {
        return session;
    }

    public void setSession(WebletSession session) {
        this.session = session;
    }

    public void setElementParameterHandler(ElementParameterHandler eph) {
        this.elementParameterHandler = eph;
    }

    public ElementParameterHandler getElementParameterHandler() {
        return elementParameterHandler;
    }

    public abstract DocumentRequestProtocol getDocumentRequestProtocol();

    /**
     * Subclasses without a DOM document keep this default of null.
     */
    public Document getDocument() {
        return null;
    }

    public abstract String getInfo();

    public ParameterHandler getParameterHandler(final RedDotConstants.AttributeMode attributeMode) {
        ParameterHandler parameterHandler = null;
        // Switching on a null mode throws NullPointerException; a mode with no case below leaves
        // the result null.
        switch (attributeMode) {
            case SESSION:
                // The session-backed modes differ only in the bean name passed to the helper, so
                // each handler comes from the session set via setSession.
                parameterHandler = ParameterHandlerHelper.getHandler(getSession(), NameBean.SESSION_BEAN);
                break;
            case USER:
                parameterHandler = ParameterHandlerHelper.getHandler(getSession(), NameBean.USER_BEAN);
                break;
            case SYSTEM:
                parameterHandler = ParameterHandlerHelper.getHandler(getSession(), NameBean.SYSTEM_BEAN);
                break;
            case GROUP:
                parameterHandler = ParameterHandlerHelper.getHandler(getSession(), NameBean.GROUP_BEAN);
                break;
            case REGISTRY:
                parameterHandler = ParameterHandlerHelper.getHandler(getSession(), NameBean.REGISTRY_BEAN);
                break;
            case CONTENT:
                // Each call returns a new wrapper around an empty map, so content values are not
                // kept between calls.
                parameterHandler = new WrappedParameterHandler(new MapParameterHandler());
                break;
            case LOCATION:
                // The same map handler created in init is returned every time, so location values
                // persist for the life of this context.
                parameterHandler = locationParameterHandler; 
                break;
            case DYNAMENTS:
                parameterHandler = getElementParameterHandler();
                // Built lazily: with no handler cached and a protocol that has a debug document, a
                // handler over its root element is created and stored, so later calls reuse it;
                // otherwise null is returned and the next call tries again.
                if (parameterHandler == null) {
                    DocumentRequestProtocol documentRequestProtocol = getDocumentRequestProtocol();
                    if (documentRequestProtocol != null && documentRequestProtocol.getDebugDocument() != null) {
                        parameterHandler = new ElementParameterHandler(documentRequestProtocol.getDebugDocument()
                                .getDocumentElement());
                        setElementParameterHandler((ElementParameterHandler) parameterHandler);
                    }
                }
                break;
        }
        return parameterHandler;
    }

	public boolean isReddotWeblet() {
		// Comparing from the literals makes a null alias return false instead of throwing.
		return "xreddot".equals(webletAlias) || "ireddot".equals(webletAlias);
	}

    public List<Node> getSelectedNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(List<Node> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }
}
