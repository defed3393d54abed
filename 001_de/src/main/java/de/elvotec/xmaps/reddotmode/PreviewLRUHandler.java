package de.elvotec.xmaps.reddotmode;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.lru.LRUHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class handles a preference list for user input using so called most
 * recently used algorithm.
 *
 * 
 * This class as well as LRUHandler is needed ONLY TO PROVIDE SPECIAL LOGIC,
 * regarding static constants. Please do not extend this class with any other
 * methods or functionalities !!
 */
@RevisionInfo(revision = "$Revision: 68930 $",
name = "$Name: 16.0.0.687_201612052302 $")
public class PreviewLRUHandler extends LRUHandler implements Serializable
{

	
	private static final long serialVersionUID = -3732175476445822971L;
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * selectbox of last used data (Most Recently Used algorithm)
     */
    public static final String REDDOT_LRU_NAME = "preview";
    
    /**
     * The session key of the preview LRU
     */
    public static final String SESSION_PREVIEW_LRU = "reddot.lru.preview";
    
    /**
     * Request parameter name of selectbox for user
     */
    public static final String PARAM_USER_LRU = "lru_user_selectbox";

    /**
     * Request parameter name of selectbox for url
     */
    public static final String PARAM_PREVIEW_LRU = "lru_preview_selectbox";

    /**
     * Request parameter new sessionId check box name
     */
    public static final String PARAM_LRU_NEWSESSION = "lru_newsession_checkbox";

    /**
     * A multi-character separator is used because a URL may itself contain '/', '?' or '&'.
     */
    public static final String TOKEN_SEPARATOR = "~~~";

    private Set<String> userSet;
    
    /**
     * Creates a new instance of the PreviewLRUHandler class.
     * @param aSession current weblet session
     */
    public PreviewLRUHandler(WebletSession aSession)
    {
        this(aSession, null);
    }
    
    /**
     * Creates a new instance of the PreviewLRUHandler class.
     * @param aSession current weblet session
     * @param projectName the project name
     */
    public PreviewLRUHandler(WebletSession aSession, String projectName)
    {
        // fill in the preview LRU attribute name
        super((projectName != null) ? REDDOT_LRU_NAME + "." + projectName
            : REDDOT_LRU_NAME, aSession);
    }
    
    /**
     * Get the separator value to be used between tokens (LRU items)
     * @return separator value
     */
    @Override
    public String getTokenSeparator()
    {
        return TOKEN_SEPARATOR;
    }

    /**
     * Stores a preview URL.
     * @param previewSession session, which created the preview URL.
     * @param url the preview url
     * @param parameters additional parameters. In most cases parameterIn
     *                   request for displaying a preview.
     */
    public void putPreviewUrl(WebletSession previewSession, String url, String parameters)
    {
        // Nothing is stored without a source session, because each entry needs its session id and
        // login.
        if (previewSession!=null)
        {
            String sid = previewSession.getId();

            String login = previewSession.getLogin();

            // Each entry holds three tokens, sid, login and url, in that order; the readers below
            // depend on this order.
            putLRU(new String[] { sid, login, addParametersToUrl(url, parameters) });
        }
    }
    
    
    /**
     * add parameter to url, if useful start with &, ? otherwise
     * @param url parameter are added to this url
     * @param parameters parameter String to add to url
     * @return extended url / unchanged url
     */
    private String addParametersToUrl(String url, String parameters)
    {
        String result = url;
        if (parameters!=null)
        {
            // Uses '&' if the URL already has a query, e.g. "a?x=1" plus "y=2" gives "a?x=1&y=2";
            // otherwise "a" gives "a?y=2".
            if (url.indexOf('?')>-1)
            {
                result = url + '&' + parameters;
                
            }
            else
            {
                result = url + '?' + parameters;
            }
        }
        return result;
    }

    /**
     * Returns the selectbox builded out of preview LRU.
     * @param selectedUser only url of a selected user.
     * @param rsrc Client resource bundle.
     * @return the selectbox of preview URLs.
     */
    public WebFormSelect getURLSelectbox(String selectedUser, CisResourceBundle rsrc)
    {
        WebFormSelect box = new WebFormSelect(session, PARAM_PREVIEW_LRU, 1, false);

        // On-Change: local submit
        box.setEventHandler("onChange", "localSubmit", new String[] { "'btSelect'", "''" });
        
        // first entry is a title/label: select from list
        box.addOption("", rsrc.get("hflSelectFromList"));

        try
        {
            ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
            String prefix = serverInfo.getRdeAbsolutePrefix();
            // get previously supplied data from LRU
            Iterator<String> iter = this.getLRUs().listIterator();
            int loop = 0;
            
            // At most 20 matching entries are shown; entries of other users do not count toward
            // the limit.
            while (loop < 20 && iter.hasNext())
            {
                // A malformed entry with too few tokens is logged and skipped, so the rest of the
                // list is still shown.
                try
                {
                    String value = iter.next();
                    StringTokenizer tokenizer = new StringTokenizer(value, getTokenSeparator());
                    String sid = tokenizer.nextToken();
                    String login = tokenizer.nextToken();
                    if (selectedUser == null || selectedUser.equals(login))
                    {
                        ++loop;
                        String url = tokenizer.nextToken();
                        String shortUrl = RedDotPreviewContext.getShortUrl(url, prefix, null);
                        int len = shortUrl.length();
                        // Labels longer than 40 characters keep only their tail, e.g. a
                        // 55-character URL shows as "..." plus its last 40 characters.
                        if (len > 40)
                        {
                            shortUrl = "..." + shortUrl.substring(len-40);
                        }

                        // The option value is sid, separator, url, the same format
                        // searchUserPreviewUrl returns.
                        box.addOption(sid + getTokenSeparator() + url, BasicStringTool.convertFromRfc2109Name(shortUrl));
                    }
                }
                catch (Exception ex)
                {
                    logLogger.info("", ex);
                }            
            }
        }
        catch (Exception ex)
        {
            logLogger.info("", ex);
        }            

        return box;
    }

    /**
     * Collects the distinct users of the preview LRU.
     */
    private void setUserSet()
    {
        try
        {
            // The set is rebuilt on each call, so users from older calls never remain.
            userSet = new HashSet<String>();

            // get previously supplied data from LRU
            Iterator<String> iter = this.getLRUs().listIterator();
            int loop = 0;
            
            while (loop < 20 && iter.hasNext())
            {
                try
                {
                    String value = iter.next();
                    StringTokenizer tokenizer = new StringTokenizer(value, getTokenSeparator());
                    tokenizer.nextToken();
                    String login = tokenizer.nextToken();
                    // The counter grows only for new logins, so up to 20 distinct users are
                    // collected.
                    if (userSet.add(login))
                    {
                        ++loop;
                    }            
                }
                catch (Exception ex)
                {
                    logLogger.info("", ex);
                }                
            }
        }
        catch (Exception ex)
        {
            logLogger.info("", ex);
        }            
    }

    /**
     * Returns the selectbox builded out of users in preview LRU.
     * @param rsrc Client resource bundle.
     * @return the selectbox of users.
     */
    public WebFormSelect getUserSelectbox(CisResourceBundle rsrc)
    {
        // Must run before the loop below, which reads the rebuilt user set.
        setUserSet();
        WebFormSelect box = new WebFormSelect(session, PARAM_USER_LRU, 1, false);

        // On-Change: local submit
        box.setEventHandler("onChange", "localSubmit", new String[] { "'btSelect'", "''" });
        
        // first entry is a title/Label: select from list
        box.addOption("", rsrc.get("hflSelectFromList"));

        if (userSet != null)
        {
            for (String login : userSet)
            {
                try
                {
                    box.addOption(login, login);
                }
                catch (Exception ex)
                {
                    logLogger.info("", ex);
                }            
            }
        }

        return box;
    }
    
    /**
     * Searches the preview LRU for the URLs of a user.
     * @param userName only url of a selected user.
     * @param shortUrl selection of a prettified URL
     * @return the list of matching entries as sid, separator and url.
     */
    public List<String> searchUserPreviewUrl(String userName, String shortUrl)
    {
        List<String> urlList = new ArrayList<String>();
        try
        {
            // get previously supplied data from LRU
            Iterator iter = this.getLRUs().listIterator();

            // Unlike the selectboxes, the search has no 20-entry limit.
            while (iter.hasNext())
            {
                try
                {
                    String value = (String)iter.next();
                    StringTokenizer tokenizer = new StringTokenizer(value, getTokenSeparator());
                    String sid = tokenizer.nextToken();
                    String login = tokenizer.nextToken();
                    if (userName == null || userName.equals(login))
                    {
                        if (shortUrl != null)
                        {
                            String url = tokenizer.nextToken();
                            // The short form is built with the sid and no prefix here, while the
                            // selectbox uses the prefix and no sid; the two labels need not match.
                            String shUrl = RedDotPreviewContext.getShortUrl(url, null, sid);
                            if (shortUrl.equals(shUrl))
                            {
                                urlList.add(sid + getTokenSeparator() + url);
                            }
                        }
                        else
                        {
                            String url = tokenizer.nextToken();
                            urlList.add(sid + getTokenSeparator() + url);
                        }
                    }
                }
                catch (Exception ex)
                {
                    logLogger.info("", ex);
                }                
            }
        }
        catch (Exception ex)
        {
            logLogger.info("", ex);
        }            

        return urlList;
    }

    /**
     * Gives the session key for a project's preview LRU, e.g. "reddot.lru.preview.P1"; null gives
     * the base key.
     */
    public static String getPreviewLruName(String prjID)
    {
        if (prjID != null)
        {
            return SESSION_PREVIEW_LRU +"."+prjID;
        }
        else
        {
            return SESSION_PREVIEW_LRU;
        }
    }

    /**
     * Reverses getPreviewLruName: "reddot.lru.preview.P1" gives "P1", and the base key or a
     * foreign name gives null.
     */
    public static String getProjectName(String lruName)
    {
        String result = null;
        if (lruName!=null && lruName.startsWith(SESSION_PREVIEW_LRU)
                && !SESSION_PREVIEW_LRU.equals(lruName) )
        {
            // The +1 skips the '.' between the base key and the project name.
            result = lruName.substring(SESSION_PREVIEW_LRU.length()+1);
        }
        return result;
    }
    


}
