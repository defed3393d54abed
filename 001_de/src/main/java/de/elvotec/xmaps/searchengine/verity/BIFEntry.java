package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * BIFEntry
 *
 * An entry of a BIF file with its properties (url, contentGroup, contentType, contentSyncId) and timestamp.
 *
 */
@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $",
              revision = "$Revision: 1.3 $")
public class BIFEntry implements Serializable
{
    private static final long serialVersionUID = -8458843133736863719L;
    /**
     * The timestamp of the object
     */
    private Date timestamp;
    /**
     * The properties (url, content group, content type, sync id)
     */
    private Map<String, String> props = new HashMap<String, String>();
    /**
     * The Project
     */
    private String project;
    /**
     * The ContentName
     */
    private String contentName;
    /**
     * The Language
     */
    private String lang;

    /**
     * Creates a new BIFEntry instance; a leading ":" is removed from the given values
     * @param url
     */
    public BIFEntry(String url)
    {
        this(url, null, null, null, null);
    }
    public BIFEntry(String url, String contentSyncId, Date timestamp)
    {
        this(url, contentSyncId, null, null, timestamp);
    }
    public BIFEntry(String url, String contentSyncId, String contentGroup, String contentType, Date timestamp)
    {
        // A null url throws NullPointerException here, unlike the other values, which may be null.
        if (url.startsWith(":"))
        {
            // replaceFirst takes a regex; ":" has no special meaning, so only the leading colon
            // goes, then surrounding blanks are trimmed.
            url = url.replaceFirst(":", "").trim();
        }
        if (contentGroup != null && contentGroup.startsWith(":"))
        {
            contentGroup = contentGroup.replaceFirst(":", "").trim();
        }
        if (contentSyncId != null && contentSyncId.startsWith(":"))
        {
            contentSyncId = contentSyncId.replaceFirst(":", "").trim();
        }
        if (contentType != null && contentType.startsWith(":"))
        {
            contentType = contentType.replaceFirst(":", "").trim();
        }
        this.timestamp = timestamp;
        // The url is stored under the key "VdkVgwKey"; getUrl and the map constructor read the
        // same key.
        this.props.put("VdkVgwKey", url);
        this.props.put("CIS_GROUP", contentGroup);
        this.props.put("CIS_TYPE", contentType);
        this.props.put("CIS_SYNCID", contentSyncId);
        // The project, content name and language come from the url once here; later changes to
        // props do not update them.
        this.project = parseUrlItem("prjID", url);
        this.contentName = parseUrlItem("cntID", url);
        this.lang = parseUrlItem("langID", url);
    }
    public BIFEntry(Map<String, String> props, Date timestamp)
    {
        // The given map is kept, not copied, so changes by the caller show through getProps and
        // the getters.
        this.props = props;
        this.timestamp = timestamp;
        // The map must contain "VdkVgwKey", or parseUrlItem throws NullPointerException.
        String url = props.get("VdkVgwKey");
        this.project = parseUrlItem("prjID", url);
        this.contentName = parseUrlItem("cntID", url);
        this.lang = parseUrlItem("langID", url);
    }

    /**
     * @return the contentGroup
     */
    public String getContentGroup()
    {
        return this.props.get("CIS_GROUP");
    }

    /**
     * @param contentGroup the contentGroup to set
     */
    public void setContentGroup(final String contentGroup)
    {
        this.props.put("CIS_GROUP", contentGroup);
    }

    /**
     * @return the contentType
     */
    public String getContentType()
    {
        return this.props.get("CIS_TYPE");
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(final String contentType)
    {
        this.props.put("CIS_TYPE", contentType);
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return this.props.get("VdkVgwKey");
    }
    /**
    * @return the contentSyncId
    */
    public String getContentSyncId()
    {
        return this.props.get("CIS_SYNCID");
    }

    /**
     * @return the project
     */
    public String getProject()
    {
        return this.project;
    }

    /**
     * @return the contentName
     */
    public String getContentName()
    {
        return this.contentName;
    }

    /**
     * @return the lang
     */
    public String getLang()
    {
        return this.lang;
    }

    /**
     * @return the timestamp
     */
    public Date getTimestamp()
    {
        return this.timestamp;
    }

    /**
    * @return the props
    */
   public Map<String, String> getProps()
   {
       return this.props;
   }
   /**
     * Parse url item with the given key //prjID, //cntID, //langID
     *
     * @param key
     * @param url
     * @return
     */
    private String parseUrlItem(final String key, final String url)
    {
        String item = null;

        // contains matches anywhere, so "langID" would also match inside a longer name such as
        // "xlangID".
        if (url.contains(key))
        {
            item = url.split(key)[1];
            // Skips the one character after the key (e.g. '='), then reads up to the first '&'.
            // Example: "a?prjID=42&cntID=7" gives "42". An '&' at index 0 or 1 is ignored and the
            // rest is taken.
            item = item.substring(1, item.indexOf('&') > 1 ? item.indexOf('&') : item.length());
        }

        return item;
    }
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        ret.append("[BIF Entry] :");
        ret.append(this.getUrl()).append(" ");
        // A null timestamp is printed as "null".
        ret.append(this.getTimestamp() == null ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(this.getTimestamp())).append(" ");
        ret.append(this.getContentName()).append(" ");
        ret.append(this.getProject()).append(" ");
        ret.append(this.getLang());
        return ret.toString();
    }
}
