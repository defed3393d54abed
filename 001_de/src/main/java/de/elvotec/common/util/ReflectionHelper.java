package de.elvotec.common.util;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection calls of the program. Each call names its caller (for example
 * "ServerBroker.handleRequest"), which is written to the trace log with the call.
 */
public final class ReflectionHelper {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

	private ReflectionHelper() {
	}

	/**
	 * Unchecked cast to the type the caller expects.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object object) {
		// Nothing is checked here. A wrong type fails with ClassCastException where the caller
		// uses the result.
		return (T) object;
	}

	/**
	 * @return the object as the type, or null if it is null or not of the type
	 */
	public static <T> T cast(Object object, Class<T> type) {
		// isInstance is false for null, so null yields null with no separate check.
		return type.isInstance(object) ? type.cast(object) : null;
	}

	/**
	 * Loads the class with the context class loader of the thread (or this class's loader).
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> forName(String caller, String className) throws ClassNotFoundException {
		logger.trace("{}: forName {}", caller, className);
		// The context loader is tried first so that classes visible only to it are found. On
		// failure the loader of ReflectionHelper is used.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				// true initializes the class, which runs its static initializers.
				return (Class<T>) Class.forName(className, true, loader);
			} catch (ClassNotFoundException ex) {
				logger.trace("{}: {} not found by the context class loader", caller, className);
			}
		}
		return (Class<T>) Class.forName(className);
	}

	/**
	 * @return the public method of the class with the name and parameter types
	 */
	public static Method getMethod(String caller, Class<?> clazz, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
		logger.trace("{}: getMethod {}.{}", caller, clazz.getName(), name);
		return clazz.getMethod(name, parameterTypes);
	}

	/**
	 * Invokes the method.
	 *
	 * @param target the object, null for a static method
	 * @return the result of the method
	 */
	public static Object invoke(String caller, Method method, Object target, Object... params)
			throws InvocationTargetException, IllegalAccessException {
		logger.trace("{}: invoke {}.{}", caller, method.getDeclaringClass().getName(), method.getName());
		// Exceptions thrown by the method itself arrive wrapped in InvocationTargetException.
		return method.invoke(target, params);
	}

	/**
	 * Creates an object of the class with its no-argument constructor.
	 *
	 * @throws IllegalArgumentException if the object cannot be created
	 */
	public static <T> T newInstance(String caller, String className) {
		return newInstance(caller, className, new Class<?>[0], new Object[0]);
	}

	/**
	 * Creates an object of the class with the constructor of the signature.
	 *
	 * @throws IllegalArgumentException if the object cannot be created
	 */
	public static <T> T newInstance(String caller, String className, Class<?>[] signature, Object[] args) {
		try {
			Class<T> clazz = forName(caller, className);
			// getConstructor finds public constructors only; any other gives
			// NoSuchMethodException.
			Constructor<T> constructor = clazz.getConstructor(signature);
			return constructor.newInstance(args);
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			// Runtime exceptions from the constructor are rethrown unchanged; checked exceptions
			// and errors are wrapped.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalArgumentException(caller + ": " + className + " not created", cause);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException(caller + ": " + className + " not created", ex);
		}
	}
}
