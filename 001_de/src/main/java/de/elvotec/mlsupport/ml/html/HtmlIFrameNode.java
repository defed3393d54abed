package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * This class represents the node of type 'Iframe'
 * 
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlIFrameNode extends HtmlNode
{

	private static final long	serialVersionUID	= -2346233709924075387L;

	/** Creates simple iframe */
	public HtmlIFrameNode(String name, String source)
	{
		super("IFRAME");
		setName(name);
		setSource(source);
	}

	/** Set name (also used as id) */
	public final void setName(String aName)
	{
		if (aName != null)
		{
			// The name and id are kept the same, and both are skipped when the name is null.
			setAttribute("name", aName);
			setAttribute("id", aName);
		}
	}

	/** Set source */
	public final void setSource(String aSource)
	{
		if (aSource != null)
			setAttribute("src", aSource);
	}

	/** Set scrolling via String */
	public final void setScrolling(String scrolling)
	{
		if (scrolling != null)
			setAttribute("scrolling", scrolling);
	}

	/** Set height */
	public final void setHeight(String height)
	{
		setAttribute("height", height);
	}

	/** Set width */
	public final void setWidth(String width)
	{
		setAttribute("width", width);
	}

	/** Set border */
	public final void setBorder(int borderWidth)
	{
		// The border width is written to frameborder, not to a border attribute.
		setAttribute("frameborder", borderWidth);
	}

	/** Set margin width */
	public final void setMarginWidth(int marginWidth)
	{
		setAttribute("marginwidth", marginWidth);
	}

	/** Set margin height */
	public final void setMarginHeight(int marginHeight)
	{
		setAttribute("marginheight", marginHeight);
	}

}
