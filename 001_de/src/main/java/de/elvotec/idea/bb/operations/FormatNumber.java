/*
 * Formats a number with the DecimalFormat pattern from the Target-Format parameter, using the
 * separators of the context locale. A Double input is used as is; anything else is turned into
 * text and parsed as a locale-dependent number first. Unconvertible input, failed parsing and a
 * rejected pattern each record their own message, and every failure returns the original input
 * marked invalid.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

import java.text.DecimalFormat;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FormatNumber
extends PipeOperation
{
	private static final String KEY_SUBSTR_TARGET = "Target-Format";
    private static Parameter [] opParameters =
        {
        		new Parameter(KEY_SUBSTR_TARGET, "string", "")
        };

	private static final String ILLEGAL_FORMAT = "IllegalFormat";
	private static final String ILLEGAL_FORMAT_TEXT = "Illegal format: {pattern}";
	private static final String NUMBER_PARSING_FAILED = "NumberParsingFailed";
	private static final String NUMBER_PARSING_FAILED_TEXT = "Parsing the number failed.";

	private static Message [] opMessages =
	{
		new Message("UnexpectedType", 2, "Unexpected type."),
		new Message( NUMBER_PARSING_FAILED, 2, NUMBER_PARSING_FAILED_TEXT),
		new Message( ILLEGAL_FORMAT, 2, ILLEGAL_FORMAT_TEXT)
	};

	private static final String OP_NAME = "FormatNumber";
	
	public String getDescriptionKey()
	{
		return("hflFormatNumberDesc");
	}	
	
	public String getExampleStr()
	{
		return("Example:\n<Target-Format> = '###,##0.00'\n125000,5 => '125,000.50' (english) or '125.000,50' (german)");
	}

	public String getName()
	{
		return(OP_NAME);
	}

	public Result execute(Object in, PipeOperationContext context)
	{
		Result retVal;
		String result = null;
		Double doubleValue = null;
		String strValue = null;
		Locale locale = context.getLocale();
		boolean valid = true;

		if (in instanceof Double)
		{
			doubleValue = (Double)in;
		}
		else
		{
			strValue = getValueAsString(in, context);
		}
		if (doubleValue != null || strValue != null)
		{
			// Starting from the locale's instance keeps that locale's decimal and grouping symbols
			// when the pattern is applied, which is why '###,##0.00' turns 125000.5 into
			// '125,000.50' in English but '125.000,50' in German.
			DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(locale);
			if (df != null)
			{
				if (doubleValue == null)
				{
					doubleValue = convertStringToDouble( strValue, null, locale);
					if (doubleValue == null)
					{
						context.addOperationMessage( NUMBER_PARSING_FAILED, in);
						valid = false;						
					}	
				}
				if (doubleValue != null)
				{
					PipeOperationCall call = context.getOperationCall();
					String targetFormat = call.getAsString(KEY_SUBSTR_TARGET, "");
					try
					{
						// applyPattern throws IllegalArgumentException for a malformed pattern;
						// that case is reported as IllegalFormat instead of leaving the operation
						// as an exception.
						df.applyPattern(targetFormat);
						result = df.format(doubleValue);
					}	
					catch( IllegalArgumentException ex)
					{
						context.addOperationMessage( ILLEGAL_FORMAT, in);
						valid = false;						
					}
				}
			}
		}
		else
		{
			context.addOperationMessage("UnexpectedType",in);
			valid = false;
		}
		// Returning the input with valid false lets a pipe continue with the unchanged value while
		// its overall result is marked invalid.
		retVal = new Result(result != null ? result : in, result != null ? valid : false);
		return(retVal);
	}


	protected Parameter [] getParameterArray()
	{
		return(opParameters);
	}

	protected Message [] getMessageArray()
	{
		return(opMessages);
	}

}
