package de.elvotec.liveserver.portlet;

import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for portlets.
 */
public final class PortletHelper {
    /** name of the session value holding the portlet states (window id -> state) */
    public static final String SESSION_PORTLET_STATES = "session.portlet.states";

    private PortletHelper() {
    }

    /**
     * @return the state of the portlet window in the session; created if the session has none
     */
    public static PortletStateInfo getPortletStateInfo(String windowId, WebletSession session) {
        // Locks the session so that two requests don't each create a state map, or two states for
        // one window.
        synchronized (session) {
            // The map is a plain HashMap, so it is only used while holding this lock.
            Map<String, PortletStateInfo> states = session.getValue(SESSION_PORTLET_STATES);
            if (states == null) {
                HashMap<String, PortletStateInfo> newStates = new HashMap<String, PortletStateInfo>();
                // Stored in the session before use, so later calls find the same map.
                session.putValue(SESSION_PORTLET_STATES, newStates);
                states = newStates;
            }
            PortletStateInfo result = states.get(windowId);
            // A window seen for the first time gets an empty state, which is stored so that later
            // calls return the same object.
            if (result == null) {
                result = new PortletStateInfo();
                states.put(windowId, result);
            }
            return result;
        }
    }
}
