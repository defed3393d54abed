/*
 * Each test builds a list of recorded operations and replays it in order on a new
 * MapParameterHandler, then checks the resulting attributes and flags. Order matters, because
 * later operations act on values that earlier ones set.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.idea.util.MapParameterHandler;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Recorded attribute changes replayed on a parameter handler, as a cached handler replays them.
 */
class OperationsTest {

	/**
	 * Operations run in list order on an empty handler; the handler is returned for the
	 * assertions.
	 */
	private static MapParameterHandler replay(List<Operation> operations) {
		MapParameterHandler handler = new MapParameterHandler();
		for (Operation operation : operations) {
			operation.execute(handler);
		}
		return handler;
	}

	@Test
	void setAddAndRemoveValues() {
		// Trace toward the expected result: set [red, green]; adding red again leaves it
		// unchanged; blue gives [red, green, blue]; removing index 0 gives [green, blue]; setting
		// index 1 gives [green, yellow]; tmp is set and then removed.
		MapParameterHandler handler = replay(Arrays.<Operation>asList(
				new SetOperation("colors", new String[] { "red", "green" }),
				new AddOperation("colors", "red"),
				new AddOperation("colors", "blue"),
				new RemoveOperation("colors", 0),
				new SetOperation("colors", "yellow", 1),
				new SetOperation("tmp", "x"),
				new RemoveOperation("tmp")));

		assertArrayEquals(new String[] { "green", "yellow" }, handler.getParameterValues("colors"));
		assertNull(handler.getParameterValues("tmp"));
	}

	@Test
	void mergedIncreasesAddTheirSteps() {
		// Merging the -2 step into the +5 step leaves one step of 3, so the set value 10 becomes
		// 13.
		IncreaseOperation increase = new IncreaseOperation("count", 5, 0);
		increase.increase(new IncreaseOperation("count", -2, 0));

		MapParameterHandler handler = replay(Arrays.<Operation>asList(new SetOperation("count", "10"), increase));

		assertEquals("13", handler.getParameter("count"));
	}

	@Test
	void concatDivRemoveValueFlagsAndFlush() {
		// The operations are replayed in order, so the flags and the flush act on the values set
		// earlier in the same list.
		MapParameterHandler handler = replay(Arrays.<Operation>asList(
				new SetOperation("name", "Jo"),
				new ConcatOperation("name", ",", "hn", 0),
				new SetOperation("sum", "7"),
				new SetOperation("n", "2"),
				new DivOperation("avg", "sum", "n"),
				new DivOperation("all", "sum", "missing"),
				new SetOperation("tags", new String[] { "a", "b", "c" }),
				new RemoveValueOperation("tags", new String[] { "b" }),
				new SetOperation("gone", "x"),
				new RemoveAttributeOperation("gone"),
				new SetFlagOperation("pin", SetFlagOperation.PASSWORD_FLAG, true),
				new SetFlagOperation("name", SetFlagOperation.READONLY_FLAG, true),
				new FlushOperation(true)));

		// "hn" is joined to value 0 without the ',' to give "John".
		assertEquals("John", handler.getParameter("name"));
		// 7 divided by 2 gives "3", an integer quotient.
		assertEquals("3", handler.getParameter("avg"));
		// With the divisor attribute missing, the result is the dividend 7.
		assertEquals("7", handler.getParameter("all"));
		assertArrayEquals(new String[] { "a", "c" }, handler.getParameterValues("tags"));
		assertNull(handler.getParameter("gone"));
		assertTrue(handler.isPasswordFlag("pin"));
		assertTrue(handler.isReadOnlyFlag("name"));
		assertFalse(handler.isPasswordFlag("name"));
	}

	@Test
	void loggedFormHidesTheValues() {
		SetOperation set = new SetOperation("password", new String[] { "secret", "other" });

		// The logged form replaces each value with "*****", one mask per value.
		assertFalse(set.toStringEncrypted().contains("secret"));
		assertTrue(set.toStringEncrypted().endsWith(":[*****, *****]"));
	}
}
