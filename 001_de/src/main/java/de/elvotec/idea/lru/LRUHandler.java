package de.elvotec.idea.lru;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeException;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base implementation to keep a list of handled data objects.
 * subclasses may provide methods to setup a special data object
 * from a given lru token to retrieve this object from e. i.
 * the javascript environment.
 */
@RevisionInfo(
    revision = "$Revision: 68930 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public abstract class LRUHandler implements Serializable {

    private static final long serialVersionUID = 6081177453955442904L;
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * maximum number of items on one handler lru list.
     * Defaults to 20.
     */
    public int MAX_ENTRIES = 20;

    /**
     * attribute path to store lru handlers for, including prefix for
     * lru token strings.
     * Used to create individual ones utilizing getPath();
     */
    public static final String BASE_PATH = "reddot.lru.";

    /**
     * attribute path to store the panel status for a lru handler, including prefix for
     * lru token strings.
     */
    public static final String BASE_PANELSTATUS_PATH = "reddot.lrupanel.";

    /**
     * base name of the panel status parameter.
     */
    public static final String PANEL_PARAM_BASE = "rdeLrupanel";

    /**
     * panel close status.
     */
    public static final int PANEL_CLOSE = 0;

    /**
     * panel open status.
     */
    public static final int PANEL_OPEN = 1;

    /**
     * panel is not dirty or wants to change status.
     */
    public static final int PANEL_NONE = 2;

    /**
     * individual lru handler name (i.e. id or navigation)
     */
    private String name;

    /**
     * lru list for individual handler.
     */
    private final List<String> lrus;

    /**
     * web session.
     */
    protected WebletSession session;

    /**
     * user object.
     */
    protected User user;

    /**
     * default panel status.
     */
    private final int panelStatusDefault;

    /**
     * panel status map.
     */
    private final Map<String, Integer> panelStatusMap;

    /**
     * creates and setup a LRU handling object for the
     * given name.
     *
     * @param aName weblet the lrus are for (or any other string uniquely selecting the handler)
     * @param aSession sessionuser
     */
    public LRUHandler(
        String aName,
        WebletSession aSession
    ) {
        name = aName;

        session = aSession;
        // Requires a session with session user data; a null session or null user data throws here,
        // but a null user is allowed and turns persistence into a no-op.
        user = session.getSessionUserData().getUser();
        panelStatusDefault = PANEL_CLOSE;
        panelStatusMap = new HashMap<String, Integer>();
        lrus = new ArrayList<String>();
    }

    /**
     * needed to initialize setup methods again and load the list from session-user.
     *
     * @return a LRUHandler instance to be able to fluid on return it in concrete implementations
     * @param <T> instance LRU-handler concrete class
     */
    public <T extends LRUHandler> T init() {
        // The list is emptied before reloading, so entries put since the last init and not
        // persisted with putLRUInUser are dropped.
        lrus.clear();
        lrus.addAll(getLRUFromUser());
        // The handler is registered in the session under getPath(), so two handlers with the same
        // name replace each other there.
        session.putValue(getPath(), this);

        // Unchecked cast: the caller picks T, and a T that is not this object's class fails with a
        // ClassCastException at the call site.
        return (T)this;
    }

    /**
     * the token separator string to separate subtokens of one
     * lru token.
     * Overwrite this, if a different separator is desired.
     * Default is "~".
     *
     * @return separator sign
     */
    public String getTokenSeparator() {
        return "~";
    }

    /**
     * returns the name (i.e. id or navigation)
     * of this LRUHandler.
     *
     * @return the name of this LRUHandler
     */
    public String getName() {
        return name;
    }

    /**
     * returns the default base path to
     * store this handler to.
     * Override to use different attribute paths.
     *
     * @return String which represents the base path
     */
    public String getPath() {
        return getPath(BASE_PATH);
    }

    /**
     * returns the individual path to store  to.
     *
     * @param base base for the path to concatenate with the handler name to a unique path
     * @return String which represents the individual path
     */
    public String getPath(String base) {
        // Example: with base "reddot.lru." and name "navigation" the path is
        // "reddot.lru.navigation".
        return base + name;
    }

    /**
     * creates a string from parts if the parameter is not a filled string
     * and calls putLRU(String lru) to put the string into the lru.
     * If a parameter is null, the part will be ignored! To create a valid
     * token for the lru it is recommended to put some default information to a
     * not null part.
     *
     * @param items part of the string (called lru) which can be replaced by putLRU(String lru)
     *              if the lru string is already filled. The array will be merged to one string
     *              joined by the token separator.
     */
    public void putLRU(String[] items) {
        putLRU(getLRUStringFromParts(items));
    }

    /**
     * clears the lru.
     */
    public void clear() {
        lrus.clear();
    }

    /**
     * Puts a lru token to the lru list as first element.
     * If the lru token exists inside the list, it will be
     * moved as first element to the list.
     *
     * @param lru token the lru token for a pressed navigation url / flavor / structure entry
     */
    public void putLRU(String lru) {
        putLRU(lru, false);
    }

    /**
     * Puts a lru token to the lru list.
     * If param setNew is set false then the lru token is moved
     * (or inserted) as first element to the list.
     * If param setNew is set true then the lru token will be appended
     * to the end of the list.
     *
     * @param lru    the lru token for a pressed navigation url / flavor / structure entry
     * @param setNew indicator if the lru will be appended to the end of the list
     */
    public void putLRU(String lru, boolean setNew) {
        // A null token is ignored, so putLRU(String[]) with a null or empty array changes nothing.
        if (lru != null) {
            synchronized (lrus) {
                if (setNew) {
                    // Appending skips the duplicate check, so a token already present may appear
                    // twice.
                    lrus.add(lru);
                } else {
                    // Removing first keeps each token unique in the list; putting "b" into [a, b,
                    // c] gives [b, a, c].
                    lrus.remove(lru);
                    lrus.add(0, lru);
                }

                // remove the last if size > MAX_ENTRIES
                while (lrus.size() > MAX_ENTRIES) {
                    lrus.remove(MAX_ENTRIES);
                }
            }
        }
    }

    /**
     * creates a string from an array if the parameter is not a filled string.
     * If a parameter is null, the part will be ignored! To create a valid
     * token for the lru it is recommended to put some default information to a
     * not null part.
     *
     * @param items the array to merge to one string
     * @return resulting string (lru token candidate)
     */
    private String getLRUStringFromParts(String[] items) {
        // Stays null for a null or empty array, which callers treat as nothing to put or remove.
        String lru = null;

        if (items != null && items.length > 0) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String item : items) {
                // Null parts are skipped without a separator, so {"a", null, "b"} gives "a~b", the
                // same token as {"a", "b"}; all-null parts give "".
                if (item != null) {
                    if (!first) {
                        sb.append(getTokenSeparator());
                    }
                    sb.append(item);
                    first = false;
                }
            }
            lru = sb.toString();
        }

        return lru;
    }

    /**
     * removes the lru token created from items from the lru list.
     *
     * @param items array of token subparts to remove
     */
    public void removeFromLrus(String[] items) {

        String lru = getLRUStringFromParts(items);

        if (lru != null) {
            synchronized (lrus) {
                lrus.remove(lru);
            }
        }
    }

    /**
     * returns the internal list of lru entries.
     *
     * @return List lru entries as stringlist
     */
    public List<String> getLRUs() {
        // Returns the live list, not a copy; callers that change it bypass the MAX_ENTRIES trim
        // and the lock on lrus.
        return lrus;
    }

    /**
     * gets the user-storaged lru items and loads the stored panel status.
     *
     * @return List of lru entries as string token
     */
    private List<String> getLRUFromUser() {
        List<String> result = new ArrayList<String>();

        if (user != null) {

            try {
                Attribute attr = BAO.User().getAttribute(user, getPath());

                if (attr != null && !attr.childsIsEmpty()) {
                    Iterator iter = BAO.Attribute().getChildIterator(attr);

                    if (iter != null) {
                        while (iter.hasNext()) {
                            Attribute lruAttr = (Attribute)iter.next();

                            try {
                                // Each child's first value is one token, read in iteration order;
                                // a child that fails to read is logged and skipped, so the rest
                                // still load.
                                result.add(BAO.Attribute().get(lruAttr, 0));
                            } catch (AttributeException attrex) {
                                logLogger.info("", attrex);
                            }
                        }
                    }
                }
            } catch (AttributeException attrex) {
                logLogger.info("", attrex);
            }

            // get panel status
            try {
                Attribute attr = BAO.User().getAttribute(user, getPath(BASE_PANELSTATUS_PATH));

                if (attr != null && !attr.childsIsEmpty()) {
                    Iterator iter = BAO.Attribute().getChildIterator(attr);
                    if (iter != null) {
                        while (iter.hasNext()) {
                            Attribute panelAttr = (Attribute)iter.next();
                            try {
                                String panelName = panelAttr.getName();
                                String panelStatus = BAO.Attribute().get(panelAttr, 0);
                                // Panel states are loaded as a side effect of reading the list; a
                                // non-numeric value throws NumberFormatException, which the broad
                                // catch logs per entry.
                                panelStatusMap.put(panelName, Integer.valueOf(panelStatus));
                            } catch (Exception ex) {
                                logLogger.info("", ex);
                            }
                        }
                    }
                }
            } catch (AttributeException attrex) {
                logLogger.info("", attrex);
            }

        }

        return result;
    }

    /**
     * persists the lru items to the session user.
     */
    public void putLRUInUser() throws Exception {
        if (user != null) {
            Attributes attrs = BAO.User().getAttributes(user);

            // The old subtree is removed first, so an empty list leaves no attribute at the path.
            BAO.Attributes().remove(attrs, getPath());

            synchronized (lrus) {
                if (!lrus.isEmpty()) {
                    Attribute attr = BAO.Attributes().forceAttributePath(attrs, getPath());

                    Iterator iter = lrus.listIterator();
                    int i = 0;

                    while (iter.hasNext()) {
                        String lru = (String)iter.next();

                        if (lru != null) {
                            // Children are named by position 0, 1, 2..., which keeps the list
                            // order; i also counts null entries, so the names can skip a number.
                            Attribute attrLRU = BAO.Attribute().newAttribute(Integer.toString(i), lru);
                            BAO.Attribute().appendChild(attr, attrLRU);
                        }

                        i++;
                    }
                }
            }

            // The panel status is written only through this call, so it is persisted only when a
            // user is present.
            putPanelStatus();
        }
    }

    /**
     * persists the panel status to the session user.
     */
    public void putPanelStatus() {

        // With an empty map the stored panel status is left as it was, so it is never cleared from
        // here.
        if (!panelStatusMap.isEmpty()) {
            // Unlike putLRUInUser this does not check user for null.
            Attributes attrs = BAO.User().getAttributes(user);

            BAO.Attributes().remove(attrs, getPath(BASE_PANELSTATUS_PATH));

            Attribute attr = BAO.Attributes().forceAttributePath(attrs, getPath(BASE_PANELSTATUS_PATH));
            for (Map.Entry<String, Integer> entry : panelStatusMap.entrySet()) {
                Integer panelStatus = entry.getValue();
                if (panelStatus != null) {
                    Attribute attrLRU = BAO.Attribute().newAttribute(entry.getKey(), panelStatus.toString());
                    BAO.Attribute().appendChild(attr, attrLRU);
                }
            }
        }
    }

    /**
     * override this method if selectbox is provided.
     * 
     * @param session web session
     * @param rsrc resource bundle
     * @return the selectbox for the handler implementation
     */
    public WebFormSelect getSelectbox(
        WebletSession session,
        CisResourceBundle rsrc
    ) {
        return null;
    }

    /**
     * override this method to handle a request for this handler.
     * 
     * @param webletType the webletType
     * @param session the web session
     * @param req the webreqeust
     * @param resp the webresponse
     * @param param parameter
     * @throws Exception if sth goes wrong
     */
    public void go(
        WebletInterface.WebletType webletType,
        WebletSession session,
        DSWebletRequest req,
        DSWebletResponse resp,
        String param
    ) throws Exception {
    }


    /**
     * returns the panelstatus.
     *
     * @param panelName name of the panel
     * @return panel status (PANEL_CLOSE, PANEL_OPEN or PANEL_NONE)
     */
    public int getPanelStatus(String panelName) {
        // Panels without a stored entry report PANEL_CLOSE; PANEL_NONE is never set here.
        int panelStatus = panelStatusDefault;
        
        Integer i = panelStatusMap.get(panelName);
        if (i != null) {
            panelStatus = i.intValue();
        }
        return panelStatus;
    }

    /**
     * puts the panelstatus to the panel status map.
     *
     * @param panelName name of the panel, if null nothing is put to the map
     * @param panelClose yes or no 
     */
    public void setPanelStatus(String panelName, boolean panelClose) {
        // The boolean can only give CLOSE or OPEN.
        int status = panelClose ? PANEL_CLOSE : PANEL_OPEN;
        if (panelName != null) {
            panelStatusMap.put(panelName, status);
        }
    }
}
