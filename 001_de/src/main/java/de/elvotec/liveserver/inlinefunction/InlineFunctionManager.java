package de.elvotec.liveserver.inlinefunction;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the inline functions: objects whose public methods, and classes whose public static methods,
 * can be called in inline notations (<code>[#user:name#].toUpperCase()</code>). Each is registered
 * under a name; a function can always be called with that name as qualifier
 * (<code>.rdeDefault.trim()</code>), and without it when it was registered as global.
 * <p/>
 * A function is a method whose first parameter takes the value (String, or String[] for all values),
 * the next parameters the arguments of the call (String, numbers, boolean), and any further
 * parameters objects of the additional parameters of the {@link InlineFunctionDatas}.
 */
public class InlineFunctionManager extends DefaultService {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);

    /**
     * Volatile for the double-checked creation in getInstance and for the replacement in config.
     */
    private static volatile InlineFunctionManager instance;

    private final Map<String, Registration> registrations = new ConcurrentHashMap<String, Registration>();
    private final List<Registration> globals = new CopyOnWriteArrayList<Registration>();

    /**
     * @return the configured manager; before the service is configured an empty one
     */
    public static InlineFunctionManager getInstance() {
        // Read once into a local so the volatile field is read only once when the instance already
        // exists.
        InlineFunctionManager result = instance;
        if (result == null) {
            synchronized (InlineFunctionManager.class) {
                // Checked again under the lock so that two threads cannot each create a manager.
                if (instance == null) {
                    instance = new InlineFunctionManager();
                }
                result = instance;
            }
        }
        return result;
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // The configured service replaces any manager that getInstance created before;
        // registrations made on that earlier manager stay with it.
        instance = this;
    }

    /**
     * Registers the public methods of an object under a name.
     */
    public void addObject(String name, Object object, boolean global) {
        // The object must not be null; its functions are looked up on its runtime class.
        add(new Registration(name, object, object.getClass()), global);
    }

    /**
     * Registers the public static methods of a class under a name.
     */
    public void addClass(String name, Class<?> clazz, boolean global) {
        add(new Registration(name, null, clazz), global);
    }

    private void add(Registration registration, boolean global) {
        // Registering a name again replaces the old registration, in the global list as well, so a
        // name is never listed twice.
        remove(registration.name);
        registrations.put(registration.name, registration);
        if (global) {
            globals.add(registration);
        }
    }

    public void remove(String name) {
        Registration old = registrations.remove(name);
        if (old != null) {
            globals.remove(old);
        }
    }

    /**
     * Drops the functions registered under the name (e.g. of a hot deployment point that is reset),
     * so that no object of an old class loader is kept.
     */
    public void clearObjectCache(String name) {
        remove(name);
    }

    public boolean isRegistered(String name) {
        return registrations.containsKey(name);
    }

    /**
     * Finds the function for a call.
     *
     * @param qualifier the name the function was registered under, or null to search the global ones
     * @param functionName the method name
     * @param arguments the arguments of the call (without the value)
     * @param additionalParameters objects that may fill trailing parameters
     * @param multiValue true to prefer a function taking all values (String[])
     * @return the function, or null if none fits
     */
    public InlineFunctionResult find(String qualifier, String functionName, List<String> arguments,
            Collection<Object> additionalParameters, boolean multiValue) {
        List<Registration> candidates = new ArrayList<Registration>();
        // With a qualifier only that registration is searched, global or not; an unknown qualifier
        // finds nothing.
        if (qualifier != null) {
            Registration registration = registrations.get(qualifier);
            if (registration != null) {
                candidates.add(registration);
            }
        } else {
            candidates.addAll(globals);
        }
        InlineFunctionResult best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Registration registration : candidates) {
            // getMethods includes inherited public methods, and the JDK does not specify their
            // order, so ties within one class may resolve to different methods.
            for (Method method : registration.clazz.getMethods()) {
                // Methods of Object are never callable, and a class registration offers only its
                // static methods.
                if (!method.getName().equals(functionName) || method.getDeclaringClass() == Object.class || (registration.target == null && !Modifier.isStatic(method.getModifiers()))) {
                    continue;
                }
                Object[] args = match(method, arguments, additionalParameters);
                if (args != null) {
                    // The score counts the trailing parameters filled from additional parameters,
                    // fewer is better. E.g. trim(String) with no arguments scores 0, and (String,
                    // String, X) called with one argument scores 1.
                    int score = method.getParameterTypes().length - 1 - arguments.size();
                    // The wrong single or multiple value shape costs 100, so a method of the right
                    // shape wins unless it needs over 100 extra parameters. An Object first
                    // parameter counts as single value.
                    if (method.getParameterTypes()[0].isArray() != multiValue) {
                        score += 100;
                    }
                    // Strictly less: on a tie the first candidate found is kept, and global
                    // registrations are searched in the order they were registered.
                    if (score < bestScore) {
                        bestScore = score;
                        best = new InlineFunctionResult(registration.target, method, args);
                    }
                }
            }
        }
        if (best == null) {
            logger.debug("no inline function found: {}.{}{}", qualifier, functionName, arguments);
        }
        return best;
    }

    private static Object[] match(Method method, List<String> arguments, Collection<Object> additionalParameters) {
        Class<?>[] types = method.getParameterTypes();
        // The value takes the first parameter, so a method needs at least one parameter more than
        // there are arguments.
        if (types.length < arguments.size() + 1) {
            return null;
        }
        // Only String, String[] or Object can take the value; slot 0 of the result is left null
        // here for it.
        if (types[0] != String.class && types[0] != String[].class && types[0] != Object.class) {
            return null;
        }
        Object[] result = new Object[types.length];
        for (int i = 0; i < arguments.size(); i++) {
            Object converted = convert(arguments.get(i), types[i + 1]);
            if (converted == NO_MATCH) {
                return null;
            }
            result[i + 1] = converted;
        }
        // Each remaining parameter takes the first additional parameter of a fitting type; null
        // entries are skipped and one object may fill several slots.
        for (int i = arguments.size() + 1; i < types.length; i++) {
            Object found = NO_MATCH;
            if (additionalParameters != null) {
                for (Object parameter : additionalParameters) {
                    if (parameter != null && types[i].isInstance(parameter)) {
                        found = parameter;
                        break;
                    }
                }
            }
            if (found == NO_MATCH) {
                return null;
            }
            result[i] = found;
        }
        return result;
    }

    /**
     * A marker separate from every converted value, which is needed because a converted String may
     * itself be null.
     */
    private static final Object NO_MATCH = new Object();

    private static Object convert(String value, Class<?> type) {
        try {
            if (type == String.class || type == Object.class || type == CharSequence.class) {
                return value;
            } else if (type == int.class || type == Integer.class) {
                // Whitespace around numbers is ignored; a number that cannot be parsed gives
                // NO_MATCH through the catch, so the method is skipped and the call does not fail.
                return Integer.valueOf(value.trim());
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(value.trim());
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(value.trim());
            } else if (type == float.class || type == Float.class) {
                return Float.valueOf(value.trim());
            } else if (type == boolean.class || type == Boolean.class) {
                String v = value.trim();
                // Only "true" or "false" in any case is accepted, because Boolean.valueOf alone
                // would turn every other text into false.
                if ("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
                    return Boolean.valueOf(v);
                }
                return NO_MATCH;
            } else if (type == char.class || type == Character.class) {
                // Exactly one character is needed, with no trimming.
                return value.length() == 1 ? Character.valueOf(value.charAt(0)) : NO_MATCH;
            } else if (type == String[].class) {
                // Comma-separated and not trimmed: "a,b" gives {a, b}, empty text gives no
                // elements, and split drops trailing empty parts, so "a,b," also gives {a, b}.
                return value.isEmpty() ? new String[0] : value.split(",");
            }
        } catch (NumberFormatException e) {
            return NO_MATCH;
        }
        // A call argument never matches any other parameter type.
        return NO_MATCH;
    }

    private static final class Registration {
        final String name;
        /**
         * Null for a class registration, whose static methods are called without an object.
         */
        final Object target;
        final Class<?> clazz;

        Registration(String name, Object target, Class<?> clazz) {
            this.name = name;
            this.target = target;
            this.clazz = clazz;
        }
    }
}
