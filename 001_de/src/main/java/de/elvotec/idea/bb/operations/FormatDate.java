/*
 * Reformats a date. A Date input is formatted directly; any other input is turned into text,
 * parsed with the Source-Format pattern and then rendered with the Target-Format pattern in the
 * context's locale. Unconvertible input and failed parsing each record their own message from
 * opMessages, and both return the original input marked invalid.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 63391 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FormatDate
extends PipeOperation
{
	private static final String KEY_SUBSTR_SOURCE = "Source-Format";
	private static final String KEY_SUBSTR_TARGET = "Target-Format";
    private static Parameter [] opParameters =
        {
        		new Parameter(KEY_SUBSTR_SOURCE, "string", ""),
        		new Parameter(KEY_SUBSTR_TARGET, "string", "")
        };

	private static final String ERR_DATE_PARSING_FAILED = "DateParsingFailed";
	private static final String ERR_DATE_PARSING_FAILED_TEXT = "Parsing the date failed.";

	private static Message [] opMessages =
	{
		new Message("UnexpectedType", 2, "Unexpected type."),
		new Message(ERR_DATE_PARSING_FAILED, 2, ERR_DATE_PARSING_FAILED_TEXT)
	};

    private static final String OP_NAME = "FormatDate";

	public String getDescriptionKey()
	{
		return("hflFormatDateDesc");
	}
	
	public String getExampleStr()
	{
		return("Example:\n<Source-Format> = 'dd.MM.yyyy' and <Target-Format> = 'EEEE, dd. MMMMM'\n'20.8.2003' => 'Wednesday, 20. August'");
	}
	
	public String getName()
	{
		return(OP_NAME);
	}
	
	public Result execute(Object in, PipeOperationContext context)
	{
		Locale locale = context.getLocale();
		Result retVal=null;
		String result = null;
		String strValue = null;
		Date dateValue = null;
		boolean valid = true;

		// A Date input skips both the text conversion and the Source-Format parsing.
		if (in instanceof Date)
		{
			dateValue = (Date)in;
		}
		else
		{
			strValue = getValueAsString(in, context);
		}
		if (dateValue != null || strValue != null)
		{
			PipeOperationCall call = context.getOperationCall();
			if (dateValue == null)
			{
				String sourcePattern = call.getAsString(KEY_SUBSTR_SOURCE, "");
				// A null return from the inherited converter is treated as a parse failure, which
				// leaves dateValue null so the formatting step below is skipped.
				dateValue = convertStringToDate( strValue, sourcePattern, locale);
				if (dateValue == null)
				{
					context.addOperationMessage( ERR_DATE_PARSING_FAILED, in);
					valid = false;
				}
			}
			if (dateValue != null)
			{
				String targetPattern= call.getAsString(KEY_SUBSTR_TARGET,"");
				// Month and weekday names come from the context locale, so 'EEEE' yields
				// 'Wednesday' for 20 August 2003 in English but the localized name in other
				// locales.
				SimpleDateFormat df = new SimpleDateFormat(targetPattern, locale);
				result = df.format(dateValue);
			}
		}
		else
		{
			context.addOperationMessage("UnexpectedType",in);
			valid = false;
		}
		// Whenever no formatted text exists, the original input is returned marked invalid, so a
		// pipe continues with its previous value.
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
