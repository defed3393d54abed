package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * It represents an anchor node in HTML markup
 * 
 */
@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlAnchorNode extends HtmlNode
{

	private static final long	serialVersionUID	= -6343492382757894883L;

	private String				redundantText		= null;								// a text that can be equal to href for
																							// tooltiptext at user interface
	private String				description			= null;								// description and tooltiptext

	/**
	 * Factory method, returns a Version that includes tag content (check encoding!!!!!!)
	 * 
	 * @param aHRef Path of the linked file
	 * @param aText Description of the link
	 * @return new HtmlNode representing HTML anchor
	 */
	public static HtmlAnchorNode newInstance(String aHRef, String aText)
	{
		// The text is used twice: once as the redundant text and once as child content. A null or
		// empty text gives an anchor with no content.
		HtmlAnchorNode result = new HtmlAnchorNode(aHRef, aText);
		result.append(aText);
		return result;
	}

	/**
	 * constructor
	 * 
	 * @param aHRef Path of the linked file
	 * @param aText Description of the link
	 */
	private HtmlAnchorNode(String aHRef, String aText)
	{
		super("A");
		this.redundantText = aText;
		if (aHRef != null)
			setHRef(aHRef);
		// setDescription is the only place that sets this value. Neither description nor
		// redundantText is printed by printPretty.
		description = null;
	}

	/**
	 * constructor
	 * 
	 * @param aName name of the anchor
	 */
	public HtmlAnchorNode(String aName)
	{
		super("A");
		// A null name is stored as the marker, so the output is a bare "name" attribute.
		setAttribute("name", aName);
		description = null;
	}

	/**
	 * set PATH / Link File
	 * 
	 * @param aHRef path of the linked file
	 */
	public final void setHRef(String aHRef)
	{
		setAttribute("href", aHRef);
	}

	/**
	 * set target: parameter can only can be a framename
	 * 
	 * @param aTarget framename
	 */
	public final void setTarget(String aTarget)
	{
		setAttribute("target", aTarget);
	}

	/** Set target to a frame of the web form */
	public final void setTarget(de.elvotec.idea.bb.weblet.support.webform.WebFormConstants.Frame aFrame)
	{
		if (aFrame != null)
			setTarget(aFrame.getTarget());
	}

	/**
	 * setDescription and Tooltiptest
	 * 
	 * @param aDescription explaining the link
	 */
	public final void setDescription(String aDescription)
	{
		description = aDescription;
	}

	/**
	 * @return description tooltiptext
	 */
	public final String getDescription()
	{
		return description;
	}

	/**
	 * On Click: JavaScript, also without quotation marks, e.g. onClick="fenster_auf();"
	 * 
	 * @param anOnClickCommand a JavaScript call etc, will be given to HTML markup, be sure to escape quotation marks
	 */
	public final void setOnClick(String anOnClickCommand)
	{
		setAttribute("onclick", anOnClickCommand);
	}

	/**
	 * setRedundantText
	 * 
	 * @param aRedundantText a text that can be equal to href for tooltiptext at user interface
	 */
	public final void setRedundantText(String aRedundantText)
	{
		this.redundantText = aRedundantText;
	}

	/**
	 * @return a text that can be equal to href for tooltiptext at user interface
	 */
	public String getRedundantText()
	{
		return redundantText;
	}

}
