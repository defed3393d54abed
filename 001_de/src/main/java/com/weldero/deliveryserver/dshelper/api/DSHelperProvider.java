package com.weldero.deliveryserver.dshelper.api;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out the helpers of the delivery server (mostly {@link DSHelper}s). A helper is registered
 * under its interface; the implementing class has the interface name with "Impl" appended. A
 * helper that was not added explicitly is created on its first request.
 */
public final class DSHelperProvider {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** Suffix of the implementing class of a helper interface. */
    private static final String IMPLSUFFIX = "Impl";

    /** Helpers by interface, in the order they were added. */
    private static final Map<Class<?>, Object> HELPERS = new LinkedHashMap<Class<?>, Object>();

    /** The context the helpers were configured with; a helper created later is configured with it. */
    private static ServiceConfigContext configContext;

    private DSHelperProvider() {
    }

    /**
     * Keeps the context the helpers are configured with, so that a helper created on first
     * request afterwards is configured too.
     *
     * @param context the service config context
     */
    public static void setConfigContext(ServiceConfigContext context) {
        synchronized (HELPERS) {
            configContext = context;
        }
    }

    /**
     * Adds the helpers of the given interface names, in the given order. A name already added is
     * skipped; a helper whose interface or implementation is not on the class path is left out and
     * logged.
     *
     * @param interfaceNames full class names of helper interfaces
     */
    public static void addHelper(String[] interfaceNames) {
        for (String interfaceName : interfaceNames) {
            try {
                Class<?> helperInterface = Class.forName(interfaceName);
                create(helperInterface);
            } catch (ClassNotFoundException | IllegalStateException ex) {
                logger.error("DSHelperProvider.addHelper: helper left out: {}", ex, interfaceName);
            }
        }
    }

    /**
     * Returns the helper registered for the given interface, creating it on first use.
     *
     * @param helperInterface the helper interface
     * @return the helper
     */
    public static <T> T get(Class<T> helperInterface) {
        Object helper;
        synchronized (HELPERS) {
            helper = HELPERS.get(helperInterface);
        }
        if (helper == null) {
            // The lookup above and the one in create both run under the lock, so two threads that
            // miss at the same time still get a single instance.
            helper = create(helperInterface);
        }
        return helperInterface.cast(helper);
    }

    /**
     * Returns the registered helpers that are {@link DSHelper}s, in the order they were added.
     *
     * @return a copy of the helper list
     */
    public static Collection<DSHelper> helpers() {
        // The copy is filled under the lock, so callers can iterate it without holding the lock.
        Collection<DSHelper> result = new ArrayList<DSHelper>();
        synchronized (HELPERS) {
            for (Object helper : HELPERS.values()) {
                if (helper instanceof DSHelper) {
                    result.add((DSHelper) helper);
                }
            }
        }
        return result;
    }

    private static Object create(Class<?> helperInterface) {
        synchronized (HELPERS) {
            Object helper = HELPERS.get(helperInterface);
            if (helper == null) {
                String implName = helperInterface.getName() + IMPLSUFFIX;
                try {
                    // The implementation is loaded through the loader of the interface, so it has
                    // to be reachable from there. It also needs an accessible no-argument
                    // constructor.
                    Class<?> implClass = Class.forName(implName, true, helperInterface.getClassLoader());
                    // A class that does not implement the interface fails here with
                    // ClassCastException, which addHelper does not catch.
                    helper = helperInterface.cast(implClass.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("DSHelperProvider: cannot create helper " + implName, ex);
                }
                // The helper is stored before config runs. A helper that calls get for its own
                // interface during config then finds itself instead of creating a second instance;
                // the lock is reentrant.
                HELPERS.put(helperInterface, helper);
                // A helper created before setConfigContext is stored without being configured.
                if (configContext != null && helper instanceof DSHelper) {
                    ((DSHelper) helper).config(configContext);
                }
            }
            return helper;
        }
    }
}
