package com.weldero.deliveryserver.configuration.api;

import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Collection;

/**
 * Static access to the registry service.
 */
public class RegistryUtils {

    private static RegistryService registryService;

    protected RegistryUtils() {
    }

    /**
     * Called by the registry service when it is configured.
     *
     * @param context the service config context
     */
    public static void config(ServiceConfigContext context) {
        registryService = context.getService(RegistryService.class);
    }

    @Deprecated
    public static Attribute getAttribute(String aPath) {
        return registryService.getAttribute(aPath);
    }

    @Deprecated
    public static Attributes getAttributes() {
        return registryService.getAttributes();
    }

    /**
     * @return the value at the path, or null
     */
    public static String getValue(String fullpath) {
        return getValue(fullpath, null);
    }

    /**
     * @return the values at the path
     */
    public static String[] getValues(String fullpath) {
        return registryService.getParameterHandler().getParameterValues(fullpath);
    }

    /**
     * @return the value at the path, or the default when it is empty
     */
    public static String getValue(String fullpath, String defaultValue) {
        String result = registryService.getParameterHandler().getParameter(fullpath);
        if (StringUtils.isEmptyString(result)) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * @return the registry below the path; an empty one before the registry service is configured
     * (for the services of the levels before it)
     */
    public static ParameterHandler getParameterHandler(String path) {
        if (registryService == null) {
            return new MapParameterHandler();
        }
        return registryService.getParameterHandler(path);
    }

    public static void readConfiguration() {
        registryService.readConfiguration();
    }

    /**
     * @return true if one of the modified paths lies below the path or above it
     */
    public static boolean watchAttributePath(Collection<String> modifiedAttributePaths, String path) {
        boolean result = false;
        for (String attributePath : modifiedAttributePaths) {
            if (path.startsWith(attributePath) || attributePath.startsWith(path)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
