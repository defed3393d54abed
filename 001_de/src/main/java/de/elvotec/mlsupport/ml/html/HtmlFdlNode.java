package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * FDL node
 * 
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlFdlNode extends HtmlNode
{

	private static final long	serialVersionUID	= 687329138587352898L;

	String						formContent;

	/**
	 * Constructor
	 * 
	 * @param aFormContent content of the node
	 */
	public HtmlFdlNode(String aFormContent)
	{
		super("FDL");
		formContent = aFormContent;
	}

	/** Returns the form content unchanged */
	@Override
	public String printPretty(String indent)
	{
		// Prints the stored content in place of tag, attributes and children, with no indentation.
		// Children and attributes added to this node are not shown.
		return formContent;
	}

}
