package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlButtonNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.mlsupport.ml.html.HtmlText;
import de.elvotec.mlsupport.ml.html.HtmlTextareaNode;

import java.util.Map;

/**
 * This class implements a text area in an HTML document. The field has three
 * different wrap modes that define how the text in the field is treated.<br><br>
 * 
 * If the cols parameter of the constructor is set to 0 and no CSS class is set,
 * the text area occupies the whole horizontal width of the frame it is displayed
 * within.<br><br>
 */
@RevisionInfo (
	                    revision = "$Revision: 1.19 $", 
	                    name     = "$Name: 11.0.0.329_201201102318 $"
	              )
public final class WebFormTextArea extends WebFormElement
{
	private static final long serialVersionUID = 1133824925933196548L;
    public static final int WRAP_OFF      = 0;
    public static final int WRAP_VIRTUAL  = 1;
    public static final int WRAP_PHYSICAL = 2;

	private String  content;
	private String  cssClass;
    private int     wrapMode;
    private int     cols;
    private int     rows;
    private boolean isReadOnly;
    private boolean showResizeButtons;

    /**
     * Initializes a new instance of this class.<p>
     * 
     * @param aName     The name of the field
     * @param aWrapMode The behavior when the cursor hits the border of the textarea
     * @param aCols     The size in characters in horizontal direction
     * @param aRows     The size in lines in vertical direction
     * @param aIsReadOnly true, if the element ist read-only, false otherwise
     * @param aContent  The contents of the textarea
     */
    public WebFormTextArea( String aName, int aWrapMode, int aCols, int aRows, boolean aIsReadOnly, String aContent,
            boolean resizeButtons, final Map<String, String[]> param)
    {
        setFieldName( aName );
        setContent( aContent, param );
        
        this.wrapMode     = aWrapMode;
        this.cols         = aCols;
        this.rows         = aRows;
        this.isReadOnly   = aIsReadOnly;
        this.showResizeButtons = resizeButtons;
        this.cssClass     = null;
    }
    
    /**
     * Initializes a new instance of this class.<p>
     * 
     * @param aName     The name of the field
     * @param aWrapMode The behavior when the cursor hits the border of the textarea
     * @param aCols     The size in characters in horizontal direction
     * @param aRows     The size in lines in vertical direction
     * @param aIsReadOnly true, if the element ist read-only, false otherwise
     * @param aContent  The contents of the textarea
     */
    public WebFormTextArea( String aName, int aWrapMode, int aCols, int aRows, boolean aIsReadOnly, String aContent,
            boolean resizeButtons)
    {
        this( aName, aWrapMode, aCols, aRows, aIsReadOnly, aContent, resizeButtons, null);
    }
    
    /**
     * Initializes a new instance of this class.<p>
     * 
     * @param aName     The name of the field
     * @param aWrapMode The behavior when the cursor hits the border of the textarea
     * @param aCols     The size in characters in horizontal direction
     * @param aRows     The size in lines in vertical direction
     * @param aIsReadOnly true, if the element ist read-only, false otherwise
     * @param aContent  The contents of the textarea
     */
    public WebFormTextArea( String aName, int aWrapMode, int aCols, int aRows, boolean aIsReadOnly, String aContent)
    {
        this( aName, aWrapMode, aCols, aRows, aIsReadOnly, aContent, false, null);
    }
    
    /**
     * Initializes a new instance of this class.<p>
     * 
     * @param aName     The name of the field
     * @param aWrapMode The behavior when the cursor hits the border of the textarea
     * @param aCols     The size in characters in horizontal direction
     * @param aRows     The size in lines in vertical direction
     * @param aIsReadOnly true, if the element ist read-only, false otherwise
     * @param aContent  The contents of the textarea
     */
    public WebFormTextArea( String aName, 
                            int aWrapMode, 
                            int aCols, 
                            int aRows, 
                            boolean aIsReadOnly, 
                            String aContent, 
                            final Map<String, String[]> param)
    {
        this( aName, aWrapMode, aCols, aRows, aIsReadOnly, aContent, false, param);
    }
    
    public void setCssClass( String aCssClass )
    {
        this.cssClass = aCssClass;
    }

    // Submitted request parameters take precedence over the given content, so a redisplayed form
    // keeps what the user typed.
    private void setContent(String aContent, final Map<String, String[]> param)
    {
        if( param == null )
        {
            this.content = aContent;
        }
        else
        {
            final String[] values = param.get( getFieldName() );
            if ( values != null )
            {
                // Only the first submitted value is used when the field name occurs more than
                // once.
                content = values[0];
            }
            else
            {
                content = aContent;
            }
            
            // Null becomes empty only when a parameter map is given; without one, content can stay
            // null.
            if (content == null) content = "";
        }
    }
    
    /**
     * This method stores the textarea into a HTML-Tag, so that it can be
     * built into a Bobcat weblet.
     * 
     * @return  HTML-Node, containing this textarea
     * @see     HtmlTextareaNode
     */
    @Override
    public HtmlNode getHtmlNode()
    {
        HtmlNode        baseNode = null;
        HtmlButtonNode growToRightNode = null;
        HtmlButtonNode shrinkToLeftNode = null;
        HtmlButtonNode growToBottomNode = null;
        HtmlButtonNode shrinkToTopNode = null;
        HtmlNode        brNode = null;
        
        /**
         * grows or shrinks element to right or bottom
         */
        if( showResizeButtons == true )
        {
            baseNode         = new HtmlNode( "DIV" );
            brNode           = new HtmlNode( "BR" );
            brNode.setNoClosing( );
            growToRightNode  = new HtmlButtonNode( 5, "btGrowtoright", ">" );
            // Each button submits its own name through localSubmit, and the weblet resizes the
            // area on the next request.
            growToRightNode.setOnClick( "localSubmit( 'btGrowtoright','' )" );
            shrinkToLeftNode   = new HtmlButtonNode( 5, "btShrinktoleft", "<" );
            shrinkToLeftNode.setOnClick( "localSubmit( 'btShrinktoleft','' )" );
            growToBottomNode = new HtmlButtonNode( 5, "btGrowtobottom", "+" );
            growToBottomNode.setOnClick( "localSubmit( 'btGrowtobottom', '' )" );
            shrinkToTopNode   = new HtmlButtonNode( 5, "btShrinktotop", "-" );
            shrinkToTopNode.setOnClick( "localSubmit( 'btShrinktotop', '' )" );
        }

        // map the wrap mode of the element to the HTML wrap mode
        int htmlSwitchMode = 0;
        // The HTML wrap mode uses the same 0 to 2 codes; any unknown mode falls back to off.
        switch( this.wrapMode )
        {
            case WRAP_OFF: htmlSwitchMode = 0;
                break;
            case WRAP_VIRTUAL: htmlSwitchMode = 1;
                break;
            case WRAP_PHYSICAL: htmlSwitchMode = 2;
                break;
            default: htmlSwitchMode = 0;
        }
        // create the normal textarea
        HtmlTextareaNode textarea = new HtmlTextareaNode( getFieldName(),
                                                          htmlSwitchMode,
                                                          this.cols,
                                                          this.rows,
                                                          this.isReadOnly );
        textarea.append( this.content );
        // The id equals the field name, so two text areas with the same name produce duplicate
        // ids.
        textarea.setId( getFieldName() );                                                 
        
        setEventAsAttributes( textarea );
        
        // Now, depending on what is passed with the constructor, write either
        // a CSS class or an width attribut
        if( this.cssClass != null )
        {
            // Set the CSS class if it is passed with the constructor
            textarea.setClass( this.cssClass );
        }
        else
        {
            // otherwise, just set the width to 100%
            if( this.cols == 0 )
            {
                textarea.setAttribute( "style", "width:100%;");
            }
        }
        
        /**
         * grows or shrinks element to right or bottom: First
         * create the table that is to be returned
         */
        if( showResizeButtons == true )
        {
            // The layout puts the text area with the vertical buttons in row one, and the
            // horizontal buttons with a spacer cell in row two.
            HtmlTableNode    tableNode  = new HtmlTableNode();
            tableNode.setAttribute( "border", "0" );
            tableNode.setAttribute( "cellpadding", "0" );
            tableNode.setAttribute( "cellspacing", "0" );
            HtmlTableRowNode tableRow1   = new HtmlTableRowNode();
            HtmlTableRowNode tableRow2   = new HtmlTableRowNode();
            HtmlTableDataNode  tableData1 = new HtmlTableDataNode();
            HtmlTableDataNode  tableData2 = new HtmlTableDataNode();
            HtmlTableDataNode  tableData3 = new HtmlTableDataNode();
            HtmlTableDataNode  tableData4 = new HtmlTableDataNode();
            
            tableData1.appendChild( textarea );
            
            tableData2.setAttribute( "VALIGN", "TOP" );
            tableData2.appendChild( shrinkToTopNode );
            tableData2.appendChild( brNode );
            tableData2.appendChild( growToBottomNode );
            
            tableData3.appendChild( shrinkToLeftNode );
            tableData3.appendChild( growToRightNode );
              
            // append the spacer text
            tableData4.appendChild( new HtmlText( "\uf777&nbsp;" ) );
            
            // append the rows to the table
            tableRow1.appendChild( tableData1 );
            tableRow1.appendChild( tableData2 );
            tableRow2.appendChild( tableData3 );
            tableRow2.appendChild( tableData4 );
            
            // append the rows to the table
            tableNode.appendChild( tableRow1 );
            tableNode.appendChild( tableRow2 );
            
            // and return the node
            return( tableNode );
        }
        
        // The table branch above always returns when resize buttons are shown, so this branch
        // never runs and the DIV is never used.
        if( showResizeButtons == true )
        {
            // Finally return the Node that has been constructed
            baseNode.appendChild( textarea );
            return( baseNode );
        }
        else
        {
            // Finally return the Node that has been constructed
            return( textarea );
        }
    }
    

}
