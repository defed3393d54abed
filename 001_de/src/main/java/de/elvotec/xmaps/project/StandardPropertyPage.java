package de.elvotec.xmaps.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.util.ContentDirectoryPathSeparator;

/**
 * Holds the data from a particular standard page
 */
@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class StandardPropertyPage
{
    private String type;           // Type of standard page
    private String stylesheeet;    // xsl stysheet
    private String contentName;    // xml content
    private boolean active;        // is this page active
    private boolean noRedirect;    // is active but xmaps can't call it
    // (is no content and stylesheet for appropriate
    // content is unknown - e.g. the case of blob
    // content)
    private boolean isBlob;        // exists only binary content without
    // stylesheet

    /**
     * Creates a new instance of the StandardPropertyPage class.
     * @param item represents standard page attribute
     * @return a new instance of StandardPropertyPage class.
     */
    public static StandardPropertyPage newInstance(Attribute item)
    {
        // Child values are read with the NoEx variant, so a missing "type", "stysheet" or "id"
        // child gives no exception and leaves the field to whatever that call returns.
        StandardPropertyPage result = new StandardPropertyPage(BAO
                .Attribute().getChildValueNoEx(item, "type"), BAO.Attribute()
                .getChildValueNoEx(item, "stysheet"), BAO.Attribute()
                .getChildValueNoEx(item, "id"));
        // Must run after the constructor, since the blob flag depends on the stored type and the
        // slash-stripped stylesheet.
        result.setBlob();
        result
                .setNoRedirect(BAO.Attribute().getChildValueNoEx(item,
                        "no-redirect"));
        // Only this factory sets the active flag; pages built from plain strings stay inactive.
        result.setActive(BAO.Attribute().getChildValueNoEx(item, "active"));
        return result;
    }

    /**
     * Builds a page from plain strings; the blob flag is derived the same way as for attribute
     * input, and the page stays inactive.
     */
    public static StandardPropertyPage newInstance(String aType,
            String aStylesheet, String aContentName, String aNoRedirect)
    {
        StandardPropertyPage result = new StandardPropertyPage(aType,
                aStylesheet, aContentName);
        result.setBlob();
        result.setNoRedirect(aNoRedirect);
        return result;
    }

    /**
     * Creates a new instance of the StandardPropertyPage class with standard page 
     * type, associated stylesheet and associated xml content.
     * @param aType type of the standard page
     * @param aStylesheeet associated stylesheet
     * @param aContentName associated xml content
     */
    private StandardPropertyPage(String aType, String aStylesheeet,
            String aContentName)
    {
        type = aType;
        // A leading slash is stripped so stored names are relative, e.g. "/styles/a.xsl" becomes
        // "styles/a.xsl".
        stylesheeet = BasicStringTool.removeStartingSlash(aStylesheeet);
        contentName = BasicStringTool.removeStartingSlash(aContentName);
    }

    /**
     * Set a standard page as active or not by Boolean string parameter.
     * @param aActive the activity flag for a standard page.
     */
    public void setActive(String aActive)
    {
        // Reset first so that an empty or non-positive value always yields inactive, even on a
        // repeated call.
        active = false;
        if (!StringUtils.isEmptyString(aActive)
                && BasicStringTool.isPositive(aActive))
        {
            active = true;
        }
    }

    /**
     * Set a standard page to ignore or pays attention to internal content
     * redirect.
     * @param aNoRedirect the noredirect flag
     */
    private void setNoRedirect(String aNoRedirect)
    {
        // A null flag means redirect is allowed; only a positive value sets noRedirect.
        noRedirect = aNoRedirect != null
                && BasicStringTool.isPositive(aNoRedirect);
    }

    /**
     * Set a standard page as blob by setting the isBlob flag. The flag is TRUE
     * if stylesheet attribute is empty and standard page type belongs to
     * "access_denied_by_constraint_blob" and "content_not_found_blob"
     * encapsulated standard pages.
     */
    private void setBlob()
    {
        isBlob = false;
        // Only the two blob page types without a stylesheet count as blob; any other type is never
        // blob, even without a stylesheet.
        if (StringUtils.isEmptyString(stylesheeet)
                && ("access_denied_by_constraint_blob".equals(type) 
                  || "content_not_found_blob".equals(type)))
        {
            isBlob = true;
        }
    }

    /**
     * Returns type of a standard page.
     * @return type of a standard page
     */
    public String getType()
    {
        return type;
    }

    /**
     * Return stylesheet that holds a particular standard page.
     * @return stylesheet that holds a particular standard page
     */
    public String getStylesheeet()
    {
        return stylesheeet;
    }

    /**
     * Returns content xml that holds a particular standard page.
     * @return content xml that holds a particular standard page
     */
    public String getContentName()
    {
        return contentName;
    }

    /**
     * Returns true if the page is active.
     * @return true if the page is active.
     */
    public boolean isActiv()
    {
        return active;
    }

    /**
     * Returns true if the standard page is a blob page, i.e. it has no
     * stylesheet and is one of the blob standard page types.
     * @return the value of the property isBlob
     */
    public boolean isBlob()
    {
        return isBlob;
    }

    /**
     * Returns an URL that can be used to call the standard page.
     * @param session - current weblet session
     * @param projectName - project name
     * @param withSID the session id is required for the call
     * @return standard page call url
     */
    public String getRedirectUrl(WebletSession session, String projectName,
            boolean withSID)
    {
        StringBuilder redirectUrl = new StringBuilder();
        // Blob pages are routed to the "xbcr" weblet, all others to "xchg".
        redirectUrl.append(WebletSessionUtils.buildUrl(session, isBlob ? "xbcr"
                : "xchg", withSID));
        getCallWebletQueryRemainder(redirectUrl, projectName);
        return redirectUrl.toString();
    }

    /**
     * get the Query of the call to the xchg weblet, which delivers this
     * standard page.
     * @param buf the StringBuilder to append the remainder of the url to,
     *        if null the url is generated and returned
     * @param projectName the project name
     * @return the query remainder if buf was null, otherwise null
     */
    public String getCallWebletQueryRemainder(StringBuilder buf,
            String projectName)
    {
        boolean doReturnString = false;
        if (buf == null)
        {
            doReturnString = true;
            buf = new StringBuilder();
        }
        // Produces "project/" followed by the stylesheet and content parts; blob pages carry no
        // stylesheet part.
        buf.append(projectName);
        buf.append('/');
        // unique project: names without path
        if (ProjectPropertyUtils.getProjectUniquess(projectName))
        {
            // stylesheet name and content name
            // without the path to these objects
            //
            if (!isBlob)
            {
                // Unique projects use bare names, e.g. "styles/a.xsl" contributes only "a.xsl".
                buf.append(
                        ContentDirectoryPathSeparator.getName(getStylesheeet()));
                buf.append('/');
            }
            buf.append(ContentDirectoryPathSeparator.getName(getContentName()));
        }
        // non unique project: full paths
        else
        {
            // stylesheet path and content path
            // with the path to these objects
            //
            if (!isBlob)
            {
                buf.append(getStylesheeet());
                // The "/-/" token separates the full stylesheet path from the full content path,
                // since both may themselves contain slashes.
                buf.append("/-/"); // special token for path separator insertion
            }
            buf.append(getContentName());
        }// if !project uniquness

        // Returns the text only when the builder was created here; a caller-supplied builder is
        // filled in and null is returned.
        return doReturnString ? buf.toString() : null;
    }

    /**
     * get the query parameters of the rde standard pages, which must be
     * appended to the call to the xchg weblet
     * @param buf the StringBuilder to append the parameters to, if null a new
     *        String is generated and returned
     * @return the query parameters, if buf was null the entire String
     */
    public String getCallWebletQueryParams(StringBuilder buf)
    {
        // marks the request as a standard page call
        boolean doReturnString = false;
        if (buf == null)
        {
            doReturnString = true;
            buf = new StringBuilder();
        }
        // Appended without a leading '?' or '&'; the caller supplies the separator.
        buf.append("rdeStandardPropertyPage");
        buf.append("=yes");

        return doReturnString ? buf.toString() : null;
    }

    /**
     * Returns true if the page can't be called directly.
     * @return true if the page can't be called directly.
     */
    public boolean isNoRedirect()
    {
        return noRedirect;
    }

    /**
     * Public overload taking a boolean, unlike the private overload that parses a string.
     */
    public void setNoRedirect(boolean noRedirect)
    {
        this.noRedirect = noRedirect;
    }
    
}
