package de.elvotec.idea.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The order of the project locales a request for a locale is answered in, by locale policy: the
 * exact match first, then (ANY) the same language and the others in project order, or (DEFAULT)
 * the project's default locale; NONE gives the exact match only.
 */
class LocalePolicyUtilsTest {

	private static final Locale DE_AT = new Locale("de", "AT");

	/**
	 * Project order matters: the locales that are not a match come back in this order.
	 */
	private static final Locale[] PROJECT = {Locale.ENGLISH, DE_AT, Locale.FRENCH, Locale.GERMANY};

	@Test
	void anyOrdersExactMatchThenLanguageThenTheOthers() {
		// new Locale("de", "de") equals Locale.GERMANY because the country is upper-cased; DE_AT
		// follows as the same language.
		assertEquals(Arrays.asList(Locale.GERMANY, DE_AT, Locale.ENGLISH, Locale.FRENCH),
				LocalePolicyUtils.getEffectiveLocaleOrder(new Locale("de", "de"), PROJECT, null, LocalePolicy.ANY));
	}

	@Test
	void defaultAddsTheProjectDefaultOrTheFirstLocale() {
		assertEquals(Arrays.asList(Locale.GERMANY, Locale.FRENCH),
				LocalePolicyUtils.getEffectiveLocaleOrder(Locale.GERMANY, PROJECT, Locale.FRENCH, LocalePolicy.DEFAULT));
		// Italian is not in the project and no default is given, so the first project locale,
		// English, is used.
		assertEquals(Collections.singletonList(Locale.ENGLISH),
				LocalePolicyUtils.getEffectiveLocaleOrder(Locale.ITALIAN, PROJECT, null, LocalePolicy.DEFAULT));
	}

	@Test
	void noneGivesTheExactMatchOnlyElseTheGivenDefault() {
		assertEquals(Locale.GERMANY, LocalePolicyUtils.getEffectiveLocale(Locale.GERMANY, PROJECT, null, LocalePolicy.NONE));
		assertEquals(Collections.emptyList(),
				LocalePolicyUtils.getEffectiveLocaleOrder(Locale.ITALIAN, PROJECT, Locale.FRENCH, LocalePolicy.NONE));
		// The order under NONE is empty, yet the single effective locale falls back to the given
		// default.
		assertEquals(Locale.FRENCH, LocalePolicyUtils.getEffectiveLocale(Locale.ITALIAN, PROJECT, Locale.FRENCH,
				LocalePolicy.NONE));
	}
}
