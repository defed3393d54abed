/*
 * Pipe operation that strips whitespace from the start, the end or both sides of a value's text,
 * as the Left and Right call parameters choose. A side that must keep its whitespace is shielded
 * by a temporary '|' around the String.trim() call, and the '|' is cut off again afterwards.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TrimString extends PipeOperation {

	public static final String KEY_TRIM_LEFT = "Left";
	public static final String KEY_TRIM_RIGHT = "Right";
	protected static Parameter[] opParameters = new Parameter[] {
			new Parameter(KEY_TRIM_LEFT, "boolean", "true"), new Parameter(KEY_TRIM_RIGHT, "boolean", "true") };

	protected static Message[] opMessages = new Message[] { new Message("UnexpectedType", 2,
			"Unexpected type.") };

	public static final String OP_NAME = "TrimString";

	@Override
	public String getDescriptionKey() {
		return "hflTrimStringDesc";
	}

	@Override
	public String getExampleStr() {
		return "Example: ' Sample Corp  ' => 'Sample Corp'";
	}

	@Override
	public String getName() {
		return OP_NAME;
	}

	@Override
	public Result execute(Object in, PipeOperationContext context) {
		String result = null;

		String strValue = getValueAsString(in, context);

		if (strValue != null) {
			boolean trimLeft;
			boolean trimRight;
			PipeOperationCall call = context.getOperationCall();
			trimLeft = call.getAsBoolean(KEY_TRIM_LEFT, true);
			trimRight = call.getAsBoolean(KEY_TRIM_RIGHT, true);

			// With both parameters false, result stays null, so the input is returned unchanged
			// and no message is added.
			if (trimLeft || trimRight) {
				// a guard character keeps trim() away from the side that must stay untouched
				if (!trimLeft) {
					strValue = "|".concat(strValue);
				}

				if (!trimRight) {
					strValue = strValue.concat("|");
				}

				result = strValue.trim();

				if (!trimLeft) {
					// This drops the guard again. For example, " a " with Left off becomes "| a ",
					// trims to "| a " minus the trailing space, that is "| a", and ends as " a".
					result = result.substring(1);
				}

				if (!trimRight) {
					result = result.substring(0, result.length() - 1);
				}
			}
		} else {
			context.addOperationMessage("UnexpectedType", in);
		}

		// When getValueAsString gave null, the input also comes back as it was, after an
		// UnexpectedType message.
		return new Result(result != null ? result : in);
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
