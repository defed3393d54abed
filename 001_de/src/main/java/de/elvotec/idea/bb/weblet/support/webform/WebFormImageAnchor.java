/*
 * Renders a clickable image in one of three shapes. With a script name it becomes a buttons table
 * whose image calls that script with the href as a quoted argument when clicked. Without a script
 * name it is an outer node wrapping an IMG. That node either links straight to href with a
 * checkLocked guard, or, when query parameters were given, links to "#" and submits through
 * localSubmit with the parameter string. The target, lock flag, fragment, image id and extra
 * attributes are only stored by the setters and are read when getHtmlNode runs; addAttribute
 * entries go onto whichever node is returned.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.util.Requestor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The WebFormImageAnchor allow to perform and image anchor in a web page.
 * With a script name the image is rendered as a clickable button.
 * 
 * @version $Revision: 1.34 $
 */
@RevisionInfo(revision = "$Revision: 1.34 $", name = "")
public final class WebFormImageAnchor extends WebFormElement  
{
    private static final long serialVersionUID = -1197018888809555926L;
    
    private String href;
    private String alternate;
    private String imgName;
    private String scriptName;
    private String value;
    private String parameter;
    private String anchor;
    private int width, height;
    private String targetControl;
    private boolean noLocked;
    private String imageID;
    private Map<String, String> attributes;
    
    public WebFormImageAnchor(String aHRef, String aName, String anAlternate, int aWidth, int aHeight, String aScriptName, String aValue, String[][] aParameter)
    {
        // With parameters, the href argument is stored as the submit name instead of href, and the
        // query string gets a leading "?".
        if(aParameter != null)
        {
        	parameter = "?" + URIHelper.stringArrayToQueryString(aParameter);
        	setSubmitName(aHRef);
            // An empty target means no target attribute is written, while the null in the other
            // branch selects the default ioWebFormControl target.
            targetControl = "";
        }
        else
        {
            href = aHRef;
            targetControl = null;
        }

        // The image name is resolved at render time, through getImgSource on the script path or
        // getImageURL on the anchor path.
        imgName = aName;
        scriptName = aScriptName;
        alternate = anAlternate;
        value = aValue;
        
        width = aWidth;
        height = aHeight;
        
        
        noLocked = false;
        anchor = null;
        imageID = null;
        attributes = null;
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImageAnchor(Requestor aSession, String aHRef, String aName, String anAlternate, int aWidth, int aHeight, String aScriptName, String aValue, String[][] aParameter) {
        this(aHRef, aName, anAlternate, aWidth, aHeight, aScriptName, aValue, aParameter);
        setRequestor(aSession);
    }
    
    public WebFormImageAnchor(String aHRef, String aName, String anAlternate, int aWidth, int aHeight, String aScriptName, String aValue)
    {
        // Delegates with no parameters, so the image links directly to aHRef unless a script name
        // is given.
        this(aHRef, aName, anAlternate, aWidth, aHeight, aScriptName, aValue, (String[][]) null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImageAnchor(Requestor aSession, String aHRef, String aName, String anAlternate, int aWidth, int aHeight, String aScriptName, String aValue) {
        this(aHRef, aName, anAlternate, aWidth, aHeight, aScriptName, aValue);
        setRequestor(aSession);
    }
    
    public WebFormImageAnchor(String aHRef, String aName, String anAlternate, String aScriptName, String aValue)
    {
        this(aHRef, aName, anAlternate, -1, -1, aScriptName, aValue);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImageAnchor(Requestor aSession, String aHRef, String aName, String anAlternate, String aScriptName, String aValue) {
        this(aHRef, aName, anAlternate, aScriptName, aValue);
        setRequestor(aSession);
    }

    public WebFormImageAnchor(String aHRef, String aName, String anAlternate)
    {
        // Without a script name or value, this renders the plain anchor whose title falls back to
        // the alternate text.
        this(aHRef, aName, anAlternate, -1, -1, null, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormImageAnchor(Requestor aSession, String aHRef, String aName, String anAlternate) {
        this(aHRef, aName, anAlternate);
        setRequestor(aSession);
    }
    
    /**
     * null selects the default target, an empty or blank string suppresses the target attribute,
     * and any other value is written as given.
     */
    public final void setTargetControl(String aTargetControl)
    {
        targetControl = aTargetControl;
    }

    /**
     * Sets the frame the link opens in; {@link WebFormConstants.Frame#EMPTY} gives no target.
     */
    public final void setTargetControl(Frame aFrame)
    {
        // A null Frame is treated as a null target, which renders the default ioWebFormControl
        // target.
        setTargetControl(aFrame == null ? null : aFrame.getTarget());
    }
    
    /**
     * Turns off the checkLocked onClick guard, which is added only when the anchor links directly
     * to href.
     */
    public final void setNoLocked()
    {
        noLocked = true;
    }
    
    /**
     * Used only on the parameter path: it is appended as "#" plus the fragment to the query string
     * passed to localSubmit.
     */
    public void setAnchor(String aAnchor)
    {
        anchor = aAnchor;
    }

    public void setImageID(String aID)
    {
        imageID = aID;
    }
    
    public String getImageID()
    {
        return imageID;
    }

    /**
     * Adds an attribute to the outer HTML node of the anchor (the anchor, or the buttons table
     * when rendered as a button).
     *
     * @param aName the attribute name
     * @param aValue the attribute value
     */
    public void addAttribute(String aName, String aValue)
    {
        // The map is created lazily. LinkedHashMap renders attributes in the order they were
        // added, and a repeated name replaces the earlier value while keeping its first position.
        if (attributes == null)
            attributes = new LinkedHashMap<String, String>();
        attributes.put(aName, aValue);
    }

    private void setAttributes(HtmlNode node)
    {
        if (attributes != null)
        {
            for (Map.Entry<String, String> entry : attributes.entrySet())
                node.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Names not starting with "image" get "image.action." prefixed: "save" becomes
     * buildSource("image.action.save"), while "image.foo" is passed through unchanged. imageURL
     * must not be null.
     */
    private String getImageURL(String imageURL)
    {
        String url = "";
        if (!imageURL.startsWith("image"))
            url = buildSource("image.action." + imageURL);
        else
            url = buildSource(imageURL);
        return url;
    }

    public final HtmlNode getHtmlNode()
    {
              
        if(scriptName != null) 
        {
            // An event set beforehand by the caller takes precedence; otherwise a click calls
            // scriptName with the href in single quotes.
            if(! hasEvent())
                setEventHandler("onClick", scriptName, new String[] { "\'" + href + "\'" });
           
            HtmlNode node = new HtmlNode("IMG");
            if (imageID != null)
                node.setAttribute("id", imageID);
            
            // getImgSource yields a pair: entry 0 is the image name, always prefixed with
            // "image.action.", and entry 1, when not null, replaces value as the button text.
            String[] source = getImgSource(imgName, null);
            node.setAttribute("src", buildSource("image.action." + source[0]));
            node.setAttribute("border", 0);
            
            String val = value;
            if(source[1] != null)
                val = source[1];
            
            HtmlNode table = getButtonsTable(href, alternate, val, node);
            // On this path the extra attributes go on the buttons table, not the image.
            setAttributes(table);
            return table;
        }
        else 
        {
            HtmlNode node = new HtmlNode("");
            
            // Without parameters the image links straight to href, guarded by checkLocked unless
            // setNoLocked was called.
            if(parameter == null) 
            {
                node.setAttribute("href", href);
                
                if (!noLocked)
                    node.setAttribute("onClick", "return checkLocked()");
            } 
            else 
            {
               node.setAttribute("href", "#");
                // A caller-set event wins; otherwise the fragment is appended to the stored
                // parameter string before localSubmit is bound with the quoted submit name and
                // parameters.
                if(!hasEvent()) 
                {
                    if(anchor != null)
                        parameter += "#" + anchor;
                    
                    setEventHandler("onClick", "localSubmit", new String[] { "\'" + getSubmitName() + "\'", "\'" + parameter + "\'" });
                }
                setEventAsAttributes(node);
            }

            // For example, a null target gives target="ioWebFormControl", an empty target ("")
            // gives no target attribute, and "main" gives target="main".
            if(targetControl == null)
                node.setAttribute("target", "ioWebFormControl");
            else if(targetControl.trim().length() > 0)
                node.setAttribute("target", targetControl);
    
            HtmlNode image = new HtmlNode("IMG");
            if (imageID != null)
                image.setAttribute("id", imageID);
            
            node.appendChild(image);

            // The -1 defaults skip the attribute, while 0 and above are written.
            if (width > -1)
               image.setAttribute("width", width);
        
            if (height > -1)
               image.setAttribute("height", height);

            image.setAttribute("src", getImageURL(imgName));

            image.setAttribute("", alternate);
            
            // The tooltip prefers value and falls back to the alternate text.
            if(value != null) 
                image.setAttribute("title", value);
            else
                image.setAttribute("title", alternate);

            image.setAttribute("border", 0);
            image.setNoClosing();
            // The extra attributes go on the outer node, not on the image.
            setAttributes(node);

            return node;
        }
    }
}
