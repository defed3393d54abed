/*
 * Describes an HTML iframe as a set of mutable settings and turns them into an HtmlIFrameNode when
 * getHtmlNode is called. The constructors fix the name and source, and they start each optional
 * setting at an "unset" marker: -1 for sizes and margins, null for strings. The setters overwrite
 * those fields, and getHtmlNode writes only the settings that have moved off their marker. Width
 * and height each pair a number with a percent flag, so whichever of the pixel or percent setter
 * ran last decides the unit.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.MlText;
import de.elvotec.mlsupport.ml.html.HtmlIFrameNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

/**
 * The WebFormIFrame allows to perform an embedded iframe in a web page.
 * 
 * @version $Revision: 1.7 $
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "")
public final class WebFormIFrame extends WebFormElement 
{
    private static final long serialVersionUID = 5470026099378986073L;
    
    private String name;
    private String src;
    /**
     * Width and height are in pixels or in percent, as chosen by the matching flag; -1 means no
     * size attribute is written.
     */
    private int width, height;
    private boolean widthPercent, heightPercent;
    private String scrolling;
    private int frameborder;
    /**
     * Margins start at -1; getHtmlNode writes a margin only when it is 0 or more.
     */
    private int marginheight, marginwidth; 
    private String bgColor;
    private String cssClass;
    /**
     * Text placed inside the iframe as child content, not as an attribute.
     */
    private String info;
    private String onLoad;
            
    public WebFormIFrame(String aName, String aSrc, int aWidth, int aHeight)
    {
       name = aName;
       src = aSrc;
       marginheight = marginwidth = -1;
       info = null;

       width = aWidth;
       height = aHeight;
       widthPercent = heightPercent = false;

       scrolling = null;
       frameborder = 0;

       bgColor = cssClass = onLoad = null; 
    }    

    /**
     * Passing -1 for both sizes renders the iframe with no width or height attribute.
     */
    public WebFormIFrame(String aName, String aSrc)
    {
        this(aName, aSrc, -1, -1);
    }
    
    /**
     * The percent and pixel setters share one size field. For example, setHeightInPercent(80)
     * renders height "80%", and a later setHeight(300) switches it to "300".
     */
    public final void setHeightInPercent(int aHeight)
    {
       height = aHeight;
       heightPercent = true;
    }
    
    public final void setWidthInPercent(int aWidth)
    {
       width = aWidth;
       widthPercent = true;
    }

    public final void setOnLoad(String aOnLoad) {
        onLoad = aOnLoad;
    }

    public final void setHeight(int aHeight)
    {
       height = aHeight;
       heightPercent = false;
    }

    public final void setWidth(int aWidth)
    {
       width = aWidth;
       widthPercent = false;
    }
    
    public final void setMarginheight(int aMarginheight)
    {
       marginheight = aMarginheight;
    }    

    public final void setMarginwidth(int aMarginwidth)
    {
       marginwidth = aMarginwidth;
    }

    public final void setScrolling(String aScrolling)
    {
      scrolling = aScrolling;
    }

    public final void setFrameborder(int aFrameborder)
    {
      frameborder = aFrameborder;
    }

    public final void setBGColor(String aBgColor)
    {
       bgColor = aBgColor;
    }
    
    public final void setCssClass(String aCssClass)
    {
       cssClass = aCssClass;
    }  
     
    public final void setInfo(String aInfo)
    {
       info = aInfo;
    }   
    
    public final HtmlNode getHtmlNode()
    {
       HtmlIFrameNode htmlNode = new HtmlIFrameNode(name, src);
       // The border is always written, 0 by default, unlike the other optional settings, which are
       // skipped while unset.
       htmlNode.setBorder(frameborder);
       if (scrolling != null)
            htmlNode.setScrolling(scrolling);

       // Any negative margin, not only the -1 default, is left out.
       if (marginheight > -1)
           htmlNode.setMarginHeight(marginheight);
            
       if (marginwidth > -1)
           htmlNode.setMarginWidth(marginwidth);     

       // Only the exact value -1 suppresses the size; any other number is written, with a "%"
       // suffix when the percent flag is set.
       if (width != -1)
       {
           if (widthPercent)
               htmlNode.setWidth(width + "%");
           else
               htmlNode.setWidth(String.valueOf(width));
       }

       if (height != -1)
       {
           if (heightPercent)
               htmlNode.setHeight(height + "%");
           else
               htmlNode.setHeight(String.valueOf(height)); 
       }
           
       if (cssClass != null)
           htmlNode.setClass(cssClass);

       if (bgColor != null)
           htmlNode.setAttribute("bgcolor", bgColor);
       
       if (onLoad != null)
           htmlNode.setAttribute("onLoad", onLoad);
       
       // Info becomes text content between the iframe tags.
       if (info != null)
           htmlNode.appendChild(new MlText(info));
      
       return htmlNode;
    }
}
