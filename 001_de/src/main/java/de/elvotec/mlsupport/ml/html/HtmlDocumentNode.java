package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * this class represents a HTML document
 * 
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlDocumentNode extends HtmlNode
{

	private static final long	serialVersionUID	= -8278484932280513225L;

	/**
	 * creates a new HTML-Document
	 */
	public HtmlDocumentNode()
	{
		super("HTML");
	}

	/**
	 * @return head part of the document
	 */
	public final HtmlHeadNode createHead()
	{
		HtmlHeadNode head = new HtmlHeadNode();
		// Each call appends a new child. Calling it twice produces two HEAD elements, in the order
		// of the calls.
		appendChild(head);
		return head;
	}

	/**
	 * @return body part of the document
	 */
	public final HtmlBodyNode createBody()
	{
		HtmlBodyNode body = new HtmlBodyNode();
		appendChild(body);
		return body;
	}

	/**
	 * @return frameset part of the document
	 */
	public final HtmlFramesetNode createFrameset()
	{
		HtmlFramesetNode frameset = new HtmlFramesetNode();
		appendChild(frameset);
		return frameset;
	}

}
