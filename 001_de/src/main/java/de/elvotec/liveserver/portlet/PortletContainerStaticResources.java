package de.elvotec.liveserver.portlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects the portlet container shares by name (e.g. the registry); putting null removes a name.
 */
public final class PortletContainerStaticResources {
    /**
     * A ConcurrentHashMap accepts neither null names nor null values.
     */
    private static final Map<String, Object> RESOURCES = new ConcurrentHashMap<String, Object>();

    private PortletContainerStaticResources() {
    }

    public static void put(String name, Object value) {
        // Null values can't be stored, so putting null removes the name instead.
        if (value == null) {
            RESOURCES.remove(name);
        } else {
            RESOURCES.put(name, value);
        }
    }

    /**
     * Returns null for an unknown name; a null name throws a NullPointerException.
     */
    public static Object get(String name) {
        return RESOURCES.get(name);
    }
}
