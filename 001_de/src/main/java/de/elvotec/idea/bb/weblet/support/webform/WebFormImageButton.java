/*
 * Renders an image button in one of three forms, chosen from the constructor arguments. Without a
 * method or parameters it is a single HtmlImageButtonNode submitting under the weblet name. With a
 * method and the root flag it is an IMG, optionally linked to an absolute URL built from the
 * server prefix, submit name and method, plus an optional caption. With a method and no root flag,
 * which is always the case when parameters were given, it is an IMG under a node pointing at "#"
 * that calls localSubmit. All constructors funnel into the first private one, which resolves the
 * image source and turns the parameters into a "?"-prefixed query string stored as the method.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.mlsupport.ml.html.HtmlImageButtonNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlText;
import de.elvotec.util.Requestor;

/**
 * The WebFormImageButton allow to perform an image button anchor in a web page.
 * The image button image could be a clickable, @see method parameter 
 * 
 * @version $Revision: 1.27 $
 */
@RevisionInfo(revision = "$Revision: 1.27 $", name = "")
public class WebFormImageButton extends WebFormElement
{
    private static final long serialVersionUID = 8935716521089559223L;

    private int border;
    private String alternate;
    private String source;
    private String method;
    private int width;
    private int height;

    /**
     * root picks the absolute-URL rendering and the unprefixed image name; showText adds a
     * caption; link decides whether the image and caption are clickable.
     */
    private boolean root, showText;
    private int space;
    private boolean link;
    private String style;
    private boolean noLocked;

    /**
     * Every other constructor ends here, so source, method and the submit name are always set in
     * one place.
     */
    private WebFormImageButton(String aImage, String aWeblet, 
                               String[][] parameters, String aMethod,
                               String aAlternate, int aWidth, int aHeight,
                               int aBorder, int aSpace, boolean doShowText,
                               boolean aRoot, boolean aLink, String aStyle)
    {
       root = aRoot;
       
       // Root images and names already starting with "image." are passed to buildSource as given;
       // others get "image.action." prefixed, so "save" becomes "image.action.save".
       if (root || aImage.startsWith("image."))
           source = buildSource(aImage);
       else
           source = buildSource("image.action." + aImage);
           
       alternate = aAlternate;
       
       method = aMethod;
       // Parameters override any method argument, so a non-null parameter array always leads to
       // the localSubmit path.
       if(parameters != null) {
           method = "?" + URIHelper.stringArrayToQueryString(parameters);
       }
       
       border = aBorder;

       width = aWidth;
       height = aHeight;

       space = aSpace;
       showText = doShowText;
       link = aLink;
       style = aStyle;
       
       noLocked = false;

       // The weblet name becomes the submit name, used by the plain button node, the root URL and
       // the localSubmit call.
       setSubmitName(aWeblet);
    }
    
    public WebFormImageButton(String aType, String aWeblet, String aAlternate)
    {
        // No method and no parameters, so this renders as a plain HtmlImageButtonNode.
        this(aType, aWeblet, (String[][])null, (String)null, aAlternate, -1, -1, 0, 0, false, false, true, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImageButton(Requestor aSession, String aType, String aWeblet, String aAlternate) {
        this(aType, aWeblet, aAlternate);
        setRequestor(aSession);
    }
    
    /**
     * The argument order differs from the neighbouring constructors: the weblet comes first and
     * the image second.
     */
    public WebFormImageButton(String aWeblet, String aType, String aAlternate, int aBorder)
    {
        this(aType, aWeblet, (String[][])null, null, aAlternate, -1, -1, aBorder, 0, false, false, true, null);
    }

    public WebFormImageButton(String aType, String aWeblet, String aAlternate, String[][] parameters)
    {
        this(aType, aWeblet, parameters, null, aAlternate, -1, -1, 0, 0, false, false, true, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImageButton(Requestor aSession, String aType, String aWeblet, String aAlternate, String[][] parameters) {
        this(aType, aWeblet, aAlternate, parameters);
        setRequestor(aSession);
    }

    public WebFormImageButton(String aType, String aWeblet, String aAlternate, String[] parameters)
    {
        // A single parameter row is wrapped into a one-row array before conversion to a query
        // string.
        this(aType, aWeblet, new String[][] {parameters}, null, aAlternate, -1, -1, 0, 0, false, false, true, null);
    }

    public WebFormImageButton(String aImage, String aWeblet, String aMethod,
                              String aAlternate, int aWidth, int aHeight,
                              int aBorder, int aSpace, boolean doShowText)
    {
        // Method constructors set root to true, so the image name is used unprefixed and rendering
        // takes the absolute-URL path.
        this(aImage, aWeblet, (String[][])null, aMethod, aAlternate, aWidth, aHeight, aBorder, aSpace, doShowText, true, true, null);
    }

    public WebFormImageButton(String aImage, String aWeblet, String aMethod,
                              String aAlternate, int aWidth, int aHeight,
                              int aBorder, int aSpace, boolean doShowText, boolean aLink)
    {
        this(aImage, aWeblet, (String[][])null, aMethod, aAlternate, aWidth, aHeight, aBorder, aSpace, doShowText, true, aLink, null);
    }

    private WebFormImageButton(String aImage, String aWeblet, String aMethod,
                              String aAlternate, int aWidth, int aHeight,
                              int aBorder, int aSpace, boolean doShowText,
                              boolean aLink, String aStyle)
    {
        this(aImage, aWeblet, (String[][])null, aMethod, aAlternate, aWidth, aHeight, aBorder, aSpace, doShowText, true, aLink, aStyle);
    }

    public WebFormImageButton(String aType, String aWeblet, String aAlternate, String[][] parameters, int aWidth, int aHeight)
    {
        this(aType, aWeblet, parameters, null, aAlternate, aWidth, aHeight, 0, 0, false, false, true, null);
    }

    public WebFormImageButton(String aType, String aWeblet, String aAlternate, String[] parameters, int aWidth, int aHeight)
    {
        this(aType, aWeblet, new String[][] {parameters}, null, aAlternate, aWidth, aHeight, 0, 0, false, false, true, null);
    }
    
    /**
     * Suppresses the checkLocked onClick on the caption anchor; only the root path with showText
     * and link reads this flag.
     */
    public final void setNoLocked()
    {
        noLocked = true;
    }
    
    @Override
    public final HtmlNode getHtmlNode()
    {
       HtmlNode div = null;
       // The styled DIV wrapper is applied only on the method path; the no-method path returns the
       // button node directly.
       if (style != null)
       {
            div = new HtmlNode("DIV");
            div.setAttribute("class", style);
       }

       if (method == null)
       {
           HtmlImageButtonNode node = new HtmlImageButtonNode(alternate, getSubmitName(), source, border);
           
           return node;
       }
       else 
       {
          HtmlNode node = null;
          // link picks the outer node: a node with an empty tag name when linking, otherwise a
          // DIV.
          if (link)
              node = new HtmlNode("");
          else
              node = new HtmlNode("DIV");
          
          if (style != null)
              node.setClass(style);

          HtmlNode image = new HtmlNode("IMG");

          if (root)
          {
              // The link target is the server's absolute prefix followed by the submit name and
              // the method, joined with slashes.
              String url = ServerInfoImpl.getInstance().getIdeaAbsolutePrefix() + "/" + getSubmitName() + "/" + "" + "/" + method;
              
              image.setAttribute("src", source);

              image.setAttribute("", alternate);
              image.setAttribute("title", alternate);
              image.setAttribute("border", border);
              image.setAttribute("align", "absmiddle");
              image.setAttribute("align", "left");
              image.setAttribute("hspace", space);

              // Sizes of 0 or less, including the -1 default, leave the attribute out.
              if (width > 0)
                 image.setAttribute("width", width);

              if (height > 0)
                 image.setAttribute("height", height);
   
              image.setNoClosing();
             
              // Without link the node gets no href, so the image is not clickable.
              if (link)
                  node.setAttribute("href", url);
              

              node.appendChild(image);
              
              if (showText)
              {
                  HtmlAnchorNode anchor = null;
                  // A linked caption opens in ioWebFormControl and is guarded by checkLocked
                  // unless setNoLocked was called.
                  if (link)
                  {
                      anchor = new HtmlAnchorNode(url);
                      anchor.append(alternate);
                      anchor.setTarget("ioWebFormControl");
                      
                      if (! noLocked)
                          anchor.setAttribute("onClick", "return checkLocked()");

                      node.appendChild(anchor);
                  }
                  else
                  {
                      // Without link the caption is plain text wrapped in a DIV.
                      HtmlNode divNode = new HtmlNode("DIV");
                      divNode.appendChild(new HtmlText(alternate));
                      node.appendChild(divNode);
                  }
                  
              }
          }
          else
          {
              // The non-root path always uses border 0 and ignores the border and space settings.
              image.setAttribute("src", source);
              
              image.setAttribute("", alternate);
              image.setAttribute("title", alternate);
              image.setAttribute("border", 0);
              
              if (width > 0)
                 image.setAttribute("width", width);
              
              if (height > 0)
                 image.setAttribute("height", height);
    
              image.setNoClosing();
             
              node.setAttribute("href", "#");
              
              // A caller-set event wins; otherwise a click calls localSubmit with the submit name
              // and the method, each in single quotes.
              if(! hasEvent()) {
                  setEventHandler("onClick", "localSubmit", new String[] { "\'" + getSubmitName() + "\'", "\'" + method + "\'" });
              }
             setEventAsAttributes(node);
        
              node.appendChild(image);
              node.setNoClosingIndent(true);
          }
          
          // When a style was given, the built node is returned inside the styled DIV.
          if (div != null)
          {
              div.appendChild(node);
              return div;
          }
          return node;
       }
    }
}
