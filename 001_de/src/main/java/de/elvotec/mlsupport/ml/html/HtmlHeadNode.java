package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * this class represents the head part of the HTML page
 * 
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlHeadNode extends HtmlNode
{

	private static final long	serialVersionUID	= -1528982437495539989L;

	/**
	 * creates a new HEAD
	 */
	public HtmlHeadNode()
	{
		super("HEAD");
	}

	/**
	 * creates a title
	 * 
	 * @param aTitle
	 * @return new title
	 */
	public final HtmlTitleNode createTitle(String aTitle)
	{
		HtmlTitleNode title = new HtmlTitleNode();
		// Null or empty title text gives a TITLE element with no content.
		title.append(aTitle);
		appendChild(title);
		return title;
	}
	
	
}
