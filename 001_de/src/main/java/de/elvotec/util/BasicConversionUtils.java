package de.elvotec.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * Conversion helpers for plain values: numbers, dates and bean property types.
 */
public class BasicConversionUtils {

	/**
	 * The forms are read with the program's default locale and time zone.
	 */
	private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};

	/**
	 * Converts the given value to a number. Numbers pass unchanged, text is read as a whole number
	 * or else as a decimal number, null stays null.
	 *
	 * @throws IllegalArgumentException if the value is no number
	 */
	public static Number getNumber(Object value) throws IllegalArgumentException {
		if (value == null || value instanceof Number) {
			return (Number) value;
		}
		String text = getText(value).trim();
		try {
			// Whole numbers first, so "42" stays a Long; "4.2", "1e3" and values beyond the Long
			// range become a Double.
			return Long.valueOf(text);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e2) {
				throw new IllegalArgumentException("Not a number: " + text);
			}
		}
	}

	/**
	 * Converts the given value to a date. Dates pass unchanged, numbers are milliseconds, text (also
	 * the text of a DOM node) is milliseconds or a date such as "2016-12-31 23:59"; null or empty
	 * text gives null.
	 *
	 * @throws IllegalArgumentException if the text is no date
	 */
	public static Date getDate(Object value) throws IllegalArgumentException {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = getText(value).trim();
		if (text.length() == 0) {
			return null;
		}
		try {
			// Digits are always taken as milliseconds, so "20161231" is about 5.6 hours after
			// 1970, not a date.
			return new Date(Long.parseLong(text));
		} catch (NumberFormatException e) {
			// not milliseconds, try the date forms
		}
		for (String format : DATE_FORMATS) {
			// A new parser each time: SimpleDateFormat is not thread-safe.
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(text, position);
			// Non-lenient parsing rejects "2016-02-30"; the whole text must be consumed, so
			// "2016-12-31x" fails this form.
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
			// next form
		}
		throw new IllegalArgumentException("Not a date: " + text);
	}

	/**
	 * Converts the value to the given type (primitive types give their wrapper). Null stays null;
	 * a value of the type passes unchanged.
	 *
	 * @throws IllegalArgumentException if the value cannot be converted
	 */
	public static Object convert(Class<?> type, Object value) throws IllegalArgumentException {
		if (value == null || type == null || type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			return getText(value);
		}
		if (type == Boolean.class || type == boolean.class) {
			// Any text but "true" (any case) gives false, never an error.
			return Boolean.valueOf(getText(value).trim());
		}
		if (type == Character.class || type == char.class) {
			String text = getText(value);
			if (text.length() != 1) {
				throw new IllegalArgumentException("Not a character: " + text);
			}
			return Character.valueOf(text.charAt(0));
		}
		if (Date.class.isAssignableFrom(type)) {
			return getDate(value);
		}
		// Narrowing keeps the low bits or drops the fraction: 300 to byte gives 44, 2.9 to int
		// gives 2.
		Number number = getNumber(value);
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(number.intValue());
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(number.longValue());
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(number.doubleValue());
		} else if (type == Float.class || type == float.class) {
			return Float.valueOf(number.floatValue());
		} else if (type == Short.class || type == short.class) {
			return Short.valueOf(number.shortValue());
		} else if (type == Byte.class || type == byte.class) {
			return Byte.valueOf(number.byteValue());
		}
		throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
	}

	private static String getText(Object value) {
		return value instanceof Node ? ((Node) value).getTextContent() : value.toString();
	}
}
