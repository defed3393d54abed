package com.weldero.deliveryserver.util;

import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;

import java.beans.PropertyDescriptor;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Reads the properties of a Java bean (and of the beans it holds) into a parameter handler:
 * "name", "group.name", ... Enums and simple values are taken as text.
 */
public class BeanToMap {

	/**
	 * The root is depth 0, so the longest path read has five names, such as "a.b.c.d.e".
	 */
	private static final int MAX_DEPTH = 5;

	private final Object bean;
	private final MapParameterHandler properties = new MapParameterHandler();

	public BeanToMap(Object bean) {
		this.bean = bean;
	}

	/**
	 * Walks the bean and fills the properties.
	 */
	public void traversale() {
		// Identity, not equals, decides whether a bean was seen, so equal but distinct beans are
		// each walked.
		walk(bean, "", 0, new IdentityHashMap<>());
	}

	private void walk(Object value, String path, int depth, Map<Object, Boolean> seen) {
		if (value == null || depth > MAX_DEPTH || seen.containsKey(value)) {
			return;
		}
		Class<?> type = value.getClass();
		// An enum at depth 1 is not taken here. It falls through, gets its name stored below, and
		// its getters are walked as well.
		if (type.isPrimitive() || value instanceof CharSequence || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || type.isEnum() && !path.isEmpty() && depth > 1) {
			// A simple value at the root has no path, so nothing is stored for it.
			if (!path.isEmpty()) {
				properties.setParameter(path, value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
			}
			return;
		}
		// A bean stays marked only while its own properties are walked. A bean reached by two
		// paths is read under both; only a loop back to an ancestor stops.
		seen.put(value, Boolean.TRUE);
		if (!path.isEmpty() && type.isEnum()) {
			properties.setParameter(path, ((Enum<?>) value).name());
		}
		for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(value)) {
			// Skips getClass() and Enum.getDeclaringClass(), which would lead into Class objects.
			if (descriptor.getReadMethod() == null || "class".equals(descriptor.getName()) || "declaringClass".equals(descriptor.getName())) {
				continue;
			}
			try {
				Object child = descriptor.getReadMethod().invoke(value);
				walk(child, path.isEmpty() ? descriptor.getName() : path + "." + descriptor.getName(), depth + 1, seen);
			} catch (ReflectiveOperationException | RuntimeException ex) {
				// an unreadable property is left out
			}
		}
		seen.remove(value);
	}

	/**
	 * @return the properties read by {@link #traversale()}
	 */
	public ParameterHandler getProperties() {
		return properties;
	}
}
