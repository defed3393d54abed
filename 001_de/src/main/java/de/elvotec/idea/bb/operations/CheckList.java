package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.StringTool;

/**
 * This class implements an operation which verifies the contents of a certain
 * variable against a set of acceptable values. By default the element is valid if
 * the current value is contained in the list, but this operation also may be
 * used to check that the current value is <i>not</i> one of the listed values.
 * As an example, the list {@link #KEY_LIST} might contain the three values red,
 * green and blue: <code>'red;green;blue'</code> The element would accept each
 * of these values, but any other input (like e.g. 'violet') would be rejected.
 * If the option {@link #KEY_EXCLUDE} is set to <code>true</code> everything <i>
 * besides</i> the three values would be accepted. Any comparison is case
 * sensitive.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CheckList extends PipeOperation {

    /**
     * Use the key "List" to to define a list of acceptable identifier
     * (semicolon separated).
     */
    public static final String KEY_LIST = "List";

    /**
     * Use the key "Exclude" to to configure the way the function works. This
     * may consist of the value <code>true</code> if the function should work
     * 'exclusive' or <code>false</code> if it should work 'inclusive'. The
     * later is the default.
     */
    public static final String KEY_EXCLUDE = "Exclude";
    protected static PipeOperation.Parameter[] opParameters = {
            new PipeOperation.Parameter(KEY_EXCLUDE, "boolean", "false"),
            new PipeOperation.Parameter(KEY_LIST, "text", "") };

    private static final String INPUT_NOT_IN_LIST_MSGKEY = "InputNotInList";
    private static final String INPUT_NOT_IN_LIST_TEXT = "List does not contain the input.";

    protected static PipeOperation.Message[] opMessages = {
            new PipeOperation.Message("UnexpectedType", 2, "Unexpected type."),
            new PipeOperation.Message(INPUT_NOT_IN_LIST_MSGKEY, 2, INPUT_NOT_IN_LIST_TEXT) };

    /**
     * The name of this class '{@value #OP_NAME}'.
     */
    public static final String OP_NAME = "CheckList";

    /**
     * @see PipeOperation#getDescriptionKey()
     */
    @Override
    public String getDescriptionKey() {
        return "hflCheckListDesc";
    }

    /**
     * @see PipeOperation#getExampleStr()
     */
    @Override
    public String getExampleStr() {
        return "Example:\n" + "<" + KEY_LIST + "> = 'red;green;blue'\n" + "'red'=>true, 'four'=>false";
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
        // Starts invalid; only a matching list check sets it to true.
        boolean valid = false;
        String strValue = getValueAsString(in, context);
        if (strValue != null) {
            PipeOperationCall call = context.getOperationCall();

            // Get the parameter contents.
            boolean exclude = call.getAsBoolean(KEY_EXCLUDE, false);
            String listStr = call.getAsString(KEY_LIST, "");

            if (listStr != null) {
                // Entries are split on ";" only and compared exactly, so " red" does not equal
                // "red".
                boolean inList = StringTool.tokenize(listStr, ";").contains(strValue);

                // Exclusive or of inList and exclude. With exclude false, "red" in
                // 'red;green;blue' is valid; with exclude true, it is invalid.
                valid = (!inList && exclude) || (inList && !exclude);
            }

            // The listStr == null case is kept for a null value, since the default given above is
            // "".
            if (listStr == null || !valid) {
                // Report the failed check
                context.addOperationMessage(INPUT_NOT_IN_LIST_MSGKEY, in);
            }
        } else {
            // Report the unexpected input type
            context.addOperationMessage("UnexpectedType", in);
        }

        return new PipeOperation.Result(in, valid);
    }

    /**
     * Same conversion as the other operations: Boolean to "true"/"false", otherwise toString.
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
