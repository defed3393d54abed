package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * It represents the body part of a HTML page.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class HtmlBodyNode extends HtmlNode
{

	private static final long	serialVersionUID	= 2245249687345963758L;

	/** creates a new body */
	public HtmlBodyNode()
	{
		super("BODY");
		// Only the no-argument constructor sets these six margin attributes to zero. The
		// border/color constructor leaves them unset.
		setMarginWidth(0);
		setMarginHeight(0);
		setLeftMargin(0);
		setRightMargin(0);
		setTopMargin(0);
		setBottomMargin(0);
	}

	/**
	 * creates a new body
	 * 
	 * @param border
	 * @param color (bgcolor)
	 */
	public HtmlBodyNode(int border, String color)
	{
		super("BODY");
		// Passing -1 or any lower value leaves the border attribute out. Zero is still written.
		if (border > -1)
			setAttribute("border", border);
		if (color != null)
			setAttribute("bgcolor", color);
	}

	/**
	 * Set the Background image
	 * 
	 * @param imgPath image to be set as background
	 */
	public final void setBackgroundImage(String imgPath)
	{
		setAttribute("background", imgPath);
	}

	/**
	 * Set the Background color (bgcolor)
	 * 
	 * @param color (bgcolor)
	 */
	public final void setBackgroundColor(String color)
	{
		setAttribute("bgcolor", color);
	}

	/**
	 * Set text color
	 * 
	 * @param color (text)
	 */
	public final void setTextColor(String color)
	{
		setAttribute("text", color);
	}

	/**
	 * Set link color
	 * 
	 * @param color (link)
	 */
	public final void setLinkColor(String color)
	{
		setAttribute("link", color);
	}

	/**
	 * Set visited link color
	 * 
	 * @param color (vlink)
	 */
	public final void setVisitedLinkColor(String color)
	{
		setAttribute("vlink", color);
	}

	/**
	 * Set active link color
	 * 
	 * @param color (alink)
	 */
	public final void setActiveLinkColor(String color)
	{
		setAttribute("alink", color);
	}

	/**
	 * Set marginwidth
	 * 
	 * @param width (marginwidth)
	 */
	public final void setMarginWidth(int width)
	{
		setAttribute("marginwidth", width);
	}

	/**
	 * Set marginheight
	 * 
	 * @param height (marginheight)
	 */
	public final void setMarginHeight(int height)
	{
		setAttribute("marginheight", height);
	}

	/**
	 * Set left margin
	 * 
	 * @param width (leftmargin)
	 */
	public final void setLeftMargin(int width)
	{
		setAttribute("leftmargin", width);
	}

	/**
	 * Set right margin
	 * 
	 * @param width (rightmargin)
	 */
	public final void setRightMargin(int width)
	{
		setAttribute("rightmargin", width);
	}

	/**
	 * Set top margin
	 * 
	 * @param height (topmargin)
	 */
	public final void setTopMargin(int height)
	{
		setAttribute("topmargin", height);
	}

	/**
	 * Set bottom margin
	 * 
	 * @param height (bottommargin)
	 */
	public final void setBottomMargin(int height)
	{
		setAttribute("bottommargin", height);
	}

	/**
	 * Muss im Body als Attribute gesetzt werden, es wird Javascript ausgefuehrt !!!!!
	 * 
	 * @param names
	 */
	public final void setOnLoad(String names)
	{
		// A null or empty script is ignored instead of becoming a bare attribute.
		if (names != null && names.length() > 0)
			setAttribute("onLoad", names);
	}

}
