package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Locale;

/**
 * This class implements an operation which checks whether a number lies
 * between {@link #KEY_MIN} and {@link #KEY_MAX} (both inclusive). If
 * {@link #KEY_OUT} is set, the number is valid only if it lies outside
 * this range.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CheckNumber extends PipeOperation {

    /**
     * Use the key 'Outside' to to configure the way the function works. This
     * may consist of the value <code>true</code> if the function should work
     * 'exclusive' or <code>false</code> if it should work 'inclusive'. The
     * later is the default.
     */
    public static final String KEY_OUT = "Outside";

    /**
     * Use the key 'Minimum' to define the smallest acceptable value.
     */
    public static final String KEY_MIN = "Minimum";

    /**
     * Use the key 'Maximum' to define the largest acceptable value.
     */
    public static final String KEY_MAX = "Maximum";

    protected static PipeOperation.Parameter[] opParameters = {
            new PipeOperation.Parameter(KEY_OUT, "boolean", "false"),
            new PipeOperation.Parameter(KEY_MIN, "long", ""),
            new PipeOperation.Parameter(KEY_MAX, "long", "") };

    private static final String VALUE_OUT_OF_RANGE_MSGKEY = "ValueOutOfRange";
    private static final String VALUE_OUT_OF_RANGE_TEXT = "Value out of range.";

    protected static PipeOperation.Message[] opMessages = {
            new PipeOperation.Message("UnexpectedType", 2, "Unexpected type."),
            new PipeOperation.Message(VALUE_OUT_OF_RANGE_MSGKEY, 2, VALUE_OUT_OF_RANGE_TEXT) };

    /**
     * The name of this class '{@value #OP_NAME}'.
     */
    public static final String OP_NAME = "CheckNumber";

    /**
     * @see PipeOperation#getDescriptionKey()
     */
    @Override
    public String getDescriptionKey() {
        return "hflCheckNumberDesc";
    }

    /**
     * @see PipeOperation#getExampleStr()
     */
    @Override
    public String getExampleStr() {
        return "Example:\n" + "<" + KEY_MIN + "> = 42.4 and <" + KEY_OUT + "> unchecked\n"
                + "42=>false, 42.4=>true, 42.5=>true ...";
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
        Double doubleVal = null;

        // Double and Long inputs are used directly; anything else is parsed as a locale-dependent
        // number string.
        if (in instanceof Double)
        {
            doubleVal = (Double)in;
        }
        else if (in instanceof Long)
        {
            doubleVal = new Double(((Long)in).longValue());
        }
        else
        {
            // A failed string conversion leaves doubleVal null and is reported as an unexpected
            // type, not as out of range.
            doubleVal = convertStringToDouble(getValueAsString(in, context), "", locale);
        }

        if (doubleVal != null)
        {
            PipeOperationCall call = context.getOperationCall();

            // Get the parameter contents.
            boolean out = call.getAsBoolean(KEY_OUT, false);
            // A missing bound defaults to the extreme double, so one open end still allows a
            // one-sided check.
            double min = call.getAsDouble(KEY_MIN, locale, -Double.MAX_VALUE);
            double max = call.getAsDouble(KEY_MAX, locale, Double.MAX_VALUE);

            // Both bounds inclusive: with Minimum 42.4, 42.4 passes and 42 fails.
            boolean isIn = (doubleVal.doubleValue() >= min) && (doubleVal.doubleValue() <= max);

            // With Outside set the result is inverted, so the bound values themselves become
            // invalid.
            valid = out ? !isIn : isIn;

            if (!valid)
            {
                // Report the failed check
                context.addOperationMessage(VALUE_OUT_OF_RANGE_MSGKEY, in);
            }
        }
        else
        {
            // Report the unexpected input type
            context.addOperationMessage("UnexpectedType", in);
        }

        return new PipeOperation.Result(in, valid);
    }

    /**
     * Boolean values give "true"/"false"; others use toString, null gives null.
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
