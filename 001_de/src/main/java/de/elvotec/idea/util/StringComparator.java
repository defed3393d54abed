package de.elvotec.idea.util;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares strings by the collation of a locale, ascending or descending; null sorts first.
 */
public class StringComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean ascending;
	private final Locale locale;

	/**
	 * @param locale the locale of the collation, null for the default locale
	 */
	public StringComparator(boolean ascending, Locale locale) {
		this.ascending = ascending;
		this.locale = locale;
	}

	@Override
	public int compare(String a, String b) {
		int result;
		if (a == null || b == null) {
			result = a == null ? (b == null ? 0 : -1) : 1;
		} else {
			result = Collator.getInstance(locale == null ? Locale.getDefault() : locale).compare(a, b);
			if (result == 0) {
				// Distinct strings can collate as equal; compareTo breaks the tie, so only equal
				// strings give 0.
				result = a.compareTo(b);
			}
		}
		// Negating the whole result also moves nulls to the end in descending order.
		return ascending ? result : -result;
	}
}
