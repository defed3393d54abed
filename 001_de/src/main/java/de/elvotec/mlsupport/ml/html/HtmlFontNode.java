package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * this class represents the node of type 'Font'
 * 
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlFontNode extends HtmlNode
{

	private static final long	serialVersionUID	= -3170516999338264338L;

	/**
	 * Constructor sets a font-tag
	 * 
	 * @param aFontName
	 * @param aFontValue
	 */
	public HtmlFontNode(String aFontName, String aFontValue)
	{
		super("FONT");
		// The first attribute is set in the constructor. A null value prints as a bare attribute
		// name.
		putAttribute(aFontName, aFontValue);
	}

	/**
	 * Constructor
	 * 
	 * @param aHtmlNodeTyp HTML node type
	 */
	public HtmlFontNode(String aHtmlNodeTyp)
	{
		super(aHtmlNodeTyp);
	}

	/**
	 * Adds font attributes
	 * 
	 * @param aFontName font attribute name
	 * @param aFontValue font attribute value
	 */
	public final void putAttribute(String aFontName, String aFontValue)
	{
		setAttribute(aFontName, aFontValue);
	}

	/**
	 * Appends added text as HTML text
	 **/
	public final void addText(String aText)
	{
		appendChild(new HtmlText(aText));
	}

}
