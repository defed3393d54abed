package de.elvotec.liveserver.inlinefunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * An inline function found for a call: the method, the object it is called on (null for a static
 * method) and the arguments converted to its parameter types. The first argument is the value the
 * function is applied to; it is set by {@link #invoke(Object)}.
 */
public class InlineFunctionResult {
    private final Object target;
    private final Method method;
    private final Object[] arguments;

    public InlineFunctionResult(Object target, Method method, Object[] arguments) {
        // Method.invoke ignores the target of a static method, so it is not kept.
        this.target = Modifier.isStatic(method.getModifiers()) ? null : target;
        this.method = method;
        this.arguments = arguments;
    }

    public Method getMethod() {
        return method;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * @return true if the function takes all values of an attribute at once (first parameter String[])
     */
    public boolean isMultiValue() {
        // The method must take the value as its first parameter; only that parameter's type
        // decides.
        return method.getParameterTypes()[0].isArray();
    }

    /**
     * Calls the function on the given value (a String or, for a multi value function, a String[]).
     *
     * @return what the function returns
     * @throws InvocationTargetException if the function throws
     */
    public Object invoke(Object value) throws InvocationTargetException {
        // Copied so the stored arguments stay unchanged and one result can be invoked once per
        // value.
        Object[] args = arguments.clone();
        args[0] = value;
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            // Wrapped so callers handle a single checked exception; its cause is the
            // IllegalAccessException.
            throw new InvocationTargetException(e);
        }
    }

    @Override
    public String toString() {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }
}
