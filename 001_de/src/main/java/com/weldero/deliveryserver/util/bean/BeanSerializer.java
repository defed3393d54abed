package com.weldero.deliveryserver.util.bean;

import de.elvotec.idea.util.ParameterHandler;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Writes the properties of a Java bean to a parameter handler and reads them back. A property
 * is stored under ROOTPATH.NAME: with a {@link Serializer} registered for its type, by that;
 * strings, numbers, booleans, characters and enums as one value; string arrays as several values;
 * other beans property by property below their name.
 */
public class BeanSerializer {

	private final Map<Class<?>, Serializer<?>> serializers = new HashMap<>();
	/**
	 * The default "" stores properties at the top level, without a leading dot.
	 */
	private String rootPath = "";

	/**
	 * Registers the serializer of a type.
	 */
	public <T> void addSerializer(Class<T> type, Serializer<T> serializer) {
		serializers.put(type, serializer);
	}

	/**
	 * @param rootPath the path below which the properties are stored ("" for the top level)
	 */
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath == null ? "" : rootPath;
	}

	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Writes the bean's readable and writable properties.
	 */
	public void serialize(Object bean, ParameterHandler ph) throws ReflectiveOperationException {
		serialize(bean, ph, rootPath, 0);
	}

	/**
	 * Sets the bean's properties from the parameters (missing parameters leave a property as
	 * it is).
	 */
	public void deserialize(ParameterHandler ph, Object bean) throws ReflectiveOperationException {
		deserialize(ph, bean, rootPath, 0);
	}

	private static String path(String prefix, String name) {
		// For example, path("a.b", "c") gives "a.b.c" and path("", "c") gives "c".
		return prefix.isEmpty() ? name : prefix + "." + name;
	}

	private static boolean isSimple(Class<?> type) {
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == Character.class || type.isEnum();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void serialize(Object bean, ParameterHandler ph, String prefix, int depth) throws ReflectiveOperationException {
		// The depth limit stops recursion at nesting depth 10, so beans that refer to each other
		// cannot loop forever.
		if (bean == null || depth > 10) {
			return;
		}
		for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(bean)) {
			Method getter = descriptor.getReadMethod();
			// Only properties with both a getter and a setter are written, so all of them can be
			// read back; getClass is skipped this way.
			if (getter == null || descriptor.getWriteMethod() == null) {
				continue;
			}
			Class<?> type = descriptor.getPropertyType();
			String path = path(prefix, descriptor.getName());
			Object value = getter.invoke(bean);
			// The lookup uses the exact declared property type; subclasses of a registered type do
			// not match.
			Serializer serializer = serializers.get(type);
			if (serializer != null) {
				// A null value with a registered serializer leaves any existing parameter in
				// place; for other types a null value removes it.
				if (value != null) {
					serializer.serialize(ph, path, value);
				}
			} else if (value == null) {
				ph.removeParameter(path);
			} else if (isSimple(type)) {
				// Enums are written by name() so Enum.valueOf can read them back.
				ph.setParameter(path, value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
			} else if (type == String[].class) {
				ph.setParameter(path, ((String[]) value).clone());
			} else {
				serialize(value, ph, path, depth + 1);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void deserialize(ParameterHandler ph, Object bean, String prefix, int depth) throws ReflectiveOperationException {
		if (bean == null || depth > 10) {
			return;
		}
		for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(bean)) {
			Method setter = descriptor.getWriteMethod();
			if (setter == null || descriptor.getReadMethod() == null) {
				continue;
			}
			Class<?> type = descriptor.getPropertyType();
			String path = path(prefix, descriptor.getName());
			Serializer serializer = serializers.get(type);
			if (serializer != null) {
				Object value = serializer.deserialize(ph, path);
				if (value != null) {
					setter.invoke(bean, value);
				}
			} else if (isSimple(type)) {
				String value = ph.getParameter(path);
				if (value != null) {
					// An unknown enum name makes Enum.valueOf throw IllegalArgumentException.
					Object converted = type.isEnum() ? Enum.valueOf((Class<? extends Enum>) type, value) : ConvertUtils.convert(value, type);
					setter.invoke(bean, converted);
				}
			} else if (type == String[].class) {
				String[] values = ph.getParameterValues(path);
				if (values != null) {
					setter.invoke(bean, (Object) values.clone());
				}
			} else if (ph.hasChildren(path)) {
				Object child = descriptor.getReadMethod().invoke(bean);
				if (child == null) {
					// A missing child is created, which needs a no-argument constructor.
					child = type.getDeclaredConstructor().newInstance();
					setter.invoke(bean, child);
				}
				deserialize(ph, child, path, depth + 1);
			}
		}
	}
}
