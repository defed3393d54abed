package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * this class represents the node of type 'Frame'
 * 
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlFrameNode extends HtmlNode
{

	private static final long	serialVersionUID	= -7346669389546935774L;

	/** Creates simple frame */
	public HtmlFrameNode()
	{
		super("FRAME");
		// FRAME prints without a closing tag as long as no child is added.
		setNoClosing();
	}

	/** Creates simple frame with source */
	public HtmlFrameNode(String aSource)
	{
		super("FRAME");
		setNoClosing();
		// A null source leaves src unset instead of printing a bare "src" attribute.
		setSource(aSource);
	}

	/** Creates simple frame */
	public HtmlFrameNode(String tag, String aSource)
	{
		super(tag);
		setNoClosing();
		setSource(aSource);
	}

	/** Set name */
	public final void setName(String aName)
	{
		if (aName != null)
			setAttribute("name", aName);
	}

	/** Set name of a frame of the web form */
	public final void setName(de.elvotec.idea.bb.weblet.support.webform.WebFormConstants.Frame aFrame)
	{
		if (aFrame != null)
			setName(aFrame.getTarget());
	}

	/** Set id of a frame of the web form */
	public final void setFrameID(de.elvotec.idea.bb.weblet.support.webform.WebFormConstants.Frame aFrame)
	{
		if (aFrame != null)
			setAttribute("id", aFrame.getTarget());
	}

	/** Set source */
	public final void setSource(String aSource)
	{
		if (aSource != null)
			setAttribute("src", aSource);
	}

	/** Set scrolling via boolean */
	public final void setScrolling(boolean allowScrolling)
	{
		if (allowScrolling)
			setAttribute("scrolling", "yes");
		else
			setAttribute("scrolling", "no");
	}

	/** Set scrolling via String */
	public final void setScrolling(String aScrolling)
	{
		setAttribute("scrolling", aScrolling);
	}

	/** Set no resize */
	public final void setNoResize()
	{
		// Stored with no value, so it prints the bare word "noresize".
		setAttribute("noresize");
	}

	/** Set border */
	public final void setBorder(int borderWidth)
	{
		setAttribute("border", borderWidth);
	}

	/** Set frameborder  */
	public final void setFrameBorder(boolean showBorder)
	{
		if (showBorder)
			setAttribute("frameborder", "yes");
		else
			setAttribute("frameborder", "no");
	}

	/** Set framespacing */
	public final void setFrameSpacing(int frameSpacing)
	{
		setAttribute("framespacing", frameSpacing);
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
