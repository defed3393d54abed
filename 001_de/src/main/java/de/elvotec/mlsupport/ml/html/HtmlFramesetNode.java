package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * this class represents the node of type 'Frameset'
 * 
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlFramesetNode extends HtmlNode
{

	private static final long	serialVersionUID	= -8423603019678145527L;

	/**
	 * Constructor for empty Frameset
	 */
	public HtmlFramesetNode()
	{
		super("FRAMESET");
	}

	/**
	 * Set cols
	 * 
	 * @param aCols
	 */
	public final void setCols(String aCols)
	{
		setAttribute("cols", aCols);
	}

	/**
	 * Set rows
	 * 
	 * @param aRows
	 */
	public final void setRows(String aRows)
	{
		setAttribute("rows", aRows);
	}

	/**
	 * Set border
	 */
	public final void setBorder(int borderWidth)
	{
		setAttribute("border", borderWidth);
	}

	/**
	 * @param aColor (bordercolor)
	 */
	public final void setBorderColor(String aColor)
	{
		// Only bordercolor ignores null. cols and rows given as null become bare attributes.
		if (aColor != null)
			setAttribute("bordercolor", aColor);
	}

	/**
	 * @param showBorder (frameborder)
	 */
	public final void setFrameBorder(boolean showBorder)
	{
		if (showBorder)
			setAttribute("frameborder", "yes");
		else
			setAttribute("frameborder", "no");
	}

	/**
	 * @param frameSpacing (framespacing)
	 */
	public final void setFrameSpacing(int frameSpacing)
	{
		setAttribute("framespacing", frameSpacing);
	}

	/**
	 * Creates the noframe tag
	 * 
	 * @return new HTML-Node
	 */
	public final HtmlNode createNoFrame()
	{
		// This creates an element named NOFRAME, and each call adds another one.
		HtmlNode noFrame = new HtmlNode("NOFRAME");
		appendChild(noFrame);
		return noFrame;
	}

	/**
	 * Creates the noframe tag
	 * 
	 * @param aContent
	 * @return new HTML-Node
	 */
	public final HtmlNode createNoFrame(String aContent)
	{
		HtmlNode noFrame = new HtmlNode("NOFRAME");
		// Null or empty content leaves NOFRAME childless, so it prints as an empty pair of tags.
		noFrame.append(aContent);
		appendChild(noFrame);
		return noFrame;
	}

	/**
	 * Creates the noframe tag
	 * 
	 * @param aNode
	 * @return new HTML-Node
	 */
	public final HtmlNode createNoFrame(HtmlNode aNode)
	{
		HtmlNode noFrame = new HtmlNode("NOFRAME");
		noFrame.appendChild(aNode);
		appendChild(noFrame);
		return noFrame;
	}

	/**
	 * Creates new Frame
	 * 
	 * @return new HTML-Frame
	 */
	public final HtmlFrameNode createFrame()
	{
		HtmlFrameNode frameNode = new HtmlFrameNode();
		appendChild(frameNode);
		return frameNode;
	}

	/**
	 * Creates new Frame with source
	 * 
	 * @param aSource of the frame
	 * @return new HTML-Frame
	 */
	public final HtmlFrameNode createFrame(String aSource)
	{
		HtmlFrameNode frameNode = new HtmlFrameNode(aSource);
		appendChild(frameNode);
		return frameNode;
	}

	/**
	 * Creates a subframeset
	 * 
	 * @return new HTML-Frameset
	 */
	public final HtmlFramesetNode createFrameset()
	{
		HtmlFramesetNode framesetNode = new HtmlFramesetNode();
		appendChild(framesetNode);
		return framesetNode;
	}

}
