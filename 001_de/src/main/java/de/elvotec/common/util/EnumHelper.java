package de.elvotec.common.util;

/**
 * Helpers for enums.
 */
public final class EnumHelper {

	private EnumHelper() {
	}

	/**
	 * @return the constant of the name (exact, else ignoring case and surrounding blanks), or
	 *         the default value for null or an unknown name
	 */
	public static <E extends Enum<E>> E valueOf(Class<E> enumClass, String name, E defaultValue) {
		if (name == null) {
			return defaultValue;
		}
		try {
			// Exact name first. The fallback trims and ignores case; if names differ only by case,
			// the first declared constant wins.
			return Enum.valueOf(enumClass, name);
		} catch (IllegalArgumentException ex) {
			String trimmed = name.trim();
			for (E constant : enumClass.getEnumConstants()) {
				if (constant.name().equalsIgnoreCase(trimmed)) {
					return constant;
				}
			}
			return defaultValue;
		}
	}

	/**
	 * @return the constant whose id ({@link Identifiable}) or string form equals the text, or the
	 *         default value
	 */
	public static <E extends Enum<E>> E valueOfFromString(Class<E> enumClass, String text, E defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		for (E constant : enumClass.getEnumConstants()) {
			// A null id becomes "null" through String.valueOf. Matching here is case-sensitive;
			// the name fallback below is not.
			Object id = constant instanceof Identifiable ? ((Identifiable<?>) constant).getId() : constant.toString();
			if (text.equals(String.valueOf(id))) {
				return constant;
			}
		}
		return valueOf(enumClass, text, defaultValue);
	}
}
