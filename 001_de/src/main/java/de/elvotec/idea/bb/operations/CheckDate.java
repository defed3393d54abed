package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

/**
 * This class is a containter for the operation CheckDate
 */
@RevisionInfo(revision = "$Revision: 61735 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class CheckDate extends PipeOperation
{
    /**
     * Shared instance returned by getInstance(); the class keeps no per-call state.
     */
    private static CheckDate operation = new CheckDate();

    /**
     * @return the operation
     */
    public static PipeOperation getInstance()
    {
        return operation;
    }

    /**
     * Use the key 'Date-Format' to define the format string specifiying the
     * date format.
     */
    public static final String KEY_FORMAT = "Date-Format";

    /**
     * Use the key 'Earliest' to define the earliest acceptable date. Must be
     * matched to the Date-Format.
     */
    public static final String KEY_MINIMUM = "Earliest";

    /**
     * Use the key 'Latest' to define the latest acceptable date. Must be
     * matched to the Date-Format.
     */
    public static final String KEY_MAXIMUM = "Latest";
    protected static PipeOperation.Parameter[] opParameters = {
            new PipeOperation.Parameter(KEY_FORMAT, "string", "dd.MM.yyyy"),
            new PipeOperation.Parameter(KEY_MINIMUM, "string", ""),
            new PipeOperation.Parameter(KEY_MAXIMUM, "string", "") };

    private static final String DATE_PARSING_FAILED = "DateParsingFailed";
    private static final String DATE_PARSING_FAILED_TEXT = "Parsing the date failed.";

    private static PipeOperation.Message[] opMessages = {
            new PipeOperation.Message("UnexpectedType", 2, "Unexpected type."),
            new PipeOperation.Message(DATE_PARSING_FAILED, 2, DATE_PARSING_FAILED_TEXT) };

    /**
     * The name of this class '{@value #OP_NAME}'.
     */
    public static final String OP_NAME = "CheckDate";

    /**
     * @see PipeOperation#getDescriptionKey()
     */
    @Override
    public String getDescriptionKey()
    {
        return "hflCheckDateDesc";
    }

    /**
     * @see PipeOperation#getExampleStr()
     */
    @Override
    public String getExampleStr()
    {
        return "Example:\n" + "<" + KEY_FORMAT + "> = 'dd.MM.yyyy', <" + KEY_MINIMUM + "> = '1.1.2004'\n"
                + "'31.12.2003'=>false, '1.1.2004'=>true ...";
    }

    /**
     * @see PipeOperation#getName()
     */
    @Override
    public String getName()
    {
        return OP_NAME;
    }

    /**
     * @see PipeOperation#execute(java.lang.Object,
     * de.elvotec.idea.bb.operations.PipeOperationContext)
     */
    @Override
    public PipeOperation.Result execute(Object in, PipeOperationContext context)
    {
        boolean valid = false;
        String strValue = null;
        Date dateValue = null;
        Locale locale = context.getLocale();

        // A Date input skips parsing and the format check and goes straight to the range check.
        if (in instanceof Date)
        {
            dateValue = (Date)in;
        }
        else
        {
            strValue = getValueAsString(in, context);
        }

        if (strValue != null || dateValue != null)
        {
            PipeOperationCall call = context.getOperationCall();

            // Get the parameter contents.
            String format = call.getAsString(KEY_FORMAT, "dd.MM.yyyy");

            if (dateValue == null)
            {
                // Parse the extracted string.
                ParsePosition position = new ParsePosition(0);

                dateValue = convertStringToDate(strValue, format, locale, position);

                // The whole string must be consumed: "1.1.2004x" parses but leaves the index at 8
                // of 9 and is reported.
                if ((dateValue == null) || (position.getErrorIndex() != -1) || (strValue.length() != position.getIndex()))
                {
                    context.addOperationMessage(DATE_PARSING_FAILED, in);
                    dateValue = null;
                }
            }

            // After a failed or partial parse dateValue is cleared, so the range check is skipped
            // and valid stays false.
            if (dateValue != null)
            {
                String minStr = call.getAsString(KEY_MINIMUM, "");
                String maxStr = call.getAsString(KEY_MAXIMUM, "");

                // Extract the parsed date value.
                Date min = getDateValue(minStr, format, context, in);
                Date max = getDateValue(maxStr, format, context, in);

                // valid can be reset if the value is not between minimum and
                // maximum
                valid = true;
                // Both bounds are inclusive, because before and after are strict.
                if ((min != null && dateValue.before(min)) || (max != null && dateValue.after(max)))
                {
                    valid = false;
                }

                if (!valid)
                {
                    // Report the failed check
                    context.addOperationMessage(DATE_PARSING_FAILED, in);
                }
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
     * Convert a given date string to a date object.
     */
    private Date getDateValue(String dateStr, String format, PipeOperationContext context, Object in)
    {
        Locale locale = context.getLocale();
        Date resultDate = null;

        if ((dateStr != null) && (dateStr.length() > 0))
        {
            // Parse the extracted string.
            resultDate = convertStringToDate(dateStr, format, locale);

            // An unparseable bound is reported but treated as absent, so it does not restrict the
            // date.
            if (resultDate == null)
            {
                context.addOperationMessage(DATE_PARSING_FAILED, in);
            }
        }
        return resultDate;
    }

    /**
     * Booleans become "true" or "false"; any other non-null value uses toString, null stays null.
     */
    @Override
    public String convertValueToString(Object value, PipeOperationContext context)
    {
        String result = null;
        if (value != null)
        {
            if (value instanceof Boolean)
            {
                Boolean val = (Boolean)value;
                if (val.booleanValue() == true)
                {
                    result = "true";
                }
                else
                {
                    result = "false";
                }
            }
            else
            {
                result = value.toString();
            }
        }
        return result;
    }

    /**
     * @see PipeOperation#getMessageArray()
     */
    @Override
    protected PipeOperation.Message[] getMessageArray()
    {
        return opMessages;
    }

    /**
     * @see de.elvotec.idea.bb.operations.PipeOperation#getParameterArray()
     */
    @Override
    protected PipeOperation.Parameter[] getParameterArray()
    {
        return opParameters;
    }
}
