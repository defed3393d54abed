/*
 * Wraps the text form of the input between the configured Prefix and Suffix strings and returns
 * the joined string. When the input cannot be turned into text, it records an UnexpectedType
 * message instead.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExtendString
extends PipeOperation
{
	public static final String KEY_PREFIX = "Prefix";
	public static final String KEY_POSTFIX = "Suffix";
	protected static Parameter [] opParameters =
	{
		new Parameter(KEY_PREFIX, "string", ""),
		new Parameter(KEY_POSTFIX, "string", "")
	};

	protected static Message [] opMessages =
	{
		new Message("UnexpectedType", 2, "Unexpected type.")
	};

	public static final String OP_NAME = "ExtendString";

	public String getDescriptionKey()
	{
		return("hflExtendStringDesc");
	}	
	
	public String getName()
	{
		return(OP_NAME);
	}

	public String getExampleStr()
	{
		return(null);
	}
	
	public Result execute(Object in, PipeOperationContext context)
	{
		String result = null;
		Result retVal;
		String strValue = getValueAsString(in, context);
		if (strValue != null)
		{
			result = strValue;
			PipeOperationCall call = context.getOperationCall();
			String prefix = call.getAsString(KEY_PREFIX, "");
			String postfix = call.getAsString(KEY_POSTFIX, "");
			// Both parameters fall back to an empty string, so with Prefix '<' and no Suffix the
			// input 'abc' becomes '<abc'.
			result = prefix + strValue + postfix;
		}
		else
		{
			context.addOperationMessage("UnexpectedType", in);
		}
		// On the UnexpectedType path the Result carries null rather than the original input.
		retVal = new Result(result);
		return(retVal);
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
