/*
 * Renders a one-row toolbar as a table that is 100% wide. Entries are added to a list in order,
 * either as WebFormElements or as plain strings. getHtmlNode turns each entry into its own cell
 * and then adds one trailing empty cell set to maximum width, which pushes the entries to the
 * left. The constructor's defaults are a height of 32 and the toolbar CSS class names.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.util.Requestor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo (
	                    revision = "$Revision: 1.11 $", 
	                    name     = "$Name: 11.0.0.329_201201102318 $"
	              )
public final class WebFormToolbar extends WebFormElement
{
	private static final long serialVersionUID = -1552392592720392181L;
	private String       css;
	private String       cssRow;
	private int          heightToolbar;
	// Entries must be WebFormElement or String, because getHtmlNode casts every other entry to
	// String.
	private List         childs;
    private boolean      isNoBreak;

    public WebFormToolbar()
	{
		init();
	}

    /**
     * Constructs the element for the given session.
     */
    public WebFormToolbar(Requestor aSession) {
        this();
        setRequestor(aSession);
    }

	private void init()
	{
		// Child-Vector erzeugen
		this.childs      = new ArrayList();
		this.heightToolbar 	= 32;
		this.css 			= "ioWebFormToolbar";
		this.cssRow 	    = "ioWebFormToolbarRow";
    }

	public void setHeight( int aHeightToolbar )
	{
		this.heightToolbar = aHeightToolbar;
	}

	public void setCssClass( String aCss )
	{
		this.css = aCss;
	}
	
	public void setCssClassRow( String aCssRow )
	{
		this.cssRow = aCssRow;
	}
	
	public void setNoBreak()
	{
		this.isNoBreak = true;
	}

	public void createSpacer( int width )
	{
		this.childs.add( new WebFormSpace( width, null ) );
	}

	public void createSpacer( int index, int width )
	{
		// Index follows List.add: 0 to size is valid, anything else throws
		// IndexOutOfBoundsException.
		this.childs.add( index, new WebFormSpace( width, null ) );
	}

	public void addChild( Object child )
	{
	   this.childs.add( child );	
	}

	public void addChild( int index, Object child )
	{
	   this.childs.add( index, child );	
	}
	
	public WebFormElement getChild( int index )
	{
		// Throws ClassCastException when the entry at index was added as a String.
		return (WebFormElement)this.childs.get( index );
	}

	@Override
	public HtmlNode getHtmlNode()
	{
		HtmlTableNode toolbarTable = new HtmlTableNode( 0, 0, 0, this.css );

		// A height of zero or less leaves the table height unset.
		if (this.heightToolbar > 0)
		{
			toolbarTable.setHeight( this.heightToolbar );
		}
		// Fixed at 100% so the trailing max-width cell can take up the unused space.
		toolbarTable.setWidthInPercent( 100 );
		
		HtmlTableRowNode row = toolbarTable.createRow();
		if( this.cssRow != null )
		{
			row.setClass(this.cssRow);
		}
		
		// durch den Vector aller Childs gehen
		Iterator iterator = this.childs.iterator();
		while (iterator.hasNext())
		{
			Object child = iterator.next();
			if( child instanceof WebFormElement )
			{
				// NOBR keeps the element's content from wrapping inside its cell.
				if( this.isNoBreak )
				{
					HtmlNode nbNode = new HtmlNode("NOBR");
					nbNode.appendChild( ((WebFormElement)child).getHtmlNode() );
					row.createData( nbNode );
				}
				else
				{
					row.createData( ((WebFormElement)child).getHtmlNode() );
				}
			}
			else
			{
				// String entries are always wrapped in NOBR, whether or not setNoBreak was called.
				HtmlNode tempNode = new HtmlNode("NOBR");
				tempNode.append((String)child);
				row.createData(tempNode);
			}
		}

		// Wird ein leerer String eingetragen, wird ein Spacer erzeugt
		row.createData("").setMaxWidth();

		return toolbarTable;
	}
}
