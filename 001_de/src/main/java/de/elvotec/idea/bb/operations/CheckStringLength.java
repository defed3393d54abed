package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Locale;

/**
 * This class implements an operation which checks the length of the corresponding 
 * string value.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CheckStringLength extends PipeOperation {
    
    /**
    * Use the key 'Minimum' to define the smallest acceptable length of the string.
    * A negative value leaves the lower bound open.
    */
    public static final String KEY_MIN = "Minimum";

    /**
    * Use the key 'Maximum' to define the largest acceptable length of the string.
    * A negative value leaves the upper bound open.
    */
    public static final String KEY_MAX = "Maximum";

    protected static PipeOperation.Parameter[] opParameters = {
            new PipeOperation.Parameter(KEY_MIN, "long", ""),
            new PipeOperation.Parameter(KEY_MAX, "long", "") };

    private static final String LENGTH_OUT_OF_RANGE_MSGKEY = "StringLengthOutOfRange";
    private static final String LENGTH_OUT_OF_RANGE_TEXT = "String length out of range.";
    
    protected static PipeOperation.Message[] opMessages = {
            new PipeOperation.Message("UnexpectedType", 2, "Unexpected type."),
            new PipeOperation.Message(LENGTH_OUT_OF_RANGE_MSGKEY, 2, LENGTH_OUT_OF_RANGE_TEXT) };

    /**
     * The name of this class '{@value #OP_NAME}'.
     */
    public static final String OP_NAME = "CheckStringLength";

    /**
     * @see PipeOperation#getDescriptionKey()
     */
    @Override
    public String getDescriptionKey() {
        return "hflCheckStringLengthDesc";
    }

    /**
     * @see PipeOperation#getExampleStr()
     */
    @Override
    public String getExampleStr() {
        // No example text is given for this operation.
        return null;
    }

    /**
     * @see PipeOperation#getName()
     */
    @Override
    public String getName() {
        return OP_NAME;
    }

    /**
     * @see PipeOperation#execute(java.lang.Object,
     * de.elvotec.idea.bb.operations.PipeOperationContext)
     */
    @Override
    public PipeOperation.Result execute(Object in, PipeOperationContext context) {
        boolean valid = false;
        Locale locale = context.getLocale();
        String strValue = getValueAsString(in, context);
        if (strValue != null) {
            PipeOperationCall call = context.getOperationCall();

            // Get the parameter contents.
            long min = call.getAsLong(KEY_MIN, locale, -1);
            long max = call.getAsLong(KEY_MAX, locale, -1);

            // Both bounds inclusive on the char count. Example: min 2, max 4 accepts "ab" and
            // "abcd" but not "abcde". If min is greater than max, every input fails.
            valid = (min < 0 || strValue.length() >= min) && (max < 0 || strValue.length() <= max);

            if (!valid) {
                // Report the failed check
                context.addOperationMessage(LENGTH_OUT_OF_RANGE_MSGKEY, in);
            }
        } else {
            // Report the unexpected input type
            context.addOperationMessage("UnexpectedType", in);
        }

        return new PipeOperation.Result(in, valid);
    }

    /**
     * Boolean to "true"/"false", other values via toString, null stays null.
     */
    @Override
    public String convertValueToString(Object value, PipeOperationContext context) {
        String result = null;
        if (value != null) {
            if (value instanceof Boolean) {
                Boolean val = (Boolean)value;
                if (val.booleanValue() == true) {
                    result = "true";
                } else {
                    result = "false";
                }
            } else {
                result = value.toString();
            }
        }
        return result;
    }

    /**
     * @see PipeOperation#getMessageArray()
     */
    @Override
    protected PipeOperation.Message[] getMessageArray() {
        return opMessages;
    }

    /**
     * @see de.elvotec.idea.bb.operations.PipeOperation#getParameterArray()
     */
    @Override
    protected PipeOperation.Parameter[] getParameterArray() {
        return opParameters;
    }
}
