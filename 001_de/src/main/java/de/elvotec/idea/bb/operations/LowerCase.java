/*
 * Lower-cases the text form of the input and takes no parameters. Input that cannot be turned into
 * text records UnexpectedType and passes through unchanged.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;

@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LowerCase
extends PipeOperation
{
	/**
	 * Null rather than an empty array; getParameterArray hands it out as is.
	 */
	protected static Parameter [] opParameters = null;

	protected static Message [] opMessages =
	{
		new Message("UnexpectedType", 2, "Unexpected type.")
	};

	public static final String OP_NAME = "LowerCase";

	public String getDescriptionKey()
	{
		return("hflLowerCaseDesc");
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
		String strValue = getValueAsString(in, context);
		if (strValue != null)
		{
			result = StringUtils.toLowerCase(strValue);
		}
		else
		{
			context.addOperationMessage("UnexpectedType", in);
		}
		
		// Falling back to the input keeps the pipe value unchanged when conversion failed.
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
