/*
 * Renders an image element as an HtmlImageNode with an optional fixed size, an optional id, and
 * the event handlers held in the inherited element state. Every constructor funnels into the
 * five-argument one, which either passes the source through buildSource for internal images or
 * keeps it as given. The Requestor variants then attach the session with setRequestor. getHtmlNode
 * reads the fields on each call, so a later setID shows up in the next render.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlImageNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.util.Requestor;

/**
 * 
 * @version $Revision: 1.15 $
 */
@RevisionInfo(revision = "$Revision: 1.15 $", name = "")
public final class WebFormImage extends WebFormElement {
    private static final long serialVersionUID = 7360724317510010221L;

    private String alternate;
    private String source;
    private String id;
    /**
     * -1 marks a size as unset, and the size is used only when both are set.
     */
    private int width, height;
    
    public WebFormImage(String aSource, String aAlternate, int aWidth, int aHeight, boolean isInternal)
    {
       alternate = aAlternate;
       // isInternal chooses between resolving the name with buildSource and using aSource
       // unchanged as the src.
       if (isInternal)
           source = buildSource(aSource);
       else
           source = aSource;

       width = aWidth;
       height = aHeight;
       id = null;
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImage(Requestor aSession, String aSource, String aAlternate, int aWidth, int aHeight, boolean isInternal) {
        this(aSource, aAlternate, aWidth, aHeight, isInternal);
        setRequestor(aSession);
    }
    
    /**
     * Delegates with -1 sizes and isInternal false, so the source is used as given and no
     * dimensions are rendered.
     */
    public WebFormImage(String aSource, String aAlternate) 
    {
        this(aSource, aAlternate, -1, -1);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImage(Requestor aSession, String aSource, String aAlternate) {
        this(aSource, aAlternate);
        setRequestor(aSession);
    }
    
    public WebFormImage(String aSource, String aAlternate, boolean isInternal) {
        this(aSource, aAlternate, -1, -1, isInternal);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImage(Requestor aSession, String aSource, String aAlternate, boolean isInternal) {
        this(aSource, aAlternate, isInternal);
        setRequestor(aSession);
    }
  
    public WebFormImage(String aSource, String aAlternate, int aWidth, int aHeight)
    {
        this(aSource, aAlternate, aWidth, aHeight, false);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImage(Requestor aSession, String aSource, String aAlternate, int aWidth, int aHeight) {
        this(aSource, aAlternate, aWidth, aHeight);
        setRequestor(aSession);
    }
  
    public final void setID(String aID)
    {
       id = aID;
    }


    @Override
    public final HtmlNode getHtmlNode()
    {
       HtmlImageNode htmlNode;
       // Both sizes must be set to get the sized node. With 100 by -1, for example, neither
       // dimension is passed.
       if (width != -1 && height != -1)
          htmlNode = new HtmlImageNode(source, alternate, width, height); 
       else
          htmlNode = new HtmlImageNode(source, alternate);

       if (id != null)
           htmlNode.setAttribute("id", id);

       // Copies the inherited event handlers onto the image node as attributes.
       setEventAsAttributes(htmlNode);
       
       return htmlNode;
    }
}
