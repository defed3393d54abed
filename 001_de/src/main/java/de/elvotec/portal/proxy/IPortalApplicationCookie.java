package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.portal.PortalConstants;

/**
 * Cookie of a proxied portal application.
 */

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name     = "$Name: 16.0.0.687_201612052302 $")
public interface IPortalApplicationCookie extends XmlViewable, PortalConstants {

    /*
      | --------------------------------------------------------------------------
      |                     I N I T I A L I Z A T I O N
      | __________________ M E T H O D                    _______________________
      |
    */

    /**
     Assign an attribute to this cookie.
     @param attrib The name of the cookie attribute ie. <tt>path</tt>.
     @param value The new value of the attribute.
     */
    public void setAttribute(String attrib, String value);


    /**
     Format the cookie according to its default properties.
     @return The cookie string ready to pass as an HTTPConnection property.
     @see IPortalApplicationCookie#toURLConnectionHeader(int)
     @see java.net.URLConnection#setRequestProperty(String,String)
     @see java.net.URLConnection#addRequestProperty(String,String)
     */
    public String toURLConnectionHeader();


    /**
     Format the cookie with additional settings.
     @param flags specifies the output options.
     @return The cookie string ready to pass as an HTTPConnection property.
     @see java.net.URLConnection#setRequestProperty(String,String)
     @see java.net.URLConnection#addRequestProperty(String,String)
     */
    public String toURLConnectionHeader(int flags);

    /**
     * Returns a readable dump of the cookie, beginning with the given header.
     */
    public String reportToString( String header );

    /*
      | --------------------------------------------------------------------------
      |                      P R O P E R T I E S
      | __________________ M E T H O D                    _______________________
      |
    */

    /**Returns the display properties flags.
     @see IPortalApplicationCookie#toURLConnectionHeader(int)
     */
    public int getURLConnectionHeaderDisplayFlags();

    /**Set the display properties flags.
     @see IPortalApplicationCookie#getURLConnectionHeaderDisplayFlags()
     */
    public void setURLConnectionHeaderDisplayFlags(int flags);

    /**
     * Adds one flag to the display flags used when formatting the header.
     */
    public void addDisplayFlag(int flag);

    /**
     Set the comment attribute of the cookie.
     @param attr The new value of the attribute.
     */
    public void setComment(String attr);
    /**
     Get the comment attribute of the cookie.
     @see IPortalApplicationCookie#setComment(String)
     */
    public String getComment();

    /**
     Set the domain attribute of the cookie.
     @param attr The new value of the attribute.
     */
    public void setDomain(String attr);
    /**
     Get the domain attribute of the cookie.
     @see IPortalApplicationCookie#setDomain(String)
     */
    public String getDomain();

    /**
     Set the max-age attribute of the cookie.
     @param attr The new value of the attribute.
     */
    public void setMaxAge(int attr);
    /**
     Get the max-age attribute of the cookie.
     @see IPortalApplicationCookie#setMaxAge(int)
     */
    public int getMaxAge();

    /**
     Set the path attribute of the cookie.
     @param attr The new value of the attribute.
     */
    public void setPath(String attr);
    /**
     Get the path attribute of the cookie.
     @see IPortalApplicationCookie#setPath(String)
     */
    public String getPath();

    /**
     Set the secure flag of the cookie.
     @param b The new flag.
     */
    public void setSecure(boolean b);
    /**
     Get the secure flag of the cookie.
     @see IPortalApplicationCookie#setSecure(boolean)
     */
    public boolean getSecure();

    /**
     Get the name of the cookie.
     */
    public String getName();
    /**
     Set the value of the cookie.
     @param attr The new value of the attribute.
     */
    public void setValue(String attr);
    /**
     Get the value of the cookie.
     @see IPortalApplicationCookie#setValue(String)
     */
    public String getValue();

    /**
     Get the version of the cookie standard.
     @see IPortalApplicationCookie#setVersion(int)
     */
    public int getVersion();
    /**
     Set the version of the cookie standard.
     @param i The new value of the attribute.
     */
    public void setVersion(int i);

    /**
     * Returns a copy of the cookie.
     */
    public Object clone();

    /**
     * Writes the cookie into children of the given attribute; returns true if anything was
     * changed.
     */
    public boolean flushToUserAttribute( Attribute attr);
    /**
     * Restores cookie fields from the children of the given attribute.
     */
    public void readFromUserAttribute( Attribute attr );
    /**
     * Milliseconds since the epoch until which the cookie is valid; 0 if no expiry was set or it
     * could not be parsed.
     */
    public long getLastValidTime();

}
