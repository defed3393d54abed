/*
 * Computes a hex hash of the input. The text form of the input replaces '{value}' in the Value
 * Pattern, that text is hashed with the algorithm named by Digest Method, and the digest bytes are
 * rendered as uppercase hex. Each failure records a message and returns the original input
 * unchanged.
 */
package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.BasicStringTool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GetDigest
extends PipeOperation
{
	public static final String CREATE_DIGEST_FAILED = "CreateDigestFailed";
	public static final String CREATE_DIGEST_FAILED_TEXT = "Creating the Digest failed.";
	public static final String WRONG_DIGEST_METHOD = "WrongDigestMethod";
	public static final String WRONG_DIGEST_METHOD_TEXT = "Wrong digest method, only 'SHA256' are supported.";
	public static final String KEY_DIGEST_PATTERN = "Value Pattern";
	public static final String KEY_TYPE = "Digest Method";
	protected static Parameter [] opParameters =
	{
		new Parameter(KEY_DIGEST_PATTERN, "string", "{value}"),
		new Parameter(KEY_TYPE, "string", "SHA")
	};

	protected static Message [] opMessages =
	{
		new Message("UnexpectedType", 2, "Unexpected type."),
		new Message(CREATE_DIGEST_FAILED, 2, CREATE_DIGEST_FAILED_TEXT),
		new Message(WRONG_DIGEST_METHOD, 2, WRONG_DIGEST_METHOD_TEXT)
	};

	public static final String OP_NAME = "GetDigest";
	
	public String getDescriptionKey()
	{
		return("hflGetDigestDesc");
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
			PipeOperationCall call = context.getOperationCall();
			String digestPattern = call.getAsString(KEY_DIGEST_PATTERN, "");
			String type = call.getAsString(KEY_TYPE, "");
			// The method name is upper-cased before comparison, so 'md5' and 'sha' are accepted
			// too; any other name is reported as WrongDigestMethod.
			type = StringUtils.toUpperCase(type);
			// With the default pattern '{value}' the hashed text is just the input; a pattern
			// 'id:{value}' with input '42' hashes 'id:42'.
			digestPattern = BasicStringTool.replace(digestPattern,"{value}",strValue);
			if (type != null && (type.equals("SHA") || type.equals("MD5")))
			{
				MessageDigest messageDigest;
				try
				{
					messageDigest = MessageDigest.getInstance(type);
					// getBytes() without a charset uses the platform default encoding, so
					// non-ASCII input can hash differently where that default differs.
					byte[] testDigest = messageDigest.digest(digestPattern.getBytes());
					result = StringUtils.toUpperCase(this.digestToString(testDigest));
				}
				catch (NoSuchAlgorithmException e)
				{
					context.addOperationMessage(CREATE_DIGEST_FAILED, in);
				}	
			}
			else
			{
				context.addOperationMessage(WRONG_DIGEST_METHOD, in);
			}
		}
		else
		{
			context.addOperationMessage("UnexpectedType", in);
		}
		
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
	
	/**
	 * Each byte becomes two hex digits. Masking with 0xff turns -1 into 255, giving 'ff', and
	 * bytes 0 to 15 get a leading zero, so 10 becomes '0a' rather than 'a'.
	 */
	private String digestToString( byte[] digest)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < digest.length; i++)
		{
			result.append( (digest[i] < 0x10 && digest[i] > -1 ? "0" : "")  + Integer.toHexString(0xff & digest[i]));
		}
		return result.toString();
	}

}
