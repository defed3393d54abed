package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 62903 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class PipeOperation implements PipeOperationConstants
{
    public static final String TYPE_STRING = "string";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_PROJECT = "project";
    public static final String TYPE_CONTENT = "content";
    public static final String KEY_OPNAME = "pipeop-name";
    public static final String KEY_STRICT = "pipeop-strict";
    public static final String KEY_SUMMARY = "pipeop-summary";
    public static final String UNEXPECTED_TYPE = "UnexpectedType";
    public static final String UNEXPECTED_TYPE_TEXT = "Unexpected type.";
    public static final String VALUE_INVALID = "InvalidValue";
    public static final String VALUE_INVALID_TEXT = "The value is invalid.";

    /**
     * The parameters that may describe the operation.
     * May be NULL.
     */
    @RevisionInfo(revision = "$Revision: 62903 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class Parameter
    {
        public String langKey = null;
        public String name = null;
        public String type = null;
        public String defValue = null;

        public Parameter(String _name, String _type, String _def, String _langKey)
        {
            name = _name;
            type = _type;
            defValue = _def;
            langKey = _langKey;
        }
        public Parameter(String _name, String _type, String _def)
        {
            this(_name, _type, _def, null);
        }
        public Parameter(String _name, String _type, int _def)
        {
            this(_name, _type, String.valueOf(_def), null);
        }
        /**
         * Returns the name of the parameter.
         *
         * @param rsrc to translate the name.
         * @return the localized name.
         */
        public String getLang(CisResourceBundle rsrc)
        {
            String result = name;
            if (langKey != null)
            {
                // With a language key the bundle text replaces the raw name entirely.
                result = rsrc.get(langKey);
            }
            return result;
        }
    }

    /**
     * The messages that may describe the operation.
     * May be NULL.
     */
    @RevisionInfo(revision = "$Revision: 62903 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class Message
    {
        public String code = null;
        public String defText = null;
        public int level = -1;
        public Message(String _code, int _level, String _msg)
        {
            code = _code;
            defText = _msg;
            level = _level;
        }
    }

    @RevisionInfo(revision = "$Revision: 62903 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class Result
    {
        private Object value = null;
        private boolean valid = true;

        public Result(Object _value, boolean _valid)
        {
            valid = _valid;
            value = _value;
        }
        public Result(Object _value)
        {
            valid = true;
            value = _value;
        }
        public Object getValue()
        {
            return value;
        }
        public void setValid(boolean valid)
        {
            this.valid = valid;
        }
        public boolean isValid()
        {
            return valid;
        }
        public String getInvalidValueMessage()
        {
            // Always returns the fixed default text; the setter below stores nothing.
            return VALUE_INVALID_TEXT;
        }
        public void setInvalidValueMessage(String msg)
        {
        }
        @Override
        public String toString()
        {
            return String.valueOf(value);
        }
    }

    public PipeOperation()
    {
    }

    /**
     * The name of the operation.
     *
     * @return non-NULL.
     */
    public abstract String getName();

    /**
     * The description.
     *
     * @return the description key. Non-NULL.
     */
    public abstract String getDescriptionKey();

    /**
     * Details on the parameters.
     * Example text.
     *
     * @return non-NULL.
     */
    public abstract String getExampleStr();

    /**
     * Details on the parameters.
     * Example text key.
     *
     * @return may be NULL.
     */
    public String getExampleKey()
    {
        return null;
    }

    /**
     * Executes the operation on the supplied value.
     * May operate on the context and needs to register a messages there.
     *
     * @param _value
     * @param context  the call context and storage for messages.
     * @return the result value and whether it is valid.
     */
    public abstract Result execute(Object _value, PipeOperationContext context);

    /**
     * Provides paramter information for the Operation.
     * Override in Subclasses to add the Parameters.
     *
     * @return may be NULL.
     */
    protected abstract Parameter[] getParameterArray();

    /**
     * Provides the messages and their level for an Operation.
     * Override in Subclasses to add the Messages.
     *
     * @return may be NULL.
     */
    protected abstract Message[] getMessageArray();

    /**
     * Returns a String representation.
     * Is used in the context to store the value in the variable.
     * Objects that are not the output format of the PipeOperation
     * need to convert their values as well. Eg. Attributes need to become
     * their Values
     *
     * @param _value
     * @return
     */
    public String convertValueToString(Object _value, PipeOperationContext context)
    {
        // Throws a NullPointerException for a null value; getValueAsString filters nulls before
        // calling this.
        return _value.toString();
    }

    /**
     * @param context
     * @return for prosess protocol
     */
    public String getSummary(PipeOperationContext context)
    {
        return getSummary(context.getOperationCall());
    }

    /**
     * @param call
     * @return for prosess protocol
     */
    public String getSummary(PipeOperationCall call)
    {
        if (call != null)
        {
            StringBuilder summary = new StringBuilder();
            Iterator<Parameter> itor = getParameterIterator();
            while (itor.hasNext())
            {
                Parameter param = itor.next();
                // Reads through the call, so inline expressions are already replaced when a parser
                // is set; a null result falls back to the declared default.
                String value = call.getAsString(param.name);
                value = value != null ? value : param.defValue;
                summary.append(param.name);
                summary.append("='");
                // Each value is cut to at most 40 characters, so a long parameter cannot flood the
                // process protocol. Each entry ends with a space, as in "name='abc' ".
                summary.append(StringTool.abbreviateString(40, value));
                summary.append("' ");
            }
            return summary.toString();
        }
        return "";
    }

    protected String getValueAsString(Object value, PipeOperationContext context)
    {
        String result = null;
        if (value != null)
        {
            if (value instanceof String)
            {
                result = (String) value;
            }
            else
            {
                // A non-String value is assumed to be output of the preceding operation, so that
                // operation decides how it becomes a string, for example an attribute turning into
                // its value.
                PipeOperation op = context.getPreviousOperation();
                if (op != null)
                {
                    result = op.convertValueToString(value, context);
                }
                else
                {
                    result = value.toString();
                }
            }
        }
        return result;
    }

    /**
     * @return Iterator that will never return null but may be empty
     */
    public Iterator<Message> getMessageIterator()
    {
        // Falls back to an empty iterator so callers may loop without a null check.
        Iterator<Message> result = Collections.<Message>emptyList().iterator();
        Message[] messages = getMessageArray();
        if (messages!=null)
        {
            List<Message> list = Arrays.asList(messages);
            result = list.iterator();
        }
        return result;
    }

    /**
     * @return Iterator that will never return null but may be empty
     */
    public Iterator<Parameter> getParameterIterator()
    {
        // Falls back to an empty iterator so callers may loop without a null check.
        Iterator<Parameter> result = Collections.<Parameter>emptyList().iterator();
        Parameter[] parameters = getParameterArray();
        if (parameters!=null)
        {
            List<Parameter> list = Arrays.asList(parameters);
            result = list.iterator();
        }
        return result;
    }

    public Message getMessageByName(String name)
    {
        Message[] msg = getMessageArray();
        // Like the iterators, this tolerates a null array from the subclass and then returns
        // null.
        for (int num = 0; msg != null && num < msg.length; num++)
        {
            // Compares the stored code with the argument, so a null argument never matches; a
            // message with a null code throws.
            if (msg[num].code.equals(name))
            {
                return msg[num];
            }
        }

        return null;
    }

    public Parameter getParameterByName(String name)
    {
        // Unlike getParameterIterator, a null array from the subclass is not tolerated here.
        Parameter[] msg = getParameterArray();
        for (int num = 0; num < msg.length; num++)
        {
            if (msg[num].name.equals(name))
            {
                return msg[num];
            }
        }

        return null;
    }

    /**
     * The help key to the description of the PipeOperation.
     *
     * @param mode determines which tab will be shown.
     * @return default values - will be overridden by subclasses.
     */
    public String getHelpKey(int mode)
    {
        return getHelpKeyStatic(mode);
    }

    /**
     * The help page for the operation.
     *
     * @return NULL or the complete URL to the Help that should be opened.
     */
    public String getHelpPage(int mode)
    {
        // No help page by default.
        return null;
    }

    /**
     * Provides the common help key shared by (nearly) all PipeOperation Editors.
     * Can by overridden by subclasses.
     *
     * @param mode indicates which tab
     */
    public static String getHelpKeyStatic(int mode)
    {
        String result = DEFAULT_HELPKEY_PARAM_TAB;
        // Every mode except the messages tab resolves to the parameter tab key.
        switch (mode)
        {
            case TAB_MESSAGES:
                result = DEFAULT_HELPKEY_MESSAGES_TAB;
                break;
        }

        return result;
    }

    /**
     * Default help keys for the parameter and the message tab.
     */
    private static final String DEFAULT_HELPKEY_PARAM_TAB = "POP0001F_T0";
    private static final String DEFAULT_HELPKEY_MESSAGES_TAB = "POP0001F_T1";

    /**
     * Converts the given String into a date object.
     * Uses the given @param format (for valid formats see class SimpleDateFormat), and
     * the given @param locale which specifies the format.
     */
    protected Date convertStringToDate(String value, String format, Locale locale)
    {
        Date result = convertStringToDate(value, format, locale, new ParsePosition(0));
        return result;
    }

    /**
     * Converts the given String into a date object.
     * Uses the given @param format (for valid formats see class SimpleDateFormat), and
     * the given @param locale which specifies the format..
     * Without a format the value is read as milliseconds.
     */
    protected Date convertStringToDate(String value, String format, Locale locale, ParsePosition position)
    {
        Date valueDate = null;

        if (value != null)
        {
            if (format != null && format.length() != 0)
            {
                SimpleDateFormat df = new SimpleDateFormat(format, locale);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them into the next year.
                df.setLenient(false);
                // Parsing may stop before the end of the string; callers that care must check the
                // position afterwards. On failure the result is null and the error index is set on
                // the position.
                valueDate = df.parse(value, position);
            }
            else
            {
                try
                {
                    // With no format the string must be a plain count of milliseconds since the
                    // epoch, for example "0" gives 1970-01-01T00:00:00 UTC.
                    valueDate = new Date(Long.parseLong(value));
                }
                catch (NumberFormatException e)
                {
                    // Unparsable numbers are swallowed and the method returns null.
                    e.printStackTrace(Console.ignore);
                }
            }
        }
        return valueDate;
    }

    /**
     * Converts the given String into a Double object using the given
     * locale to determine the desired format for the string.
     */
    protected Double convertStringToDouble(String value, String format, Locale locale)
    {
        Double valueDouble = null;

        if (value != null)
        {
            NumberFormat df = NumberFormat.getInstance(locale);
            // Need to check the full String is parsed
            ParsePosition pos = new ParsePosition(0);
            Number number = df.parse(value, pos);
            // Requires the whole string to be consumed, so "12abc" yields null instead of 12.
            if (number != null && pos.getIndex() == value.length())
            {
                valueDouble = new Double(number.doubleValue());
            }
        }
        return valueDouble;
    }

    /**
     * Converts the given String into a Long object using the given
     * locale to determine the desired format for the string.
     */
    protected Long convertStringToLong(String value, String format, Locale locale)
    {
        Long valueLong = null;

        if (value != null)
        {
            NumberFormat df = NumberFormat.getInstance(locale);
            // Need to check the full String is parsed
            ParsePosition pos = new ParsePosition(0);
            Number number = df.parse(value, pos);
            if (number != null && pos.getIndex() == value.length())
            {
                // longValue truncates any fraction, so "2.7" becomes 2 in an English locale.
                valueLong = number.longValue();
            }
        }
        return valueLong;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Provides a new transient Container object to stores the values of the given
     * operation attribute.
     *
     * @param opAttr the operation attribute.
     * @return a (potentially empty, but non-null) new OperationCall object.
     */
    public static PipeOperationCall createNewOperationCall(Attribute opAttr)
    {
        PipeOperationCall opCall = new PipeOperationCall();

        Attribute attr = BAO.Attribute().getAttributeByNameNoEx(opAttr, PipeOperation.KEY_OPNAME);
        if (attr != null)
        {
            // Name and strict flag are stored as ordinary entries in the same map as the
            // parameters, so a parameter with the same key overwrites them.
            opCall.put(PipeOperation.KEY_OPNAME, BAO.Attribute().get(attr));
        }
        attr = BAO.Attribute().getAttributeByNameNoEx(opAttr, PipeOperation.KEY_STRICT);
        if (attr != null)
        {
            opCall.put(PipeOperation.KEY_STRICT, BAO.Attribute().get(attr));
        }
        Attribute paramAttrParent = BAO.Attribute().getAttributeByNameNoEx(opAttr, PIPE_OP_ATTR_PARAMETERS);
        if (paramAttrParent != null)
        {
            Iterator<Attribute> paramItor = BAO.Attribute().getChildIterator(paramAttrParent);
            if (paramItor != null)
            {
                while (paramItor.hasNext())
                {
                    Attribute paramAttr = paramItor.next();
                    // Parameters whose stored value is null are left out, so getAsString returns
                    // null for them and callers fall back to their defaults.
                    if (BAO.Attribute().get(paramAttr) != null)
                    {
                        opCall.put(paramAttr.getName(), BAO.Attribute().get(paramAttr));
                    }
                }
            }
        }
        Attribute msgAttrParent = BAO.Attribute().getAttributeByNameNoEx(opAttr, PIPE_OP_ATTR_MESSAGES);
        if (msgAttrParent != null)
        {
            // The level is declared outside the loop and reset for each message, so a message
            // without its own level entry gets 3.
            int level = 3; // default level
            Iterator<Attribute> msgItor = BAO.Attribute().getChildIterator(msgAttrParent);
            if (msgItor != null)
            {
                while (msgItor.hasNext())
                {
                    Attribute msgAttr = msgItor.next();
                    if (BAO.Attribute().get(msgAttr) != null)
                    {
                        level = 3; // default level
                        String msgCode = msgAttr.getName();
                        // The level sits in a child named after the message code plus "Lvl", e.g.
                        // "InvalidValueLvl" for code "InvalidValue".
                        Attribute msgLevelAttr = BAO.Attribute().getChildByNameNoEx(msgAttr, msgCode + "Lvl");
                        if (msgLevelAttr != null)
                        {
                            level = BAO.Attribute().getIntValue(msgLevelAttr);
                        }
                        opCall.putMessage(msgAttr.getName(), BAO.Attribute().get(msgAttr), level);
                    }
                }
            }
        }

        return opCall;
    }
}
