package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.SysProp;

import java.util.Locale;

/**
 * Abstract base implementation for a verity collection.
 */
@RevisionInfo(revision = "$Revision: 1.18 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractVerityCollection implements VerityConstants
{

    /**
     * Verity Collection index: Action: delete
     */
    public static final int ACTIONDELETE = 0;

    /**
     * Verity Collection index: Action: insert
     */
    public final static int ACTIONINSERT = 1;

    /**
     * Verity Collection index: Action: create new collection
     */
    public static final int ACTIONCREATECOLL = 2;

    /**
     * Alias
     */
    protected String alias = null;

    /**
     * Path (of collection?)
     */
    protected String pathname = null;

    /**
     * Config Stylepath
     */
    protected String confStylePath = null;
    /**
     * Path(?) of Locale Information...
     */
    protected String localePackage;

    /**
     * delete id's from bif file
     * 
     * @param bifFiles paths to bif file
     * @throws RDLSVerityException
     */
    abstract public void deleteBIF(String[] bifFiles) throws RDLSVerityException;

    /**
     * insert content to bif file
     * 
     * @param bifFiles paths to bif file
     * @throws RDLSVerityException
     */
    abstract public void insertBIF(String[] bifFiles) throws RDLSVerityException;

    /**
     * insertMetadataBIF
     * 
     * @param bifFiles paths to bif file
     * @throws RDLSVerityException
     */
    abstract public void insertMetadataBIF(String[] bifFiles) throws RDLSVerityException;

    /**
     * init collection
     * 
     * @param idxDB index of the database
     * @param collAlias collection alias
     * @param collPath collection path
     * @throws RDLSVerityException
     */
    abstract public void init(int idxDB, String collAlias, String collPath) throws RDLSVerityException;

    /**
     * createCollection
     * 
     * @throws RDLSVerityException
     */
    abstract public void createCollection() throws RDLSVerityException;

    /**
     * cleanup collection
     * 
     * @throws RDLSVerityException
     */
    abstract public void cleanup() throws RDLSVerityException;

    /**
     * Get the normalized path - remove the first "rdls_tmp_" from the path
     *
     * @param stylePath
     * @return
     */
    protected String getNormalizedStylePath(final String stylePath)
    {
        // Only the first occurrence is removed: "a/rdls_tmp_x/rdls_tmp_y" becomes
        // "a/x/rdls_tmp_y". A null stylePath throws NullPointerException.
        String confStylePathNormalized = stylePath;
        
        // remove "rdls_tmp_" from conf path
        if (stylePath.indexOf("rdls_tmp_") >= 0)
        {
            final int tmpMarkerIdx = stylePath.indexOf("rdls_tmp_");
            // Example: "conf/rdls_tmp_style" gives "conf/" + "style" = "conf/style".
            confStylePathNormalized = stylePath.substring(0, tmpMarkerIdx) + stylePath.substring(tmpMarkerIdx + 
                                                                                                "rdls_tmp_".length());
        }
        
        return confStylePathNormalized;
    }

    /**
     * @return the pathname
     */
    public String getPathname()
    {
        return this.pathname;
    }

    /**
     * @return the Configuration or style path
     */
    public String getConfStylePath()
    {
        return confStylePath;
    }

    /**
     * @return the localePackage
     */
    public String getLocalePackage()
    {
        return localePackage;
    }

    /**
     * @return the alias
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Get the project ID from the collection alias
     *
     * @return
     */
    public String getProjectID()
    {
        String projectID = null;

        // determine the index
        int delimPos = this.alias.lastIndexOf("_v_");
        if (delimPos < 0)
        {
            return null;
        }

        // Example: "prj_v_a_v_de" gives project "prj_v_a".
        projectID = this.alias.substring(0, delimPos);
        return projectID;
    }

    /**
     * Get the language from the collection alias
     *
     * @return
     */
    public String getLanguage()
    {
        String language = null;

        // determine the index
        int delimPos = this.alias.lastIndexOf("_v_");
        if (delimPos < 0)
        {
            return null;
        }

        // Example: "prj_v_de" gives language "de"; an alias ending in "_v_" gives an empty string,
        // not null.
        language = this.alias.substring(delimPos +
                                        "_v_".length());
        return language;
    }

    /**
     * Get the {@link Locale} from the collection alias
     *
     * @return
     */
    public Locale getLocale()
    {
        final String language = getLanguage();
        // Null without a language part, so no locale lookup runs for aliases lacking "_v_".
        return language == null ? null : LocaleHelper.getInstance().toLocale(language);
    }

    /**
     * Get the date format for reading metadata date type fields
     *
     * Priority is as follows:
     * 1. project-specific configuration for language
     * 2. project-specific configuration
     * 3. default configuration for language
     * 4. default configuration
     * 5. system default (DMY)
     *
     * @return
     */
    public String getDateformatIn()
    {
        // Without "_v_" in the alias the project and language are null, so keys end in ".null" and
        // usually fall through to the next level.
        final String specificPrefix = "reddot.searchengine.verity.dateformat." + getProjectID();
        final String generalPrefix = "reddot.searchengine.verity.dateformat.ALL";
        final String languageSuffix = "." + getLanguage();
        String dateformat = SysProp.getProperty(specificPrefix + languageSuffix);

        if (dateformat == null)
        {
            dateformat = SysProp.getProperty(specificPrefix);
        }
        if (dateformat == null)
        {
            dateformat = SysProp.getProperty(generalPrefix + languageSuffix);
        }
        if (dateformat == null)
        {
            dateformat = SysProp.getProperty(generalPrefix);
        }
        if (dateformat == null)
        {
            // Used only when none of the four properties is set.
            dateformat = "DMY";
        }

        return dateformat;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer("Collection ");
        buf.append(getClass().getPackage().getName());
        buf.append(";");
        buf.append(this.alias);
        buf.append(";path=");
        buf.append(this.pathname);
        return buf.toString();
    }

    /**
     * Compute the collection path
     *
     * @param alias
     * @param idxDB
     * @return
     */
    public String computeCollectionPath(final String alias, final int idxDB)
    {
        // The collection path
        String collPath = AbstractSearchEngineServiceManagerVerity.getDatabasePath(alias, idxDB);
        return collPath;
    }
    
    /**
     * Get the Pathname with the LSPov (LiveServerPointOfView) as prefix for Soap calls.
     * Supported only by log collections.
     * @return
     */
    public String getPathname_LSPov()
    {
    	// Returns the plain pathname here; only log collections give it a different prefix.
    	return this.getPathname();
    }

    /**
     * Get the index number of the database collection
     * @return
     */
    public int getIdx()
    {
    	// Always 0 at this level.
    	return 0;
    }
}
