package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * HtmlFragmentNode<br>
 * 
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlFragmentNode extends HtmlNode
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Constructor
	 */
	public HtmlFragmentNode()
	{
		super("div");
	}

	/**
	 * Replaces German umlauts and the sharp s with their HTML entities; all other characters are kept. <br>
	 * <br>
	 * Be aware: Do not use this for whole XML text nodes!!!
	 * 
	 * @param text string to convert
	 * @return converted String
	 */
	public String encode(String text)
	{
		// null passes straight through, so the check in printPretty that follows encoding still
		// sees null.
		if (text == null)
		{
			return null;
		}

		StringBuilder buffer = new StringBuilder();
		char c;
		int strlen = text.length();
		for (int i = 0; i < strlen; i++)
		{
			c = text.charAt(i);
			// Only the seven German characters are replaced. The characters <, > and & pass
			// through unchanged, so this escapes nothing else.
			switch (c)
			{
				case '\u00C4':
					buffer.append("&Auml;");
					break;

				case '\u00D6':
					buffer.append("&Ouml;");
					break;

				case '\u00DC':
					buffer.append("&Uuml;");
					break;

				case '\u00DF':
					buffer.append("&szlig;");
					break;

				case '\u00E4':
					buffer.append("&auml;");
					break;

				case '\u00F6':
					buffer.append("&ouml;");
					break;

				case '\u00FC':
					buffer.append("&uuml;");
					break;

				default:
					buffer.append(c);
					break;
			}
		}
		return buffer.toString();
	}

}
