/*
 * Replaces the input with the configured Result value when its text form is one of the
 * semicolon-separated List entries, or, with Exclude set, when it is not one of them. Otherwise
 * the input passes through unchanged.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.StringTool;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MapValue
extends PipeOperation
{
	public static final String KEY_LIST = "List";
	public static final String KEY_EXCLUDE = "Exclude";
	public static final String KEY_RESULT = "Result";

	protected static Parameter [] opParameters =
	{
		new Parameter(KEY_EXCLUDE, "boolean", "false"),
		new Parameter(KEY_LIST, "string", ""),
		new Parameter(KEY_RESULT, "string", "")
	};

	protected static Message [] opMessages =
	{
		new Message("UnexpectedType", 2, "Unexpected type.")
	};

	public static final String OP_NAME = "MapValue";

	public String getDescriptionKey()
	{
		return("hflMapValueDesc");
	}
	
	public String getName()
	{
		return(OP_NAME);
	}

	public String getExampleStr()
	{
		return("Example:\n<List> = 'red;green;blue', <Result> = 'color'\n'red'=>'color', 'four'=>'four'");
	}

	public Result execute(Object in, PipeOperationContext context)
	{
		String result = null;
		String strValue = getValueAsString(in, context);
		if (strValue != null)
		{
			PipeOperationCall call = context.getOperationCall();
			boolean exclude = call.getAsBoolean(KEY_EXCLUDE, false);
			String listStr = call.getAsString(KEY_LIST, "");
			String resultValue = call.getAsString(KEY_RESULT, "");
			// The list is split on ';' and the input must equal one of the resulting tokens.
			if (listStr != null)
			{
				boolean inList = StringTool.tokenize(listStr, ";").contains(strValue);
				// The condition amounts to inList XOR exclude. With List 'red;green;blue' and
				// Result 'color', 'red' maps to 'color' by default; with Exclude true, 'four' maps
				// to 'color' and 'red' stays 'red'.
				if ((!inList && exclude) || (inList && !exclude))
				{
					result = resultValue;
				}
			}
		}
		else
		{
			context.addOperationMessage("UnexpectedType", in);
		}
		// A null Result parameter also leaves the input as the output, because result stays null.
		return(new Result(result != null ? result : in));
	}

	protected Message [] getMessageArray()
	{
		return(opMessages);
	}

	protected Parameter [] getParameterArray()
	{
		return(opParameters);
	}
}
