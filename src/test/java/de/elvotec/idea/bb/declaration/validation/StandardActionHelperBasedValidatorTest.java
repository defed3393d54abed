/*
 * Runs a table of value type, declared expression and value through the validator the factory
 * returns for this class name and compares the verdict with the expected one.
 */
package de.elvotec.idea.bb.declaration.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Checks web component plugin parameter values against their declared value expressions with the
 * validator the plugin helper takes from the {@link ValidatorFactory}.
 */
class StandardActionHelperBasedValidatorTest {

	/**
	 * Semicolons separate alternatives. Quoted texts list allowed strings. A quoted text in braces
	 * is a pattern, so abc1 matches and ABC does not. Numbers take ranges and single values: 7
	 * lies in 1..10, 42 is listed, 11 is neither. An empty expression checks only the type, so 12
	 * passes as a number and twelve does not.
	 */
	static Stream<Arguments> values() {
		return Stream.of(
				Arguments.of(Validator.VALUE_TYPE_STRING, "\"red\";\"blue\"", "blue", true),
				Arguments.of(Validator.VALUE_TYPE_STRING, "\"red\";\"blue\"", "green", false),
				Arguments.of(Validator.VALUE_TYPE_STRING, "\"{[a-z]+[0-9]}\"", "abc1", true),
				Arguments.of(Validator.VALUE_TYPE_STRING, "\"{[a-z]+[0-9]}\"", "ABC", false),
				Arguments.of(Validator.VALUE_TYPE_NUMBER, "1..10;42", "7", true),
				Arguments.of(Validator.VALUE_TYPE_NUMBER, "1..10;42", "42", true),
				Arguments.of(Validator.VALUE_TYPE_NUMBER, "1..10;42", "11", false),
				Arguments.of(Validator.VALUE_TYPE_NUMBER, "", "12", true),
				Arguments.of(Validator.VALUE_TYPE_NUMBER, "", "twelve", false),
				Arguments.of(Validator.VALUE_TYPE_BOOLEAN, "", "true", true),
				Arguments.of(Validator.VALUE_TYPE_BOOLEAN, "", "maybe", false));
	}

	@ParameterizedTest(name = "type {0} pattern {1} value {2}")
	@MethodSource("values")
	void valueIsCheckedAgainstTheDeclaredExpression(int type, String pattern, String value, boolean valid) {
		// The lookup by class name runs for each row, so the factory's mapping is checked along
		// with the validation.
		Validator validator = ValidatorFactory.getValidator(StandardActionHelperBasedValidator.class.getName());

		assertEquals(valid, validator.validate(type, pattern, value));
	}
}
