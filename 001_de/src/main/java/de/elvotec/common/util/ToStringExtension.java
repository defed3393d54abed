package de.elvotec.common.util;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * String forms of values that {@link Object#toString()} shows poorly.
 */
public final class ToStringExtension {

	private ToStringExtension() {
	}

	/**
	 * @return arrays (also nested and primitive) as "[a, b]", other values as their string
	 */
	public static String extendsArray(Object value) {
		if (value instanceof Object[]) {
			return Arrays.deepToString((Object[]) value);
		}
		if (value != null && value.getClass().isArray()) {
			// deepToString takes only Object[], so a primitive array is wrapped in one and the
			// outer brackets removed: int[]{1, 2} gives "[1, 2]".
			return Arrays.deepToString(new Object[] { value }).replaceFirst("^\\[(.*)\\]$", "$1");
		}
		return String.valueOf(value);
	}

	/**
	 * @return the method as "Class.name(ParameterType, ...)"
	 */
	public static String extendsMember(Method method) {
		if (method == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(method.getDeclaringClass().getName()).append('.').append(method.getName()).append('(');
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(types[i].getSimpleName());
		}
		return sb.append(')').toString();
	}
}
