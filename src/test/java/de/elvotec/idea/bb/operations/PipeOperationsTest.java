/*
 * Each row of operations() holds an operation, an input, a flat parameter array and the expected
 * "value|valid" text. run puts the parameters into a call, makes it the context's current call,
 * and then executes the operation. No program is started: the context has no session and no inline
 * parser, which these operations don't need.
 */
package de.elvotec.idea.bb.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Runs each step of an attribute format rule as {@link OperationCallPipe} runs it: the call with
 * its parameters is made the current one of the context, then the operation executes on the value.
 */
class PipeOperationsTest {

	/** the operation's result value and validity ("value|valid") */
	private static String run(PipeOperation operation, String input, String... parameters) {
		// The call carries the operation's name under KEY_OPNAME, next to its parameters.
		PipeOperationCall call = new PipeOperationCall();
		call.put(PipeOperation.KEY_OPNAME, operation.getName());
		// Parameters come as name, value pairs; an odd count would throw
		// ArrayIndexOutOfBoundsException at parameters[i + 1].
		for (int i = 0; i < parameters.length; i += 2) {
			call.put(parameters[i], parameters[i + 1]);
		}
		PipeOperationContext context = new PipeOperationContext(null, PipeOperationContext.CALLER_TEST, null);
		context.setPipeName("rule");
		// English makes FormatDate give "Wednesday" and "August".
		context.setLanguage("en", null);
		// This has to happen before execute, since the operation reads its parameters from the
		// context's current call.
		context.setNewOperationCall(operation, call);
		PipeOperation.Result result = operation.execute(input, context);
		return result.getValue() + "|" + result.isValid();
	}

	/**
	 * A failed check keeps the input and marks it invalid. CheckNumber: 42 is below the minimum
	 * 42.4, which gives false; 42.4 itself passes, so the minimum is inclusive; Outside=true
	 * inverts the result. Substring counts from zero: start 3 of "OpenText Solution" is "n", and 9
	 * characters give "nText Sol". A date that does not match Source-Format comes back unchanged
	 * and invalid.
	 */
	static Stream<Arguments> operations() {
		return Stream.of(
				Arguments.of(new UpperCase(), "abc", new String[0], "ABC|true"),
				Arguments.of(new LowerCase(), "AbC", new String[0], "abc|true"),
				Arguments.of(new TrimString(), "  a b  ", new String[] {"Left", "false"}, "  a b|true"),
				Arguments.of(new TrimNumeric(), "about 12.5 kg", new String[0], "12.5|true"),
				Arguments.of(new ExtendString(), "x", new String[] {"Prefix", "<", "Suffix", ">"}, "<x>|true"),
				Arguments.of(new Replace(), "foo", new String[] {"Search", "o", "Replace", "0"}, "f00|true"),
				Arguments.of(new Substring(), "OpenText Solution", new String[] {"Start", "3", "Length", "9"}, "nText Sol|true"),
				Arguments.of(new MapValue(), "red", new String[] {"List", "red;green;blue", "Result", "color"}, "color|true"),
				Arguments.of(new GetDigest(), "abc", new String[] {"Digest Method", "sha", "Value Pattern", "{value}"},
						"A9993E364706816ABA3E25717850C26C9CD0D89D|true"),
				Arguments.of(new FormatNumber(), "1234.5", new String[] {"Target-Format", "#,##0.00"}, "1,234.50|true"),
				Arguments.of(new FormatDate(), "20.08.2003", new String[] {"Source-Format", "dd.MM.yyyy", "Target-Format", "EEEE, dd. MMMM"},
						"Wednesday, 20. August|true"),
				Arguments.of(new FormatDate(), "2003-08-20", new String[] {"Source-Format", "dd.MM.yyyy", "Target-Format", "yyyy"}, "2003-08-20|false"),
				Arguments.of(new CheckNumber(), "42", new String[] {"Minimum", "42.4"}, "42|false"),
				Arguments.of(new CheckNumber(), "42.4", new String[] {"Minimum", "42.4"}, "42.4|true"),
				Arguments.of(new CheckNumber(), "42.4", new String[] {"Minimum", "42.4", "Outside", "true"}, "42.4|false"),
				Arguments.of(new CheckStringLength(), "abcd", new String[] {"Minimum", "2", "Maximum", "3"}, "abcd|false"),
				Arguments.of(new CheckList(), "c", new String[] {"List", "a;b"}, "c|false"),
				Arguments.of(new CheckList(), "c", new String[] {"List", "a;b", "Exclude", "true"}, "c|true"),
				Arguments.of(new CheckPattern(), "123", new String[] {"Pattern", "[0-9]+"}, "123|true"),
				Arguments.of(new CheckPattern(), "12a", new String[] {"Pattern", "[0-9]+"}, "12a|false"),
				Arguments.of(new CheckDate(), "31.12.1999", new String[] {"Earliest", "01.01.2000"}, "31.12.1999|false"),
				Arguments.of(new CheckDate(), "01.01.2000", new String[] {"Earliest", "01.01.2000"}, "01.01.2000|true"),
				Arguments.of(new CheckDate(), "01.01.2000x", new String[0], "01.01.2000x|false"),
				Arguments.of(new BlackList(), "buy spam now", new String[] {"blackList", "ham;spam"}, "buy spam now|false"),
				Arguments.of(new BlackList(), "hello", new String[] {"blackList", "ham;spam"}, "hello|true"));
	}

	/**
	 * Each case is named by its operation and input.
	 */
	@ParameterizedTest(name = "{0} {1}")
	@MethodSource("operations")
	void operationGivesItsValue(PipeOperation operation, String input, String[] parameters, String expected) {
		assertEquals(expected, run(operation, input, parameters));
	}
}
