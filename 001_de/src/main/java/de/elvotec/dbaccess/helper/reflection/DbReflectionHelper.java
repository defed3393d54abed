package de.elvotec.dbaccess.helper.reflection;

import de.elvotec.dbaccess.helper.DAOHelper;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection on the properties of persistent classes (given by class id).
 */
public final class DbReflectionHelper {

	private DbReflectionHelper() {
	}

	/**
	 * @return the descriptor of the property (getX/isX and setX of the implementation class)
	 */
	public static PropertyDescriptor getPropertyDescriptor(String propertyName, int daoClassId) throws IntrospectionException {
		// PropertyDescriptor looks for getX/isX and setX on the implementation class and throws
		// IntrospectionException if either is missing.
		return new DaoPropertyDescriptor(propertyName, DAOHelper.getDaoClass(daoClassId), daoClassId);
	}

	/**
	 * @param readMethodName the getter, null for none
	 * @param writeMethodName the setter, null for a read-only property
	 */
	public static PropertyDescriptor getPropertyDescriptor(String propertyName, int daoClassId, String readMethodName, String writeMethodName)
			throws IntrospectionException {
		return new DaoPropertyDescriptor(propertyName, DAOHelper.getDaoClass(daoClassId), daoClassId, readMethodName, writeMethodName);
	}

	/**
	 * Calls a property method on a persistent object; an exception of the method is thrown as it is.
	 */
	public static Object invokeDAOMethod(Method method, Object instance, Object[] params) throws Exception {
		try {
			// Lets methods of non-public implementation classes be called.
			method.setAccessible(true);
			// A null params array is passed as no arguments.
			return method.invoke(instance, params == null ? new Object[0] : params);
		} catch (InvocationTargetException ex) {
			// The called method's own exception is rethrown unwrapped. A Throwable that is neither
			// Exception nor Error keeps its InvocationTargetException wrapper.
			Throwable cause = ex.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw ex;
		}
	}
}
