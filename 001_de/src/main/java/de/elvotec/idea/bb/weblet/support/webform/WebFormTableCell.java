package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;

import java.util.Iterator;

/**
 * This class implements a cell of a table. The attributes can be given as text right 
 * into the constructor or by calling several methods. If a cell shall be empty, the 
 * default constructor is to be used without argument.<br><br>
 * 
 * The CSS Class must be given, when a table cell shall be colored differently from 
 * the rest of the table. Additionally the align parameter will contain values like
 * VALIGN_TOP, HALIGN_LEFT etc. to adjust the value inside the cell.
 */
@RevisionInfo (
	                    revision = "$Revision: 1.20 $", 
	                    name     = "$Name: 11.0.0.329_201201102318 $"
	              )
public final class WebFormTableCell extends WebFormElement
{
	private static final long serialVersionUID = 1597338218823394516L;

    // The vertical and horizontal constants share the values 0 to 2, so passing a HALIGN constant
    // to setVAlign compiles and is accepted without complaint.
    public static final int VALIGN_TOP    = 0;
    public static final int VALIGN_MIDDLE = 1;
    public static final int VALIGN_BOTTOM = 2;

    public static final int HALIGN_LEFT   = 0;
    public static final int HALIGN_CENTER = 1;
    public static final int HALIGN_RIGHT  = 2;

    private int     vAlign;
    private int     hAlign;
    // A value of -1 means the span was never set; getColSpan reports it as 1 and getHtmlNode then
    // writes no colspan attribute.
    private int     colSpan     = -1;
    private int     rowSpan     = -1;
    // Only one of widthInPercent and width is meant to be non-zero; setWidth and setWidthInPercent
    // each clear the other so that getHtmlNode emits a single width.
    private int     widthInPercent;
    private int     width;
    private int     height;
    private int     heightInPercent;
    private String  cssClass;
    private String  bgColor;
    private String 	background;
    private String  style;
    private String text;
    private boolean maxWidth;
    private String  id;
    private boolean noBreak;

    /**
     * Initializes a new instance of this class.<p>
     */
    public WebFormTableCell()
    {
        hAlign   = HALIGN_LEFT;
        vAlign   = VALIGN_MIDDLE;
        maxWidth = false;
        setText(null);
        setCssClass(null);
        bgColor      = null;
        background   = null;
        id           = null;
        noBreak      = false;
        style        = null;
    }

    /**
     * Initializes a new instance of this class.<p>
     * 
     * @param aText String containing the text for the cell
     */
    public WebFormTableCell( String aText )
    {
        this();
        this.setText(aText);
    }

    /**
     * Initializes a new instance of this class.<p>
     * 
     * @param aText String containing the text for the cell
     * @param aClass CSS class for the text in the cell
     */
	public WebFormTableCell(String aText, String aClass)
	{
	    this();
	    this.setText(aText);
	    this.setCssClass(aClass);
	}

	/**
	 * Initializes a new instance of this class.<p>
	 *
	 * @param anElement The element for the cell
	 */
	public WebFormTableCell(WebFormElement anElement)
	{
	    this();
		this.appendChild(anElement);
	}
	
	/**
	 * Initializes a new instance of this class.<p>
	 * 
	 * @param anElement The element for the cell
	 * @param aClass CSS class for the text in the cell
	 */
	public WebFormTableCell( WebFormElement anElement, String aClass )
	{
	    this();
		this.appendChild( anElement );
		this.setCssClass(aClass);
	}

	/**
	 * Initializes a new instance of this class.<p>
	 * 
	 * @param manyElements Array containing the content for the cell
	 */
	public WebFormTableCell(WebFormElement[] manyElements)
	{
	    this();
		this.appendChilds(manyElements);
	}

	/**
	 * Initializes a new instance of this class.<p>
	 * 
	 * @param manyElements Array containing the content for the cell
	 * @param aClass CSS class for the elements in the cell
	 */
	public WebFormTableCell( WebFormElement[] manyElements, String aClass )
	{
	    this();
		this.appendChilds(manyElements);
		this.setCssClass(aClass);
	}

	/**
	 * Initializes a new instance of this class and sets the width of the cell.<p>
	 * 
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( int aWidth )
	{
	    // This constructor does not chain to the default one, so bgColor, background, id, style
	    // and noBreak keep their Java defaults (null and false), which match what the default
	    // constructor assigns.
	    hAlign  = HALIGN_LEFT;
	    vAlign  = VALIGN_MIDDLE;
	    maxWidth = false;
	    width   = aWidth;
	    widthInPercent = 0;
		setText(null);
		this.setCssClass(null);
	}

	/**
	 * Initializes a new instance of this class and sets the width of the cell.<p>
	 * 
	 * @param percent Width of the cell always in percent
	 */
	public WebFormTableCell(int percent, boolean inPercent)
	{
		// The inPercent flag is ignored; any call with this signature treats the value as a
		// percentage. For example, (50, false) still yields a width of 50 percent.
		hAlign          = HALIGN_LEFT;
		vAlign          = VALIGN_MIDDLE;
		maxWidth        = false;
		width           = 0;
		widthInPercent  = percent;
		this.setText(null);
		this.setCssClass(null);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell and
	 * sets the text of the cell.<p>
	 * 
	 * @param aText String containing the text for the cell
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( String aText, int aWidth )
	{
	    // Chaining to the int constructor means aWidth is read as a pixel width here, unlike the
	    // overloads with a trailing boolean.
	    this( aWidth );
		this.setText(aText);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell,
	 * sets the text of the cell and the CSS class for that text.<p>
	 * 
	 * @param aText String containing the text for the cell
	 * @param aClass CSS class to colour the text
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( String aText, String aClass, int aWidth )
	{
	    this( aWidth );
		this.setText(aText);
		this.setCssClass(aClass);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell and
	 * sets the element inside the cell.<p>
	 *
	 * @param anElement The element inside the cell
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( WebFormElement anElement, int aWidth )
	{
	    this( aWidth );
		this.appendChild( anElement );
	}
	
	/**
	 * Initializes a new instance of this class, sets the width of the cell,
	 * sets the element inside the cell and sets the CSS class for that element.<p>
	 * 
	 * @param anElement Element inside the cell
	 * @param aClass CSS class for that element
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( WebFormElement anElement, String aClass, int aWidth )
	{
	    this( aWidth );
		this.appendChild( anElement );
		this.setCssClass(aClass);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell and
	 * sets the elements inside the cell.<p>
	 * 
	 * @param manyElements Array containing the content for the cell
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( WebFormElement[] manyElements, int aWidth )
	{
	    this( aWidth );
		this.appendChilds(manyElements);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell,
	 * sets the elements inside the cell and sets the CSS class for those elements.<p>
	 * 
	 * @param manyElements Array containing the content for the cell
	 * @param aClass CSS class for the elements in the cell
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( WebFormElement[] manyElements, String aClass, int aWidth )
	{
	    this( aWidth );
		this.appendChilds(manyElements);
		this.setCssClass(aClass);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell and
	 * sets the text of the cell.<p>
	 * 
	 * @param aText String containing the text for the cell
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( String aText, int aWidth, boolean percent )
	{
	    // The percent argument is never read; these overloads always use the percentage
	    // constructor, even when false is passed.
	    this( aWidth, true );
		this.setText(aText);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell,
	 * sets the text of the cell and the CSS class for that text.<p>
	 * 
	 * @param aText String containing the text for the cell
	 * @param aClass CSS class to colour the text
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( String aText, String aClass, int aWidth, boolean percent )
	{
	    this( aWidth, true );
		this.setText(aText);
		this.setCssClass(aClass);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell and
	 * sets the element inside the cell.<p>
	 * 
	 * @param anElement The element inside the cell
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( WebFormElement anElement, int aWidth, boolean percent )
	{
	    this( aWidth, true );
		this.appendChild( anElement );
	}
	
	/**
	 * Initializes a new instance of this class, sets the width of the cell,
	 * sets the element inside the cell and sets the CSS class for that element.<p>
	 * 
	 * @param anElement Element inside the cell
	 * @param aClass CSS class for that element
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( WebFormElement anElement, String aClass, int aWidth, boolean percent )
	{
	    this( aWidth, true );
		this.appendChild( anElement );
		this.setCssClass(aClass);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell and
	 * sets the elements inside the cell.<p>
	 * 
	 * @param manyElements Array containing the content for the cell
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( WebFormElement[] manyElements, int aWidth, boolean percent )
	{
	    this( aWidth, true );
		this.appendChilds(manyElements);
	}

	/**
	 * Initializes a new instance of this class, sets the width of the cell,
	 * sets the elements inside the cell and sets the CSS class for those elements.<p>
	 * 
	 * @param manyElements Array containing the content for the cell
	 * @param aClass CSS class for the elements in the cell
	 * @param aWidth Width of the cell
	 */
	public WebFormTableCell( WebFormElement[] manyElements, String aClass, int aWidth, boolean percent )
	{
	    this( aWidth, true );
		this.appendChilds(manyElements);
		this.setCssClass(aClass);
	}

	/**
	 * Sets the text to display in this cell.<p>
	 *
	 * @param aText The text to display in this cell
	 */
	public void setText( String aText )
	{
	    this.text = aText;
	}
	
	/**
	 * Sets the CSS class of this cell.<p>
	 *
	 * @param aCssClass The CSS class of this cell
	 */
	public void setCssClass( String aCssClass )
	{
	    this.cssClass = aCssClass;
	}
	
    /**
     * Sets the background colour for this cell.<br><br>
     * 
     * @param aBgColor The background colour for this cell
     */
	public void setBgColor(String aBgColor) { bgColor = aBgColor; }
    
    /**
     * Sets the style for this cell.<br><br>
     * 
     * @param aStyle The style for this cell
     */
	public void setStyle(String aStyle) { style = aStyle; }
    
    /**
     * Sets the background image for this cell.<br><br>
     * 
     * @param aBackground The background image for this cell
     */
	public void setBackground(String aBackground) { background = aBackground; }

    /**
     * Sets the vertical alignment of the cell to top, middle or bottom. In order to set 
     * the typical values <i>s</i> for the constant <i>anAlign</i>, the values VALIGN_TOP,
     * VALIGN_MIDDLE or VALIGN_BOTTOM are defined.<br><br>
     * 
     * @param anAlign The alignment of the table cell
     */
    public void setVAlign( int anAlign ) 
    { 
        this.vAlign = anAlign; 
    }
    
    /**
     * Sets the horizontal alignment of the cell to left, centered or right. In order to set 
     * the typical values <i>s</i> for the constant <i>anAlign</i>, the values HALIGN_LEFT,
     * HALIGN_CENTER or HALIGN_RIGHT are defined.<br><br>
     * 
     * @param anAlign The alignment of the table cell
     */
    public void setHAlign( int anAlign ) 
    { 
        this.hAlign = anAlign; 
    }

    /**
     * Sets the span of columns for this cell.<p>
     * 
     * @param aSpan Number of columns the cell shall expand
     */
    public void setColSpan( int aSpan )
    {
        colSpan = aSpan;
    }
    
    /**
     * Sets the span of rows for this cell.<p>
     * 
     * @param aSpan Number of rows the cell shall expand
     */
    public void setRowSpan( int aSpan )
    {
        rowSpan = aSpan;
    }
    
    // A span that was never set reads as 1, so callers that count grid cells can use the result
    // directly.
    public int getColSpan()
    {
    	if (colSpan == -1)
    	{
    		return 1;
    	}
    	else
    	{
    		return colSpan;
    	}
    }
    
    public int getRowSpan()
    {
    	if (rowSpan == -1)
    	{
    		return 1;
    	}
    	else
    	{
    		return rowSpan;
    	}
    }
    
	/**
	 * Lets this cell take the maximum available width.<p>
	 */
	public void setMaxWidth()
	{
		maxWidth = true;
	}
	
	/**
	 * Width in percent
	 */
	public void setWidthInPercent(int percent)
	{
		// A fixed or percentage width overrides an earlier setMaxWidth, since maxWidth is reset to
		// false here.
		maxWidth = false;
		widthInPercent = percent;
		width = 0;
	}

	/**
	 * Sets the width of the cell.<p>
	 * 
	 * @param aWidth The width of the cell
	 */
	public void setWidth( int aWidth )
	{
		maxWidth = false;
		widthInPercent = 0;
        width = aWidth;
	}

	/**
	 * Sets the height of the cell.<p>
	 * 
	 * @param aHeight The height of the cell
	 */
	public void setHeight( int aHeight )
	{
		// A later call to setHeight or setHeightInPercent replaces the earlier one, so only one
		// height attribute is written.
		heightInPercent = 0;
        height = aHeight;
	}
	
	/**
	 * Sets the height in percent of the cell.<p>
	 */
	public void setHeightInPercent(int percent)
	{
		heightInPercent = percent;
		height = 0;
	}
	
	/**
	 * Sets this cell to a noBreak cell.<p>
	 * The content of this cell is wrapped into a NOBR tag.
	 */
	public void setNoBreak()
	{
		noBreak = true;
	}
	
	/**
	 * Sets the id of the current element.<br><br> 
	 * 
	 * @param anId The unique identifier of the current element
	 */
	public void setId( String anId )
    {
        id = anId;
    }
    
    /**
     * Gets the id of the current element.<br><br> 
     * 
     * @return The unique identifierof the current element
     */
    public String getId()
    {
        return id;
    }
    
	/**
	 * This methods stores the table cell into a HTML-Tag <TD> and returns a 
	 * reference to that node, so that it can be built into the normal HTML 
	 * code of a Bobcat weblet.<br><br>
	 * 
	 * @return HTML-Node, containing this form element
	 * @see    HtmlNode
	 */
    @Override
    public HtmlNode getHtmlNode()
    {
        HtmlTableDataNode htmlNode = new HtmlTableDataNode();
        
		// Text comes before any child elements, so a cell holding both renders the text first.
		if( this.text != null ) 
		{
			if (noBreak)
			{
				// Text and child elements get separate NOBR wrappers, so with noBreak a cell
				// holding both contains two NOBR nodes.
				HtmlNode tempNode = new HtmlNode("NOBR");
				tempNode.append(text);
				htmlNode.appendChild(tempNode);
			}
			else
			{
				htmlNode.append(text);
			}
		}

		Iterator iter = this.childIterator();
		if( iter != null && iter.hasNext() )
		{
			// Without noBreak, children go straight into the TD; with it, they are collected in
			// one NOBR that is attached after the loop.
			HtmlNode tempNode = htmlNode;
			if (noBreak)
			{
				tempNode = new HtmlNode("NOBR");
			}
			while(iter.hasNext())
			{
				WebFormElement element = (WebFormElement) iter.next();
				HtmlNode node = element.getHtmlNode();
				// The indent flags set on this cell are copied down to every child node so their
				// output formatting matches the cell.
				if(getNoClosingIndent())
				{
					node.setNoClosingIndent( true );
				}
				if( getNoOpeningIndent() )
				{
					node.setNoOpeningIndent( true );
				}
				tempNode.appendChild(node);
			}
			if (noBreak)
			{
				htmlNode.appendChild(tempNode);
			}
		}
		
		if( getNoClosingIndent() )
		{
			htmlNode.setNoClosingIndent(true);
		}
		if( getNoOpeningIndent() )
		{
			htmlNode.setNoOpeningIndent(true);
		}
		// Only explicitly set spans are written, which keeps the default of 1 out of the markup.
		if( colSpan != -1 )
		{
		    htmlNode.setColSpan(getColSpan());
		}
		if( rowSpan != -1 )
		{
		    htmlNode.setRowSpan(getRowSpan());
		}
		if( id != null )
		{
			htmlNode.setId(getId());
		}
		if( cssClass != null )
		{			
			htmlNode.setClass(cssClass);
		}
		if( bgColor != null )
		{
			htmlNode.setAttribute("bgcolor", bgColor);
		}
		if( background != null )
		{
			htmlNode.setAttribute("background", background);
		}
		if( style != null )
		{
			htmlNode.setAttribute("style", style);
		}
		if( maxWidth )
		{
			htmlNode.setMaxWidth();
		}
		// A zero or negative value means unset, so no attribute is written for it.
		if( widthInPercent > 0 )
		{
		    htmlNode.setWidthInPercent(widthInPercent);
		}
		if( width > 0 )
		{
		    htmlNode.setWidth(width);
		}
		if( heightInPercent > 0 )
		{
		    htmlNode.setHeightInPercent(heightInPercent);
		}
		if( height > 0 )
		{
		    htmlNode.setHeight(height);
		}
        
        // Unknown alignment values fall back to left for horizontal and middle for vertical, the
        // same defaults the constructors use.
        switch( this.hAlign )
        {
            case HALIGN_LEFT: 
                htmlNode.setHAlign( 0 ); break;
                
            case HALIGN_CENTER: 
                htmlNode.setHAlign( 1 ); break;
                
            case HALIGN_RIGHT: 
                htmlNode.setHAlign( 2 ); break;
                
            default: 
                htmlNode.setHAlign( 0 ); break;
        }
        
        switch( this.vAlign )
        {
            case VALIGN_TOP: 
                htmlNode.setVAlign( 0 ); break;
                
            case VALIGN_MIDDLE: 
                htmlNode.setVAlign( 1 ); break;
                
            case VALIGN_BOTTOM: 
                htmlNode.setVAlign( 2 ); break;
                
            default: 
                htmlNode.setVAlign( 1 ); break;
        }
        
        // Generic attributes and events are applied last, so they can overwrite any attribute set
        // above with the same name.
        setNodeAttribute( htmlNode );
        setEventAsAttributes( htmlNode );
        
        return htmlNode;
    }
}
