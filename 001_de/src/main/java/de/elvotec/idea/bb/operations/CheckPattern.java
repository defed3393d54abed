package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.RegExHelper;

/**
 * This class implements an operation which checks the contents of a certain
 * property against a regular expression which must be supplied by the option
 * {@link #KEY_REG_EXPR}. If the field matches the expression execution returns
 * <strong>TRUE</strong>, otherwise <strong>FALSE</strong>.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CheckPattern extends PipeOperation {

    /**
     * Use the key "Pattern" to define a regular expression the content should
     * match.
     */
    public static final String KEY_REG_EXPR = "Pattern";

    /**
     * The default pattern accepts letters only, including the empty string.
     */
    protected static PipeOperation.Parameter[] opParameters = {

    new PipeOperation.Parameter(KEY_REG_EXPR, "text", "[a-zA-Z]*") };

    private static final String PATTERN_DOES_NOT_MATCH_MSGKEY = "PatternDoesNotMatch";
    private static final String PATTERN_DOES_NOT_MATCH_TEXT = "The pattern does not match the input.";

    protected static PipeOperation.Message[] opMessages = {
            new PipeOperation.Message("UnexpectedType", 2, "Unexpected type."),
            new PipeOperation.Message(PATTERN_DOES_NOT_MATCH_MSGKEY, 2,
                    PATTERN_DOES_NOT_MATCH_TEXT) };

    /**
     * The name of this class '{@value #OP_NAME}'.
     */
    public static final String OP_NAME = "CheckPattern";

    /**
     * @see PipeOperation#getDescriptionKey()
     */
    @Override
    public String getDescriptionKey() {
        return "hflCheckPatternDesc";
    }

    /**
     * @see PipeOperation#getExampleStr()
     */
    @Override
    public String getExampleStr() {
        return "Example:\n" + "<" + KEY_REG_EXPR + "> = '[a-zA-Z]*'\n" + "'Formular1'=>false, 'Formular'=>true";
    }

    /**
     * @see PipeOperation#execute(java.lang.Object,
     * de.elvotec.idea.bb.operations.PipeOperationContext)
     */
    @Override
    public PipeOperation.Result execute(Object in, PipeOperationContext context) {
        boolean valid = false;

        String strValue = getValueAsString(in, context);

        if (strValue != null) {
            PipeOperationCall call = context.getOperationCall();

            // Get the regular expression to match against the input value
            String regEx = call.getAsString(KEY_REG_EXPR, "[a-zA-Z]*");

            // Also guards a null value; with the "[a-zA-Z]*" default, a missing parameter still
            // uses that pattern.
            if (regEx != null) {
                // Check if the extracted string matches the regular expression.
                RegExHelper regExHelper = new RegExHelper(RegExHelper.Type.PERL5, true);
                valid = regExHelper.match(regEx, strValue, false);
            }

            // A null expression and a failed match report the same message key.
            if (regEx == null || !valid) {
                // Report the failed check
                context.addOperationMessage(PATTERN_DOES_NOT_MATCH_MSGKEY, in);
            }
        } else {
            // Report the unexpected input type
            context.addOperationMessage("UnexpectedType", in);
        }

        return new PipeOperation.Result(in, valid);
    }

    /**
     * Booleans map to "true"/"false"; any other non-null value uses toString.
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

    @Override
    public String getName() {
        return OP_NAME;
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
