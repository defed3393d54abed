/*
 * Pipe operation that upper-cases the text form of its input with StringUtils.toUpperCase. When
 * the input has no text form, it is returned unchanged and an UnexpectedType message is added.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;

@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UpperCase extends PipeOperation {

	/**
	 * The operation takes no call parameters, so getParameterArray returns null rather than an
	 * empty array.
	 */
	protected static Parameter[] opParameters = null;
	protected static Message[] opMessages = new Message[] { new Message("UnexpectedType", 2,
			"Unexpected type.") };

	public static final String OPERATION_NAME = "UpperCase";

	@Override
	public String getDescriptionKey() {
		return "hflUpperCaseDesc";
	}

	@Override
	public String getExampleStr() {
		return null;
	}

	@Override
	public String getName() {
		return OPERATION_NAME;
	}

	@Override
    public Result execute(Object in, PipeOperationContext context) 
	{
	    String result = null;

	    String strValue = getValueAsString(in, context);
	    
	    if(strValue != null)
	    {
            result = StringUtils.toUpperCase(strValue);
	    }
	    else
	    {
	        context.addOperationMessage("UnexpectedType", in);
	    }

	    // The Result wraps the upper-cased text, or the original input when getValueAsString
	    // returned null.
	    return new Result(result != null ? result : in);
    }

	@Override
	protected Message[] getMessageArray() {
		return opMessages;
	}

	@Override
	protected Parameter[] getParameterArray() {
		return opParameters;
	}
}
