/*
 * Holds the values of one pipe operation call: named parameter strings, plus a text and a level
 * for each message code, kept in two maps under the same code. Parameters are read through
 * getAsString, which expands inline expressions only when a parser has been set. The boolean, long
 * and double getters build on getAsString and fall back to the caller's default when the key is
 * absent or the text cannot be parsed. Set the parser before reading, since values are stored raw
 * and expanded on each read.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Basic Container for the values of a PipeOperation call.
 *
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class PipeOperationCall
{
    /**
     * Raw values as stored; a later put under the same name replaces the earlier one.
     */
    private Map<String, String>  params   = new HashMap<String, String>();
    private Map<String, String>  messagesTxt  = new HashMap<String, String>();
    private Map<String, Integer> messagesLvl  = new HashMap<String, Integer>();
    private InlineFunctionParser parser;

    public PipeOperationCall()
    {
    }

    public void put(String paramName, String paramValue)
    {
        params.put(paramName, paramValue);
    }

    public String getAsString(String paramName)
    {
        String result = params.get(paramName);
        // Empty strings skip expansion and come back as they are, so an empty parameter is not
        // null and does not count as missing.
        if (parser != null && result != null && result.length() > 0)
        {
            result = parser.replaceInlineExpression(result);
        }
        return result;
    }

    /**
     * Inline functions will only be parsed if you set an evaluator
     * @param parser
     */
    public void setInlineFunctionParser(InlineFunctionParser parser)
    {
        this.parser = parser;
    }

    public String getAsString(String paramName, String defaultValue)
    {
        String result = params.get(paramName);
        if (parser != null && result != null && result.length() > 0)
        {
            result = parser.replaceInlineExpression(result);
        }
        // The default applies only when the name is absent; an empty stored value is returned
        // unchanged.
        return result!=null? result: defaultValue;
    }

    public boolean getAsBoolean(String key, boolean defaultValue)
    {
        String valueStr = getAsString(key);
        // An empty stored value still goes to isPositive rather than returning the default.
        if (valueStr!=null)
        {
            return BasicStringTool.isPositive(valueStr);
        }
        return defaultValue;
    }

    public long getAsLong(String key, Locale locale, long defaultValue)
    {
        String valueStr = getAsString(key);
        if (valueStr!=null)
        {
            Long v = convertStringToLong(valueStr, "", locale);
            if (v==null)
            {
                // Text with no leading number, such as "" or "abc", fails the parse and lands
                // here.
                return defaultValue;
            }
            return v;
        }
        return defaultValue;
    }

    public double getAsDouble(String key, Locale locale, double defaultValue)
    {
        String valueStr = getAsString(key);
        if (valueStr!=null)
        {
            Double v = convertStringToDouble(valueStr, "", locale);
            if (v==null)
            {
                return defaultValue;
            }
            return v;
        }
        return defaultValue;
    }

    /**
     * Text and level are written together so both lookups know the same codes.
     */
    public void putMessage(String code, String text, int level)
    {
        messagesTxt.put(code, text);
        messagesLvl.put(code, level);
    }

    public String getMessageText(String code, String defaultText)
    {
        String result = messagesTxt.get(code);
        return result!=null? result: defaultText;
    }

    public int getMessageLevel(String code, int defaultLevel)
    {
        Integer result = messagesLvl.get(code);
        return result!=null? result: defaultLevel;
    }

    protected Long convertStringToLong(String value, String format, Locale locale)
    {
        Long valueLong = null;

        if (value != null){
            DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(locale);
            try
            {
                // parse reads the longest numeric prefix and longValue drops any fraction: "3.7"
                // gives 3 and "12abc" gives 12, while with a German locale "1.234" gives 1234
                // because the dot groups digits there.
                valueLong = df.parse(value).longValue();
            }
            catch (ParseException ex)
            {
                ex.printStackTrace(Console.ignore);
            }
        }
        return valueLong;
    }

    protected Date convertStringToDate(String value, String format, Locale locale)
    {
        Date valueDate = null;

        if (value != null){
            // The text must match the pattern from its start; a failed parse is printed to
            // Console.ignore and leaves the result null.
            SimpleDateFormat df = new SimpleDateFormat(format, locale);
            try
            {
                valueDate = df.parse(value);
            }
            catch (ParseException ex)
            {
                ex.printStackTrace(Console.ignore);
            }
        }
        return valueDate;
    }

    protected Double convertStringToDouble(String value, String format, Locale locale)
    {
        Double valueDouble = null;

        if (value != null)
        {
            DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(locale);
            try
            {
                // Same prefix parsing as for longs but keeps the fraction, so "3.7" gives 3.7.
                valueDouble = new Double(df.parse(value).doubleValue());
            }
            catch (ParseException ex)
            {
                ex.printStackTrace(Console.ignore);
            }
        }
        return valueDouble;
    }
}
