/*
 * Checks ConversionUtils.convert for primitive, wrapper and String targets, and
 * ConversionUtils.getDate for numeric, blank and unreadable text.
 */
package de.elvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The conversions bean properties and imported validity dates rest on.
 */
class ConversionUtilsTest {

	@Test
	void convertsToTheTypeOfAProperty() {
		// Surrounding blanks are accepted, and a primitive target yields its wrapper type.
		assertEquals(Integer.valueOf(42), ConversionUtils.convert(int.class, " 42 "));
		assertEquals(Boolean.TRUE, ConversionUtils.convert(Boolean.class, "true"));
		assertEquals("7", ConversionUtils.convert(String.class, Long.valueOf(7)));
		// Null stays null even for a primitive target.
		assertNull(ConversionUtils.convert(long.class, null));
		assertThrows(IllegalArgumentException.class, () -> ConversionUtils.convert(int.class, "many"));
	}

	@Test
	void readsDatesAndRefusesOtherText() {
		// Digits are read as milliseconds since the epoch, so "1000" is one second after it.
		assertEquals(new Date(1000L), ConversionUtils.getDate("1000"));
		// Blank text yields no date rather than an exception.
		assertNull(ConversionUtils.getDate(" "));
		// an import reports pmtInvalidDateFormat on this exception
		assertThrows(IllegalArgumentException.class, () -> ConversionUtils.getDate("31.02.2016"));
	}

	@Test
	void refusesADateWhoseTimeIsInNoKnownForm() {
		// A timestamp with hours and minutes but no seconds is refused.
		assertThrows(IllegalArgumentException.class, () -> ConversionUtils.getDate("2016-12-31T23:59"));
	}
}
