/*
 * Pipe operation that finds the first number inside a value's text and converts it to a Long or a
 * Double using the context locale. execute reads three boolean call parameters and scans for the
 * first digit. It cuts out the run of digits, dots and commas, plus any minus sign just before it,
 * and hands that substring to the inherited conversion methods. When no number is produced, an
 * operation message is added and the input comes back flagged invalid.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

import java.text.DecimalFormat;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TrimNumeric extends PipeOperation {

	public static final String KEY_INT = "Integer-Value";
	public static final String KEY_TRIM_LEFT = "Left";
	public static final String KEY_TRIM_RIGHT = "Right";
	/**
	 * These defaults match the fallbacks passed to getAsBoolean in execute, so an omitted
	 * parameter behaves the same either way.
	 */
	protected static Parameter[] opParameters = new Parameter[] { new Parameter(KEY_INT, "boolean", "false"), //
			new Parameter(KEY_TRIM_LEFT, "boolean", "true"), //
			new Parameter(KEY_TRIM_RIGHT, "boolean", "true"), //
	};

	public static final String NOT_A_NUMBER = "NotANumber";
	public static final String NOT_A_NUMBER_TEXT = "The input value did not contain a number.";
	protected static Message[] opMessages = new Message[] { //
			new Message("UnexpectedType", 2, "Unexpected type."), //
			new Message(NOT_A_NUMBER, 2, NOT_A_NUMBER_TEXT) //
	};

	public static final String OP_NAME = "TrimNumeric";

	@Override
	public String getDescriptionKey() {
		return "hflTrimNumericDesc";
	}

	@Override
	public String getExampleStr() {
		return "Example: 'The price is 4500,50 Euro' => '4500,5'";
	}

	@Override
	public String getName() {
		return OP_NAME;
	}

	@Override
	public Result execute(Object in, PipeOperationContext context) {
		boolean valid = true;
		Object result = null;

		Locale locale = context.getLocale();

		int pos;
		String strValue;

		strValue = getValueAsString(in, context);
		if (strValue != null) {

			PipeOperationCall call = context.getOperationCall();
			boolean trimAsInt = call.getAsBoolean(KEY_INT, false);
			boolean trimLeft = call.getAsBoolean(KEY_TRIM_LEFT, true);
			boolean trimRight = call.getAsBoolean(KEY_TRIM_RIGHT, true);

			int strLength = strValue.length();
			char ch;
			boolean found = false;
			boolean finished = false;

			// The scan ends at the first digit. With Left off it also ends at the first character
			// that is neither a digit nor '-', so found stays false and NotANumber follows: the
			// value must then begin with the number.
			for (pos = 0; finished == false && pos < strLength; pos++) {
				ch = strValue.charAt(pos);
				found = Character.isDigit(ch);
				if (trimLeft == false && found == false && ch != '-') {
					finished = true;
				}

				if (found) {
					int endPos = strValue.length();
					// With Right off, endPos stays at the string end, so the whole tail after the
					// number, such as " Euro", goes to the conversion.
					if (trimRight) {
						endPos = pos;

						// Walks forward over digits, '.' and ',' from the first digit; endPos ends
						// at the first character that breaks the run, or at the string end.
						do {
							endPos++;
						} while (endPos < strValue.length() && (Character.isDigit(ch = strValue.charAt(endPos)) || ch == '.' || ch == ','));

						if (endPos >= strValue.length()) {
							endPos = strValue.length();
						}
					}

					// including sign in trimmed output
					if (pos > 0 && strValue.charAt(pos - 1) == '-') {
						pos--;
					}

					// Example: in "The price is 4500,50 Euro" the first digit is at 13 and the
					// walk stops at the space at 20, giving "4500,50". For "x-7", pos steps back
					// from 2 to 1, giving "-7".
					strValue = strValue.substring(pos, endPos);

					if (trimAsInt) {
						result = convertStringToLong(strValue, null, locale);
					} else {
						result = convertStringToDouble(strValue, null, locale);
					}
					finished = true;
				}
			}

			// A null from either conversion is reported just like a value without any digit.
			if (result == null) {
				context.addOperationMessage(NOT_A_NUMBER, in);
				valid = false;
			}
		} else {
			context.addOperationMessage("UnexpectedType", in);
			valid = false;
		}

		// On failure the original input passes through, and the result can only be valid when a
		// number was produced.
		return new Result(result != null ? result : in, result != null ? valid : false);
	}

	@Override
	public String convertValueToString(Object value, PipeOperationContext context) {
		String result = null;
		if (value != null) {
			if (value instanceof Double) {
				DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(context.getLocale());
				result = df.format(value);
			} else if (value instanceof Long) {
				DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(context.getLocale());
				result = df.format(value);
			} else {
				result = value.toString();
			}
		}
		return result;
	}

	@Override
	protected Message[] getMessageArray() {
		return opMessages;
	}

	@Override
	protected Parameter[] getParameterArray() {
		return opParameters;
	}

}
