/*
 * Exposes one bean as parameters: getParameterValues walks a dotted name from the bean through
 * maps and bean getters, then turns the value it reaches into strings, one per element for
 * collections and arrays. iterator lists only the top-level names.
 */
package de.elvotec.idea.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Read-only parameter handler on a Java bean: a parameter name is a path of bean properties
 * ("user.name"); maps are read by key, arrays and collections give several values.
 */
public class JXPathParameterHandler extends SimpleParameterHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient, so the bean is not written when the handler is serialized.
	 */
	private final transient Object bean;

	public JXPathParameterHandler(Object bean) {
		this.bean = bean;
	}

	public Object getBean() {
		return bean;
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		return ParameterHandlerConstants.ParameterHandlerType.JXPATH;
	}

	@Override
	public String[] getParameterValues(String key) {
		Object value = resolve(key);
		// Null means the path reached nothing, as opposed to an empty array for an empty
		// collection.
		if (value == null) {
			return null;
		}
		List<String> result = new ArrayList<>();
		// Elements go through String.valueOf, so a null element becomes "null".
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				result.add(String.valueOf(item));
			}
		} else if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				result.add(String.valueOf(Array.get(value, i)));
			}
		} else {
			result.add(String.valueOf(value));
		}
		return result.toArray(new String[0]);
	}

	/**
	 * For "user.name" the bean's user property is read, then that value's name property; maps are
	 * looked up by the part as key.
	 */
	private Object resolve(String path) {
		Object current = bean;
		if (path == null) {
			return null;
		}
		for (String part : BasicStringTool.tokenize(path, ".")) {
			// A null partway along the path stops the walk instead of throwing.
			if (current == null) {
				return null;
			}
			if (current instanceof Map) {
				current = ((Map<?, ?>) current).get(part);
			} else {
				try {
					current = PropertyUtils.getSimpleProperty(current, part);
				} catch (Exception ex) {
					// Any failure, such as a missing property, makes the whole path unresolved.
					return null;
				}
			}
		}
		return current;
	}

	/**
	 * @return the names of the readable properties of the bean (top level)
	 */
	@Override
	public Iterator<String> iterator() {
		List<String> names = new ArrayList<>();
		if (bean instanceof Map) {
			for (Object key : ((Map<?, ?>) bean).keySet()) {
				names.add(String.valueOf(key));
			}
		} else if (bean != null) {
			for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(bean)) {
				// Getters without a property of their own and the getClass property are left out.
				if (descriptor.getReadMethod() != null && !"class".equals(descriptor.getName())) {
					names.add(descriptor.getName());
				}
			}
		}
		return names.iterator();
	}
}
