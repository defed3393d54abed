package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.mlsupport.ml.html.HtmlFontNode;
import de.elvotec.mlsupport.ml.html.HtmlImageNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlText;
import de.elvotec.util.Requestor;

import java.util.Iterator;

/**
 * This class is to be used as a cell for a shape of the tree, that looks like this:
 * Value
 *   |
 *   +-Value 
 *       +-Value
 *       |
 *       +-Value
 *           +-Value
 *       |
 *       +-Value 
 * <br><br>
 * NOTE: Sometimes, a HtmlTableDataNode is useful to be inserted as cell instead. In that case
 * set the aAlig parameter greater than 0, which will insert blank pictures as required.
 */
@RevisionInfo (
	                    revision = "$Revision: 1.21 $", 
	                    name     = "$Name: 11.0.0.329_201201102318 $"
	              )
public final class WebFormTableTreeCell extends WebFormElement 
{
	private static final long serialVersionUID = -876391625671789524L;
	// picture Name for a blank picture
    private static final String EMPTY_PICTURE  = "image.pixel";
    
    private String text;
    private String alternate;
    private String source;
    private String anchor;
    // The indentation level; each level is 30 pixels of blank image in getHtmlNode.
    private int    alig;
    private int    width;
    private int    height;
    // A fixed blank width in pixels; when positive it replaces the indentation.
    private int    wide;
    private String cssClass;

    public WebFormTableTreeCell( WebFormElement aElement, String aText,  String aSource, int aAlig,
                                 String aAlternate, String aAnchor, int aWidth, int aHeight, int aWide )
    {
        // this handles the text
        this.text       = aText;
        this.width      = aWidth;
        this.height     = aHeight;
        
        // if the aSource is NULL, no image is to be shown at all
        if( (aSource != null) && (aSource.length() > 0) )
        {
            // A bare name is given the "image.action." prefix. For example, "open" becomes
            // "image.action.open", while "image.x" is used as given.
            if( aSource.startsWith( "image." ) == false )
            {
                this.source = buildSource( "image." + "action." + aSource );
            }
            else
            {
                this.source = buildSource( aSource );
            }
        }
        else
        {
            this.source = null;
        }
        this.alig      = aAlig;
        this.alternate = aAlternate;
        this.anchor    = aAnchor;
        this.cssClass  = null;
        
        // finally, append the element to display at that cell
        this.appendChild( aElement );
        
        // this takes into count the users wish to simply display
        // a specific number of pixel for white nothing
        setWide( aWide );
    }

    public WebFormTableTreeCell( String aText, String aSource, int aAlig, String aAlternate, String aAnchor )
    {
        this( null, aText, aSource, aAlig, aAlternate, aAnchor, 0, 0, 0 );
    }

    public WebFormTableTreeCell( String aText, String aSource, String aAlternate, String aAnchor, int aWide )
    {
        this( null, aText, aSource, 0, aAlternate, aAnchor, 0, 0, aWide );
    }

    public WebFormTableTreeCell( String aText, String aSource, int aAlig, String aAlternate,
                                 String aAnchor, int aWidth, int aHeight )
    {
        this( null, aText, aSource, aAlig, aAlternate, aAnchor, aWidth, aHeight, 0 );
    }

    public WebFormTableTreeCell( String aText, String aSource, String aAlternate,
                                 String aAnchor, int aWidth, int aHeight, int aWide) 
    {
        this( null, aText, aSource, 0, aAlternate, aAnchor, aWidth, aHeight, aWide );
    }

    public WebFormTableTreeCell( WebFormElement aElement, String aSource, int aAlig,
                                 String aAlternate, String aAnchor)
    {
        this( aElement, null, aSource, aAlig, aAlternate, aAnchor, 0, 0, 0 );
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormTableTreeCell(Requestor aSession, WebFormElement aElement, String aSource, int aAlig, String aAlternate, String aAnchor) {
        this(aElement, aSource, aAlig, aAlternate, aAnchor);
        setRequestor(aSession);
    }

    public WebFormTableTreeCell( WebFormElement aElement, String aText,  String aSource,
                                 int aAlig, String aAlternate, String aAnchor )
    {
        this( aElement, aText, aSource, aAlig, aAlternate, aAnchor, 0, 0, 0 );
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormTableTreeCell(Requestor aSession, WebFormElement aElement, String aText, String aSource, int aAlig, String aAlternate, String aAnchor) {
        this(aElement, aText, aSource, aAlig, aAlternate, aAnchor);
        setRequestor(aSession);
    }

    public WebFormTableTreeCell( WebFormElement aElement, String aSource, String aAlternate,
                                 String aAnchor, int aWide )
    {
        this( aElement, null, aSource, 0, aAlternate, aAnchor, 0, 0, aWide );
    }

    /**
     * Constructor for only a text, that looks somehow indented
     */
    public WebFormTableTreeCell( String aText, int aAlig ) 
    {
        this( null, aText, null, aAlig, null, null, 0, 0, 0 );
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormTableTreeCell(Requestor aSession, String aText, int aAlig) {
        this(aText, aAlig);
        setRequestor(aSession);
    }

    public WebFormTableTreeCell( WebFormElement aElement, String aSource, int aAlig, String aAlternate,
                                 String aAnchor, int aWidth, int aHeight) 
    {
        this( aElement, null, aSource, aAlig, aAlternate, aAnchor, aWidth, aHeight, 0 );
    }

    public WebFormTableTreeCell( WebFormElement aElement, String aSource, 
                                 String aAlternate, String aAnchor,int aWidth, int aHeight, int aWide ) 
    {
        this( aElement, null, aSource, 0, aAlternate, aAnchor, aWidth, aHeight, aWide );
    }

    /**
     * This method sets the CSS class of the table node
     * 
     * @param aCssClass Name of the CSS class
     */
    public final void setCssClass( String aCssClass )
    {
    	cssClass = aCssClass;
    }
    
    /**
     * Sets a fixed blank width in pixels; a positive value disables the indentation.
     */
    private final void setWide( int aWide )
    {
        this.wide = aWide;
        if( this.wide > 0 )
        {
            this.alig = 0;
        }
    }
    
    /**
     * NOTE: If the weblet shall put this cell into a table, then it is to be
     * put into a new HtmlTableCell object, not into a HtmlDiv object
     */
    @Override
    public final HtmlNode getHtmlNode() 
    {
        // These are the objects to be used
        HtmlImageNode htmlImage = null;
        HtmlNode      htmlNode = new HtmlFontNode("DIV");
        // A single spacer image node is shared by the indentation and wide branches; setWide makes
        // sure only one of them runs.
        HtmlImageNode htmlEmpty = new HtmlImageNode(buildSource( EMPTY_PICTURE ), null);
     
        if( source != null )
        {
            htmlImage = new HtmlImageNode( source, alternate );
            if( width > 0 )
            {
                htmlImage.setAttribute( "width", width );
            }
            if( height > 0 )
            {
                htmlImage.setAttribute( "height", height );
            }
        }
        // The anchor is added empty, before the spacer and icon, rather than wrapping them.
        if( anchor != null )
        {
            HtmlAnchorNode htmlAnchor = new HtmlAnchorNode( anchor );
            htmlNode.appendChild( htmlAnchor );
        }
        
        
        if( alig > 0 )
        {
            
            // When a sized icon follows, the spacer is shortened by the icon width plus 2. For
            // example, alig 2 with width 16 gives a spacer of 60 - 18 = 42 pixels.
            if( source == null || width <= 0 )
            {
                htmlEmpty.setAttribute( "width", String.valueOf( alig * 30 ) );
            }
            else
            {
                htmlEmpty.setAttribute( "width", String.valueOf( (alig * 30) - (width+2) ) );
            }
            
            htmlEmpty.setAttribute( "height", "1" );
            htmlNode.appendChild( htmlEmpty );
        }
        
        if( wide > 0 )
        {
            
            if( source == null || width <= 0 )
            {
                htmlEmpty.setAttribute( "width", String.valueOf( wide ) );
            }
            else
            {
                // For example, wide 50 with an icon width of 16 gives a spacer of 50 - 18 = 32
                // pixels. A wide value under width+2 produces a negative width.
                htmlEmpty.setAttribute( "width", String.valueOf( wide - (width+2) ) );
            }
            htmlEmpty.setAttribute( "height", "1" );
            htmlNode.appendChild( htmlEmpty );
        }
        
        if( source != null )
        {
            htmlNode.appendChild( htmlImage );
        }
        
        if (cssClass != null)
        {
        	htmlNode.setClass( cssClass );
        }
            
        // now add the children of that cell
        Iterator iter = this.childIterator();
        // Children come after the icon and before the text, which fixes the left-to-right order of
        // the rendered row.
        while( iter.hasNext() )
        {
            htmlNode.appendChild( ((WebFormElement)iter.next()).getHtmlNode() );
        }
        
        // finally, if any text is passed with, just append it
        if( text != null )
        {
            HtmlText htmlText = new HtmlText( text );
            htmlNode.appendChild( htmlText );
        }
        
        // and return the node
        return htmlNode;
    }
}
