/*
 * Renders a bordered panel as an HTML table: a header row that can hold an icon, a title, an extra
 * element and either a collapse toggle or right-aligned info text, then a content row with the
 * child elements. Callers set it up through the setters and then call getHtmlNode, which reads
 * every field when it renders. The collapsed state makes a round trip through the request.
 * setMinMaxAction reads PARAM_PANEL_NAME and the parameter named after the panel, and the rendered
 * toggle writes the current state into an input of that name. A click on the toggle submits
 * PARAM_PANEL_NAME, so the next request flips the state. While collapsed, the content row is
 * replaced by input nodes taken from getInputFields.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.mlsupport.ml.html.HtmlInputNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableHeaderNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.mlsupport.ml.html.HtmlText;
import de.elvotec.util.Requestor;

import java.util.Iterator;
import java.util.Map;

@RevisionInfo
  ( revision = "$Revision: 1.45 $",
    name = ""
  )
public final class WebFormPanel
  extends WebFormElement
  {
    private static final long serialVersionUID = 6953694171194296651L;
    /** most important hidden parameter for switching min or max */
    public final static String PARAM_PANEL_NAME = "param.group.panel.name";
    // appendMinMax appends these image names to the /get/ URL. The closed-window image shows while
    // the panel is expanded and the opened-window image while it is collapsed.
    public final static String IMAGE_CLOSE_WINDOW = "closedWindow";
    public final static String IMAGE_OPEN_WINDOW = "openedWindow";
    private String title;
    private String titleID;
    private WebFormElement element;
    private String icon;
    private String cssHeader;
    private String cssClass;
    private String bgColor;
    // Width of the outer table in percent; init sets it to 100.
    private int size;
    // Pixel width and height of the header icon only; the toggle image is always 16 by 16.
    private int iconSize;
    // When non-null, getHtmlNode renders the collapse toggle instead of the right info, and the
    // value becomes the first argument of the localSubmit call.
    private String methodName;
    // Names the state input, the anchor and the parameter that setMinMax reads; while it is null,
    // the request state is never read.
    private String panelName;
    // The "On" tooltip goes on the toggle while the panel is collapsed and the "Off" tooltip while
    // it is expanded; either may be null, which gives no title attribute.
    private String tooltippOn;
    private String tooltippOff;
    // True means collapsed: getHtmlNode leaves out the content row and isHidden reports true.
    private boolean minMax;

    private String height;
    // Set only by setAnchor with a non-null form; it makes appendMinMax emit an anchor named after
    // the panel.
    private boolean anchor;
    // Script text placed in front of the localSubmit call in the toggle's onClick.
    private String minMaxJavaScript;
    private String info;
    private String cssInfo;

    public WebFormPanel( String aTitle )
      {
        // init runs first and clears the title, so the title is set afterwards, and only when it
        // is non-null.
        init();
        if ( aTitle != null )
          {
            setTitle( aTitle );
          }
      }

    /**
     * Constructs the element for the given session.
     */
    public WebFormPanel(Requestor aSession, String aTitle) {
        this(aTitle);
        setRequestor(aSession);
    }


    public WebFormPanel()
      {
        this( null );
      }


    private void init()
      {
        setTitle( null );
        setTitleID( null );
        setElement( null );
        this.cssClass = null;
        // Default header cell class, also used for the toggle cell unless setCssHeader replaces
        // it.
        this.cssHeader = "ioWebFormPanelHeader";
        this.bgColor = "";
        this.size = 100;
        this.iconSize = 16;
        this.icon = null;
        this.methodName = null;
        this.panelName = null;
        this.minMax = false;
        this.height = null;
        this.anchor = false;
        this.tooltippOn = null;
        this.tooltippOff = null;
        this.minMaxJavaScript = null;
        this.info = null;
        this.cssInfo = null;
      }

    public void setTitle(String aTitle )
      {
        this.title = aTitle;
      }


    public void setTitleID( String aTitleID )
      {
        this.titleID = aTitleID;
      }

    // The info appears only when no min/max method is set, because getHtmlNode renders either the
    // toggle or the info cell, never both.
    public void setRightInfo( String aInfo, String aCssInfo)
      {
        this.info = aInfo;
        this.cssInfo = aCssInfo;
      }


    public void setElement( WebFormElement aElement )
      {
        this.element = aElement;
      }


    public void setIcon( String aIcon )
      {
        this.icon = aIcon;
      }


    // aMinMax is the fallback state and is kept when no parameter named after the panel is
    // present. When setMinMax reports that this panel's toggle was clicked, the panel also becomes
    // the form's desktop anchor, provided a form is given.
    private void setMinMaxAction( WebForm form, String aMethodName,
                         String aPanelName, boolean aMinMax, WebletRequest req, Map param )
      {
        this.methodName = aMethodName;
        this.minMax = aMinMax;
        this.panelName = aPanelName;
        if ( setMinMax( req, param ) )
          {
            setAnchor( form );
          }
      }


    public void setMinMaxAction( WebForm form, String aMethodName,
                         String aPanelName, boolean aMinMax, Map param)
    {
      setMinMaxAction(form, aMethodName, aPanelName, aMinMax, null, param);
    }


    public void setMinMaxAction( String aMethodName, String aPanelName, boolean aMinMax, Map param)
    {
    setMinMaxAction(null, aMethodName, aPanelName, aMinMax, null, param);
    }

    public void setMinMaxAction( WebForm form, String aMethodName,
                           String aPanelName, boolean aMinMax, WebletRequest req)
    {
      setMinMaxAction(form, aMethodName, aPanelName, aMinMax, req, null);
    }


    public void setMinMaxAction( WebForm form, String javaScript,
                           String aMethodName,
                           String aPanelName, boolean aMinMax, WebletRequest req)
    {
      // The script is stored after the state is worked out, so it only changes the rendered
      // onClick, not the state.
      setMinMaxAction(form, aMethodName, aPanelName, aMinMax, req, null);
      this.minMaxJavaScript = javaScript;
    }


    public void setMinMaxAction( String aMethodName, String aPanelName, boolean aMinMax, WebletRequest req)
    {
      setMinMaxAction(null, aMethodName, aPanelName, aMinMax, req, null);
    }


    // With neither request nor parameter map, the state is exactly aMinMax and no anchor is set.
    public void setMinMaxAction( String aMethodName, String aPanelName, boolean aMinMax )
    {
    setMinMaxAction(null, aMethodName, aPanelName, aMinMax, null, null);
    }


    // A null form is ignored and leaves the anchor off. Otherwise the form's desktop anchor points
    // at panelName, and appendMinMax later emits a matching named anchor.
    public void setAnchor( WebForm form )
      {
        if ( form != null )
          {
            this.anchor = true;
            form.setDesktopAnchor( panelName );
          }
      }


    // Returns true only when PARAM_PANEL_NAME names this panel. Example with panelName "p1": if
    // PARAM_PANEL_NAME=p1 and p1 is present, minMax becomes the negation of isPositive of p1's
    // value, flipping the state the toggle input submitted. If PARAM_PANEL_NAME=p2, p1's value is
    // taken as it is and false is returned. If p1 is absent, minMax keeps the caller's value even
    // when true is returned.
    private boolean setMinMax( WebletRequest req, Map param )
    {
      boolean changed = false;
      if ( panelName != null && (req != null || param !=null) )
        {
          String value = getParameter( req, param, PARAM_PANEL_NAME );

          if ( value != null && panelName.equals( value ) )
            {
              changed = true;
            }
          value = getParameter( req, param, panelName );
          if ( value != null )
            {
              this.minMax = BasicStringTool.isPositive( value );
              if (changed)
                this.minMax = !this.minMax;
            }
        }
      return changed;
    }

    // A non-null request wins and the map is then ignored. Map entries must be String arrays, and
    // only the first element is used.
    private String getParameter(WebletRequest req, Map param, String name)
    {
      String result = null;
      if (req != null)
      {
        result = req.getParameter(name);
      }
      else if (param != null)
      {
        String[] values = (String[])param.get(name);
        if (values != null)
          result = values[0];
      }
      return result;
    }

    public boolean isHidden()
    {
      return this.minMax;
    }


    public void setIconSize( int aIconSize )
      {
        this.iconSize = aIconSize;
      }


    public void setCssClass( String aCssClass )
      {
        this.cssClass = aCssClass;
      }


    public void setCssHeader( String aCssHeader )
      {
        this.cssHeader = aCssHeader;
      }


    public void setBgColor( String aBgColor )
      {
        this.bgColor = aBgColor;
      }


    public void setTooltipp( String aTooltippOn, String aTooltippOff )
      {
        this.tooltippOn = aTooltippOn;
        this.tooltippOff = aTooltippOff;
      }


    public void setSize( int aSize )
      {
        this.size = aSize;
      }


    public void setHeight( String aHeight )
      {
        this.height = aHeight;
      }

    // The table is added as a child, so it renders in the content row and is left out while the
    // panel is collapsed.
    public WebFormTable createTable()
      {
        WebFormTable table = new WebFormTable();
        appendChild(table);
        return table;
      }


    // Adds a header cell of its own after the title cell that getHtmlNode has already created. The
    // image URL is the server's absolute prefix followed by /get/ and the icon name, and the image
    // is sized by iconSize.
    private void appendIcon(HtmlTableRowNode tableRowNode )
    {
      HtmlTableHeaderNode header = tableRowNode.createHeader();
      HtmlNode iconNode = new HtmlNode( "IMG" );

      String url =
        ServerInfoImpl.getInstance().getIdeaAbsolutePrefix()
        + ""
        + ""
        + "/get/"
        + this.icon;
      iconNode.setAttribute( "", this.title );
      iconNode.setAttribute( "title", this.title );
      iconNode.setAttribute( "src", url );
      iconNode.setAttribute( "border", 0 );
      iconNode.setAttribute( "align", "left" );
      iconNode.setAttribute( "hspace", 5 );
      iconNode.setAttribute( "width", this.iconSize );
      iconNode.setAttribute( "height", this.iconSize );
      header.appendChild( iconNode );
    }


    // Builds the toggle cell: an input holding the current state under panelName, then a link
    // around the state image whose onClick calls localSubmit with methodName and a query naming
    // this panel.
    private void appendMinMax(HtmlTableRowNode tableRowNode )
    {
      HtmlTableHeaderNode minmaxNode = tableRowNode.createHeader();

      minmaxNode.setClass( this.cssHeader );
      minmaxNode.appendChild( new HtmlInputNode( this.panelName, this.minMax ? "true" : "false" ));
      HtmlNode node1 = new HtmlNode( "" );
      HtmlNode iconNode = new HtmlNode( "IMG" );

      String url;
      String tooltipp;
      if ( this.minMax )
        {
          url = ServerInfoImpl.getInstance().getIdeaAbsolutePrefix()
                + ""
                + ""
                + "/get/"
                + IMAGE_OPEN_WINDOW;
          tooltipp = this.tooltippOn;
        }
      else
        {
          url = ServerInfoImpl.getInstance().getIdeaAbsolutePrefix()
                + ""
                + ""
                + "/get/"
                + IMAGE_CLOSE_WINDOW;
          tooltipp = this.tooltippOff;
        }
      if ( tooltipp != null )
        {
          iconNode.setAttribute( "title", tooltipp );
        }
      iconNode.setAttribute( "src", url );
      iconNode.setAttribute( "border", 0 );
      iconNode.setAttribute( "align", "right" );
      iconNode.setAttribute( "hspace", 5 );
      iconNode.setAttribute( "width", 16 );
      iconNode.setAttribute( "height", 16 );
      node1.setAttribute( "href", "#" );
      String param = "";
      // For panelName "a b", the query is ?param.group.panel.name= followed by the
      // URIHelper-encoded name; a null panelName gives an empty query.
      if ( this.panelName != null )
        {
          param = "?" + PARAM_PANEL_NAME + "=" +
                  URIHelper.encode( this.panelName );
        }
      if ( this.minMaxJavaScript == null )
        {
          node1.setAttribute(
            "onClick",
            "localSubmit( '" + this.methodName + "', '" + param +
             "' ); return false" );
        }
      else
        {
          node1.setAttribute(
            "onClick",
            this.minMaxJavaScript + " localSubmit( '" + this.methodName + "', '" + param +
             "' ); return false" );
        }
      node1.appendChild( iconNode );
      // The anchor is appended before the link, so the named target comes first in the cell.
      if ( this.anchor )
        {
          HtmlNode anchorNode = new HtmlNode( "" );
          anchorNode.setAttribute( "name", this.panelName );
          minmaxNode.appendChild( anchorNode );
        }
      minmaxNode.appendChild( node1 );

    }

    // Used only while the panel is collapsed: each entry returned by getInputFields becomes an
    // input node in the header's data cell, standing in for the content row that is left out.
    private void setHiddenFields( HtmlTableDataNode data)
      {
        Map inputTable = getInputFields((Map<String, String>) null, null);
        if (inputTable == null)
          return;
        Iterator iter = inputTable.keySet().iterator();
        while (iter.hasNext())
          {
            String keys = (String)iter.next();
            data.appendChild(new HtmlInputNode(keys,
                                               (String)inputTable.get(keys)));
          }
      }


    /**
     * Gets a html node.
     *
     * @return html node, not null
     */
    @Override
    public HtmlNode getHtmlNode()
      {
        HtmlTableNode panelTable = null;

          panelTable = new HtmlTableNode( 2, 2, 0, null );
        panelTable.setAttribute( "style", "border: #101010 1px solid;");
        if ( this.bgColor != null )
          {
            panelTable.setBackgroundColor( this.bgColor );
          }
        // The height is set on the outer table here and again on the content row further down.
        if ( this.height != null )
          {
            panelTable.setAttribute( "height", this.height );
          }

        if ( this.cssClass != null )
          {
            panelTable.setClass( this.cssClass );
          }
        panelTable.setWidthInPercent( this.size );
        // With no header content at all, the panel is a single row holding every child, and the
        // collapsed state is ignored.
        if ( this.title == null
             && this.icon == null
             && this.element == null
             && this.methodName == null )
          {
            HtmlTableRowNode row = panelTable.createRow();
            HtmlTableDataNode tableData = row.createData();
            Iterator iterator = childIterator();
            while ( iterator.hasNext() )
              {
                WebFormElement child = (WebFormElement)iterator.next();
                tableData.appendChild( child.getHtmlNode() );
              }
          }
        else
          {
            HtmlTableRowNode rowNode = panelTable.createRow();
            HtmlTableDataNode data = rowNode.createData();

            HtmlTableNode headerTable = new HtmlTableNode();

            // The header is a nested table, always 27 high and full width, placed inside the first
            // data cell.
            headerTable.setAttribute( "background", buildSource( "image.dialog_bg_middle" ) );
            headerTable.setHeight(27);
            headerTable.setBorder( 0 );
            headerTable.setCellSpacing( 0 );
            headerTable.setCellPadding( 4 );
            headerTable.setWidthInPercent( 100 );

            HtmlTableRowNode tableRowNode = headerTable.createRow();
            // This first header cell holds the title and the extra element; the icon, toggle or
            // info each get a further cell appended after it.
            HtmlTableHeaderNode header = tableRowNode.createHeader();

            header.setClass( this.cssHeader );
            if ( this.icon != null )
              {
                appendIcon(tableRowNode);
              }
            if ( this.title != null )
              {
                // With a titleID, the title is wrapped in a DIV carrying that id so it can be
                // addressed by id.
                if ( this.titleID != null )
                {
                 HtmlNode node = new HtmlNode("DIV");
                 node.setAttribute("id", this.titleID);
                 node.appendChild(new HtmlText(this.title));
                 header.appendChild(node);
                }
                else
                  header.appendChild( new HtmlText( this.title ) );
              }
            if ( this.element != null )
              {
                header.appendChild( this.element.getHtmlNode() );
              }

            // The toggle and the right info share the last header position, and the toggle takes
            // precedence.
            if ( this.methodName != null )
              {
                appendMinMax(tableRowNode);
              }
            else
              {
              if (this.info != null)
              appendRightInfo(tableRowNode);
              }
            data.appendChild( headerTable );

            // Children render only when the panel is expanded.
            if ( !this.minMax )
              {
                HtmlTableRowNode panelRow = panelTable.createRow();
                HtmlTableDataNode dataPanel = panelRow.createData();


                if ( this.height != null )
                  {
                    panelRow.setAttribute( "height", this.height );
                  }

                Iterator iterator = childIterator();
                while ( iterator.hasNext() )
                  {
                    WebFormElement child = (WebFormElement)iterator.next();
                    dataPanel.appendChild( child.getHtmlNode() );
                  }
              }
            else
              {
              setHiddenFields(data);
              }
          }
        return panelTable;
      }


    // Right-aligned header cell with the info text, styled with cssInfo when that is set.
    private void appendRightInfo(HtmlTableRowNode tableRowNode)
    {
      HtmlTableHeaderNode rightInfoNode = tableRowNode.createHeader();
      if (this.cssInfo != null)
        rightInfoNode.setClass(this.cssInfo);
      rightInfoNode.setAttribute("align", "right");
      rightInfoNode.appendChild(new HtmlText( this.info));
    }
  }
