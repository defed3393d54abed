package de.elvotec.liveserver.inlinefunction;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;

/**
 * Creates {@link InlineFunctionParser inline function parsers} on the configured
 * {@link InlineFunctionManager}.
 */
public final class InlineFunctionUtils {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);

    /**
     * Volatile so that a manager set by config is seen by all threads.
     */
    private static volatile InlineFunctionManager manager;

    private InlineFunctionUtils() {
    }

    /**
     * Called by the inline function manager when it is configured: parsers created from now on use it.
     */
    public static void config(ServiceConfigContext context) {
        manager = InlineFunctionManager.getInstance();
    }

    private static InlineFunctionManager getManager() {
        InlineFunctionManager result = manager;
        // Before config, each call asks getInstance again.
        return result != null ? result : InlineFunctionManager.getInstance();
    }

    /**
     * @return a parser without datas: notations resolve to their defaults until datas are set
     */
    public static InlineFunctionParser createInlineFunctionParser() {
        return new InlineFunctionParser(getManager(), null);
    }

    public static InlineFunctionParser createInlineFunctionParser(InlineFunctionDatas datas) {
        return new InlineFunctionParser(getManager(), datas);
    }

    /**
     * Calls a global inline function without arguments on a value.
     *
     * @param functionName the name of the function, optionally followed by "()"
     * @return the result of the function, or null if there is no such function or it failed
     */
    public static Object callNoEx(String functionName, String value) {
        String name = functionName == null ? "" : functionName.trim();
        // "()" is cut before the '.', so ".trim()", "trim()" and "trim" all give the name trim. A
        // null name is taken as "".
        if (name.endsWith("()")) {
            name = name.substring(0, name.length() - 2);
        }
        if (name.startsWith(".")) {
            name = name.substring(1);
        }
        Object result = null;
        // No arguments, no additional parameters, and a single value.
        InlineFunctionResult function = getManager().find(null, name, Collections.<String>emptyList(), Collections.emptyList(), false);
        if (function != null) {
            try {
                // A multi value function gets the value as a one element array.
                result = function.invoke(function.isMultiValue() ? new String[] { value } : value);
            } catch (InvocationTargetException e) {
                logger.warn("inline function '" + functionName + "' failed", e.getCause());
            } catch (RuntimeException e) {
                logger.warn("inline function '" + functionName + "' failed", e);
            }
        } else {
            logger.warn("unknown inline function '{}'", functionName);
        }
        return result;
    }
}
