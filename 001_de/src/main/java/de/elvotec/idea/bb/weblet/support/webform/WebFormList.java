/*
 * Builds nested HTML list markup. Each WebFormList holds one of three contents chosen by its
 * constructor: a list type, a text entry or an HtmlNode that has already been built. The add
 * methods create a child WebFormList, append it and return it, so callers can nest further by
 * adding to the returned child. getHtmlNode renders this node and then appends the rendering of
 * each child in order.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlListNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

import java.util.Iterator;

/**
 * This class creates a list interface object.<BR>
 * $Revision: 1.7 $
 */

@RevisionInfo(
  revision = "$Revision: 1.7 $",
  name = "$Name: 11.0.0.329_201201102318 $"
)
public class WebFormList extends WebFormElement {
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = -2429539722503982287L;

	/**TYPE_ULDEF   :=  0; */public static final int  TYPE_ULDEF   =  0;
	/**TYPE_CIRCLE  :=  1; */public static final int  TYPE_CIRCLE  =  1;
	/** TYPE_SQUARE  :=  2; */public static final int  TYPE_SQUARE  =  2;
	/**   TYPE_DISC  :=  3; */public static final int  TYPE_DISC    =  3;
	/**       TYPE_A   :=  4; */public static final int  TYPE_A       =  4;
	/**       TYPE_a   :=  5; */public static final int  TYPE_a       =  5;
	/**       TYPE_I   :=  6; */public static final int  TYPE_I       =  6;
	/**       TYPE_i   :=  7; */public static final int  TYPE_i       =  7;
	/**   TYPE_OLDEF   :=  8; */public static final int  TYPE_OLDEF   =  8;

	/**
	 * -1 means this object is an entry (text or node) rather than a list container.
	 */
	private int type;

	private String value;

	private HtmlNode htmNode;

	private String cssClass;

	public WebFormList( int aType ) {
		super();
		type = aType;
		value = null;
		htmNode = null;
		setCssClass(null);
	}

	public WebFormList( String aValue ) {
		super();
		value = aValue;
		type = -1;
		htmNode = null;
		setCssClass(null);
	}

	public WebFormList( HtmlNode aHtmlNode ) {
		super();
		value = null;
		type = -1;
		htmNode = aHtmlNode;
		setCssClass(null);
	}

	public final void setCssClass( String aCssClass ) {
		cssClass = aCssClass;
	}

	public final WebFormList addToList( String aValue ) {
		WebFormList listForm = new WebFormList(aValue);
		appendChild(listForm);
		return listForm;
	}

	public final WebFormList addToList( WebFormElement aElement ) {
		// The element is rendered at once; the child keeps that node, so later changes to aElement
		// do not show up.
		WebFormList listForm = new WebFormList( aElement.getHtmlNode());
		appendChild(listForm);
		return listForm;
	}

	public final WebFormList addList( int aType ) {
		WebFormList listForm = new WebFormList(aType);
		appendChild(listForm);
		return listForm;
	}

		public final HtmlNode getHtmlNode() {
			HtmlListNode htmlNode;

			// A stored node takes precedence over the type, which takes precedence over the text
			// value.
			if (htmNode != null)
				htmlNode = new HtmlListNode( htmNode );
			else if (type > -1) {

				// Types 0 to 3 give bullet lists, for example TYPE_SQUARE (2) gives UL; 4 and
				// above give ordered lists, for example TYPE_a (5) and TYPE_OLDEF (8) give OL.
				if (type < 4 )
					htmlNode = new HtmlListNode( "UL", type );
				else
					htmlNode = new HtmlListNode( "OL", type );
			} else {
				htmlNode = new HtmlListNode();
				htmlNode.append( value );
			}

			if (cssClass != null) {
				htmlNode.setClass(cssClass);
			}

			Iterator childIterator = childIterator();
			while(childIterator.hasNext()) {
				// Children are appended after this node's own content, so an entry's text precedes
				// any sublist added to it.
				htmlNode.appendChild(((WebFormElement)childIterator.next()).getHtmlNode());
			}

		return htmlNode;
	}
}
