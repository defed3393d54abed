package de.elvotec.dbaccess.helper.reflection;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * The property descriptor of a property of a persistent class; its methods are called through
 * {@link DbReflectionHelper#invokeDAOMethod}.
 */
public class DaoPropertyDescriptor extends PropertyDescriptor {
	private final int daoClassId;

	public DaoPropertyDescriptor(String propertyName, Class<?> beanClass, int daoClassId) throws IntrospectionException {
		super(propertyName, beanClass);
		// The class id is kept beside the bean class, so the property can be mapped back to its
		// persistent class.
		this.daoClassId = daoClassId;
	}

	public DaoPropertyDescriptor(String propertyName, Class<?> beanClass, int daoClassId, String readMethodName, String writeMethodName)
			throws IntrospectionException {
		// A null read or write method name leaves that accessor out of the descriptor.
		super(propertyName, beanClass, readMethodName, writeMethodName);
		this.daoClassId = daoClassId;
	}

	public int getDaoClassId() {
		return daoClassId;
	}
}
