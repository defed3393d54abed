/*
 * Holds the criteria and paging state for one list of sessions, and decides entry by entry which
 * sessions land on the current page. setFilter clears the criteria, reads them from the request,
 * normalises them and builds a readable summary. The caller then tests each session with
 * isSessionValid (and each server with isWebServerValid) and passes the matches to
 * addToSessionInfosList, which counts every entry it is offered and keeps at most MAX_ROW of them.
 * refreshForPage moves startIndex before a pass. getSessionInfosList is read after the pass,
 * because in end-of-list mode it swaps in the last page and corrects startIndex. Unset criteria
 * are kept as null strings or -1 integers.
 */
package de.elvotec.idea.sis;

import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class SessionFilter implements Serializable
{
    private static final long serialVersionUID = 3306800591200013081L;

    /**
     * Request parameter names read by setFilterParameter. web_server is read but not counted by
     * checkFilterActive, so isSessionValid ignores it and only isWebServerValid checks it.
     */
    public final static String PARAM_WEB_SERVER      = "web_server";
    public final static String PARAM_REMOTE_IP      = "remote_ip";
    public final static String PARAM_ALIAS          = "alias";
    public final static String PARAM_STATUS         = "status";
    public final static String PARAM_VALID_FROM     = "valid_from";
    public final static String PARAM_VALID_TO       = "valid_to";
    public final static String PARAM_USER_NAME      = "user_name";
    public final static String PARAM_ENQUIRE_FROM   = "enquire_from";
    public final static String PARAM_ENQUIRE_TO     = "enquire_to";

    /** Max. number of sessions displayed per page */
    public static final int MAX_ROW = 50;

    /**
     * Set to null by the constructor, so it stays null until setServerAddressName is called; being
     * transient, it is null again after deserialization.
     */
    private transient List<String>               serverAddressName;    

    /** the sessions of the current page */
    private transient Collection<SessionInfoBean> sessionInfosList;

    /**
     * Unlike the page list this list is serialized; it is only stored and returned by its
     * accessors.
     */
    private List<SessionInfoBean>                 sessionInfosResultList;

   /** Keeps the last page of sessions, used for paging to the end of the list. */
    private transient Deque<SessionInfoBean> reverse;
    
    /**
     * Summary text built by createDisplayFilter; it is null when no criterion is set.
     */
    private String displayFilter;

    /** filter of 'web_server' */
    private String web_server;

    /**filter of 'remote_ip' */
    private String remote_ip;

    /** filter of 'alias' */
    private String alias;

    /** filter of 'user_name' */
    private String user_name;

    /** filter of 'aParaColumn' */
    private String paraColumn;

    /** the session id of the requestor */
    private String requestorSessionID;

    /** filter of 'status' */
    private int status;

    /** filter of 'valid_from' */
    private int valid_from;

    /** filter of 'valid_to' */
    private int valid_to;

    /** filter of 'enquire_from' */
    private int enquire_from;

    /** filter of 'enquire_to' */
    private int enquire_to;

    /** do we have a filter active? */
    private boolean filterActive;

    /** is the current page full? */
    private boolean isProcessDone;

    /** have we more results? */
    private boolean isMoreDown;

    /** current result pointer */
    private int currentIndex;

    /** start result pointer */
    private int startIndex;

    /** sort mode */
    private int sortMode;

    /** how many filter modifications were done */
    private int filterCounter;

    /** replication information per server */
    private transient Map<ServerIpObject, Object> sessionReplicationsInfo;

    /** Create a new Filter object.
     * Caution: the session lists and the replication information are transient.
     */
    public SessionFilter()
    {
        // reset() runs first, so every criterion starts at its unset marker. Java serialization
        // does not run this constructor and these fields are transient, so after deserialization
        // the lists stay null until refreshForPage recreates both of them or refresh recreates the
        // page list. No method here recreates the replication map.
        reset();
        sessionInfosList        = new ArrayList<SessionInfoBean>();
        reverse                 = new LinkedList<SessionInfoBean>();
        sessionReplicationsInfo = new HashMap<ServerIpObject, Object>();
        displayFilter           = null;
        startIndex              = 0;
        isMoreDown              = false;
        serverAddressName       = null;
        sortMode                = 0;
        filterCounter           = 0;
        requestorSessionID      = null;
    }

    /**
     * Clears every criterion to its unset marker and rewinds the pass (currentIndex 0,
     * isProcessDone false). It keeps startIndex, sortMode, the lists and displayFilter.
     */
    public void reset() {
        web_server              = null;
        remote_ip               = null;
        alias                   = null;
        user_name               = null;
        paraColumn              = "-1";
        status                  = -1;
        valid_from              = -1;
        valid_to                = -1;
        enquire_from            = -1;
        enquire_to              = -1;
        filterActive            = false;
        isProcessDone           = false;
        currentIndex            = 0;
    }

    /**
     * Prepares a new pass over all sessions: both page buffers are replaced, and shift picks the
     * first entry (0 first page, 1 previous, 2 next, 3 last; any other value keeps both indexes).
     * isProcessDone is not cleared here, and while it is true addToSessionInfosList adds nothing.
     */
    public void refreshForPage(int shift) {
        sessionInfosList = new ArrayList<SessionInfoBean>();
        reverse          = new LinkedList<SessionInfoBean>();
        isMoreDown       = false;

        switch(shift) {
          case 0: // goto Homepage
            startIndex   = 0;
            currentIndex = 0;
            break;
          case 1: // goto previous Page
            startIndex   -= MAX_ROW;
            currentIndex = 0;
            break;
          case 2: // goto next page
            // currentIndex sits one past the entry that overflowed the page, so minus one gives
            // the first unshown entry. Example: startIndex 0, entries 0..50 offered, entry 50
            // finds the page full, currentIndex becomes 51, and the new startIndex is 50.
            startIndex   = currentIndex - 1;
            currentIndex = 0;
            break;
          case 3: //goto the endline
            startIndex   = 0;
            // -1 switches addToSessionInfosList into counting mode. Every entry goes into reverse
            // and raises startIndex, so after the pass startIndex equals the number of entries
            // offered.
            currentIndex = -1;
            break;
          default:
            break;
        }

        // Catches the previous-page step running past the start, e.g. startIndex 30 minus MAX_ROW
        // gives -20, which is reset to 0. A negative value left by end mode is also cleared here
        // on the next move.
        if (startIndex < 0) {
            startIndex = 0;
        }
    }

    // Refresh Filter for a new Parameter on the List
    public void refresh() {
        // Restarts counting from the same startIndex. Only the page list, currentIndex and
        // isMoreDown are reset; reverse and isProcessDone are left as they are.
        sessionInfosList = new ArrayList<SessionInfoBean>();
        currentIndex     = 0;
        isMoreDown       = false;
    }

    // Set resp. Get the Server Address name
    public void setServerAddressName(List<String> addrList) {
        serverAddressName = addrList;
    }

    public List<String> getServerAddressName() {
        return serverAddressName;
    }

    // Set resp. Get the sort mode
    public void setSortMode(int sort) {
        sortMode = sort;
    }

    public int getSortMode() {
        return sortMode;
    }

    // Reads the filter parameters from the request
    public void setFilterParameter(DSWebletRequest req) {
        // web_server is only overwritten when the raw parameter is not empty, so an absent
        // parameter keeps the previous value. setFilter calls reset first, which clears it anyway.
        String val = req.getParameter(PARAM_WEB_SERVER);
        if (!BasicStringTool.isEmptyString(val)) {
            web_server         = getStringParameter(req, PARAM_WEB_SERVER);
        }

        // sessons filter
        remote_ip               = getStringParameter(req, PARAM_REMOTE_IP);
        // The other string criteria are overwritten on every call, and a blank value or "*"
        // becomes null.
        alias                   = getStringParameter(req, PARAM_ALIAS);
        user_name               = getStringParameter(req, PARAM_USER_NAME);
        // The integer criteria pass through getIntParameter, so any negative input becomes -1.
        status                  = getIntParameter(req, PARAM_STATUS);
        valid_from              = getIntParameter(req, PARAM_VALID_FROM);
        valid_to                = getIntParameter(req, PARAM_VALID_TO);
        enquire_from            = getIntParameter(req, PARAM_ENQUIRE_FROM);
        enquire_to              = getIntParameter(req, PARAM_ENQUIRE_TO);
        // Ranges are checked before checkFilterActive, so an inverted range that gets dropped does
        // not switch the filter on.
        checkValidAndEnquire();

        // is anything to filter at all?
        checkFilterActive();
    }

    private void checkValidAndEnquire() {

        // An inverted range drops both bounds instead of swapping them, e.g. valid_from 10 with
        // valid_to 5 makes both -1. A single bound on its own is kept.
        if ((valid_from > -1) && (valid_to > -1) && (valid_from > valid_to)) {
            valid_from = -1;
            valid_to   = -1;
        }
        if ((enquire_from > -1) && (enquire_to > -1) && (enquire_from > enquire_to)) {
            enquire_from = -1;
            enquire_to   = -1;
        }
    }

    /**
     * Returns the trimmed value, or null when the parameter is missing, blank or "*", so all three
     * mean no filter. Example: "  srv*  " gives "srv*".
     */
    private String getStringParameter(DSWebletRequest req, String param) {

        String val = req.getParameter(param);
        if (val != null) {
            val = val.trim();
            if (val.length() == 0) {
                return null;
            }
            if (val.equals("*")) {
                return null;
            }
        }
        return val;
    }

    private int getIntParameter(DSWebletRequest req, String param) {
        // Any negative number becomes -1, the value every range and status check treats as unset;
        // 0 and above are kept.
        int result = req.getParameterAsInt(param);
        if (result < 0) {
            result = -1;
        }
        return result;
    }

    public void setParaColumn(String aParaColumn) {
        // Blank or null input is stored as "-1", the same string reset uses, so getParaColumnAsInt
        // yields -1 and isFilterActive ignores the column.
        if ((aParaColumn == null) || (aParaColumn.trim().length() == 0)) {
            paraColumn = "-1";
        } else {
            paraColumn = aParaColumn;
        }
    }

    public String getParaColumn() {
        return paraColumn;
    }

    public int getParaColumnAsInt() {
        // Converts with BasicStringTool.toInt, passing -1 as the fallback.
        return BasicStringTool.toInt(paraColumn, -1);
    }

    public void setWebServer(String wbserver) {
        web_server = wbserver;
    }

    public String getWebServer() {
        // Like the next two getters, this returns an empty string for an unset (null) criterion;
        // the field itself stays null.
        if (web_server == null) {
            return "";
        } else {
            return web_server;
        }
    }

    public String getRemoteIP() {
        if (remote_ip == null) {
            return "";
        } else {
            return remote_ip;
        }
    }

    public String getAlias() {
        if (alias == null) {
            return "";
        } else {
            return alias;
        }
    }

    public String getUserName() {
        if (user_name == null) {
            return "";
        } else {
            return user_name;
        }
    }

    public void setUserName(String aUser_name) {
        user_name = aUser_name;
    }

    public void setStatus(int aStatus) {
        status = aStatus;
    }

    public String getStatusAsStr() {
        // This and the next four getters return the number as text, with -1 shown as an empty
        // string; e.g. status 3 gives "3".
        if (status == -1) {
            return "";
        }
        return String.valueOf(status);
    }

    public String getValidFromAsStr() {
        if (valid_from == -1) {
            return "";
        }
        return String.valueOf(valid_from);
    }

    public String getValidToAsStr() {
        if (valid_to == -1) {
            return "";
        }
        return String.valueOf(valid_to);
    }

    public String getEnquireFromAsStr() {
        if (enquire_from == -1) {
            return "";
        }
        return String.valueOf(enquire_from);
    }

    public String getEnquireToAsStr() {
        if (enquire_to == -1) {
            return "";
        }
        return String.valueOf(enquire_to);
    }

    public String getDisplayFilter() {
        return displayFilter;
    }

    public void setFilter(DSWebletRequest req, CisResourceBundle rsrc) {
        // Clears all criteria and the summary, then reads the request and rebuilds the summary.
        // Because of this order, any criterion absent from the request ends up unset, web_server
        // included.
        reset();
        displayFilter = null;
        setFilterParameter(req);
        createDisplayFilter(rsrc);
    }

    public void createDisplayFilter(CisResourceBundle rsrc)
    {
        // first tells whether a ", " separator is needed before the next part. Each set criterion
        // adds a label from the bundle, "=" and its value; ranges print only the bounds that are
        // set. Example: alias "srv*" plus enquire_from 5 gives the hdrServerAlias text, "=srv*, ",
        // then the hdrRequests text, the hflFrom text and 5, separated by spaces.
        boolean first = true;
        StringBuilder buffer = new StringBuilder();

        if (web_server != null) {
            buffer.append(rsrc.get("hdrWebServer")).append("=").append(web_server);
            first = false;
        }
        if (remote_ip != null) {
            if (!first) {
                buffer.append(", ");
            }
            buffer.append(rsrc.get("hdrRemoteIP")).append("=").append(remote_ip);
            first = false;
        }
        if (alias != null) {
            if (!first) {
                buffer.append(", ");
            }
            buffer.append(rsrc.get("hdrServerAlias")).append("=").append(alias);
            first = false;
        }
        if (user_name != null) {
            if (!first) {
                buffer.append(", ");
            }
            buffer.append(rsrc.get("hdrLogin")).append("=").append(user_name);
            first = false;
        }
        if (status > -1) {
            if (!first) {
                buffer.append(", ");
            }
            // Status is shown through OnlineReportUtils.getAuthenticationStatusDescription, not as
            // the raw number.
            buffer.append(rsrc.get("hdrStatus")).append("=").append(OnlineReportUtils.getAuthenticationStatusDescription(rsrc, status));
            first = false;
        }
        if ((valid_from > -1) || (valid_to > -1)) {
            if (!first) {
                buffer.append(", ");
            }
            buffer.append(rsrc.get("hdrTTL"));
            if (valid_from > -1) {
                buffer.append(" ").append(rsrc.get("hflFrom")).append(" ").append(getValidFromAsStr());
            }
            if (valid_to > -1) {
                buffer.append(" ").append(rsrc.get("hflTo")).append(" ").append(getValidToAsStr());
            }
            first = false;
        }
        if ((enquire_from > -1) || (enquire_to > -1)) {
            if (!first) {
                buffer.append(", ");
            }
            buffer.append(rsrc.get("hdrRequests"));
            if (enquire_from > -1) {
                buffer.append(" ").append(rsrc.get("hflFrom")).append(" ").append(getEnquireFromAsStr());
            }
            if (enquire_to > -1) {
                buffer.append(" ").append(rsrc.get("hflTo")).append(" ").append(getEnquireToAsStr());
            }
            first = false;
        }
        // An empty buffer means no criterion is set, and this is reported as null, not as an empty
        // string.
        if (buffer.length() > 0) {
            displayFilter = buffer.toString();
        } else {
            displayFilter = null;
        }
    }



    // to fill an already created list
    public void setSessionInfosList(List<SessionInfoBean> list) {
        // Stores the given list itself, so later additions go into the caller's list and count
        // against MAX_ROW.
        sessionInfosList = list;
    }

    // Returns the beans of the current page
    public  Collection<SessionInfoBean> getSessionInfosList() {

        // the case that we have to shift maybe more than one Page
        if (currentIndex == -1) {

            // End mode: the pass left startIndex at the entry count and reverse holding the last
            // MAX_ROW entries, so stepping back MAX_ROW points at the first of them. Example: 120
            // entries give startIndex 70 and a page of entries 70..119; 30 entries give -20, which
            // isMoreUp reports as no earlier page. Calling this before the pass ends would swap in
            // a partial list.
            startIndex -= MAX_ROW;
            currentIndex = 0;

            // on the first a reverse list
            sessionInfosList = reverse;
            // clear the reverse
            reverse = new LinkedList<SessionInfoBean>();
        }
        // In end mode the swap runs once; later calls return the same page because currentIndex is
        // now 0.
        return sessionInfosList;
    }

    // Add a List of Beans, stops when the page is full
    public boolean addToSessionInfosList(List<SessionInfoBean> sessionInfos) {
        // Offers the entries in order and stops at the first one that reports the page full. The
        // result is false for an empty list or a page that never fills. In end mode the result is
        // isProcessDone unchanged (false after reset), so the whole list is consumed.
        boolean result = false;

        for (SessionInfoBean bean : sessionInfos) {
            result = addToSessionInfosList(bean);
            if (result) {
                break;
            }
        }
        return result;
    }

    // increments the current pointer: do we shift a page before or for the result?
    public boolean addToSessionInfosList(SessionInfoBean sessionInfo) {

        // the case shifting more than one page!
        if (currentIndex == -1) {
            // set it up
            reverse.add(sessionInfo);
            // In this mode startIndex doubles as the running count of entries.
            startIndex++;

            // keep only the last page
            if (reverse.size() > MAX_ROW) {
                // Dropping the oldest entry keeps reverse at MAX_ROW entries, which become the
                // last page.
                reverse.removeFirst();
            }
        } else {
            // the case that the index fits and the page is not full yet
            if ((currentIndex >= startIndex) && (!isProcessDone)) {
                // Only entries at or after startIndex are taken. The first one that finds the page
                // full is not added, but marks the pass done and signals a further page. Example:
                // with startIndex 50, offers 0..49 are skipped, 50..99 added, and 100 sets both
                // flags.
                if (sessionInfosList.size() < MAX_ROW) {
                    sessionInfosList.add(sessionInfo);
                } else {
                    isProcessDone = true;
                    isMoreDown    = true;
                }
            }
            // refreshForPage(2) computes the next startIndex from this count, so entries offered
            // after true was returned would push that start further.
            currentIndex++; // count every offered entry
        }
        return isProcessDone;
    }

    // returns if we have more results
    public boolean isMoreDown() {
        return isMoreDown;
    }

    // returns if we have less results
    public boolean isMoreUp() {
        // True when the page does not start at the first entry; a negative startIndex left by end
        // mode also yields false.
        return (startIndex > 0);
    }


    public boolean isProcessDown() {
        return isProcessDone;
    }

    public void setProcessDown(boolean a) {
        isProcessDone = a;
    }

    // is the Web Server Name valid?
    public  boolean isWebServerValid(String webServerName) {
        // An empty name always passes. Otherwise the web_server criterion is matched as a glob
        // pattern, and an unset criterion passes through checkForValue.
        boolean result = true;

        if (!BasicStringTool.isEmptyString(webServerName)) {
            RegExHelper regEx = new RegExHelper(RegExHelper.Type.GLOB, true);
            result = checkForValue(regEx, web_server, webServerName);
        }
        return result;
    }

    // Calls on each SessionInfoBean!
    public boolean isSessionValid(String qRemotIP, String qAlias, String qLogin, int qStatus, long qValid, long qRequests) {
        // With no active filter every session passes. Otherwise the checks run in order (remote
        // IP, alias, login, status, request count, validity) and stop at the first miss.
        boolean result = true;

        if (filterActive) {

            RegExHelper regEx = new RegExHelper(RegExHelper.Type.GLOB, true);

            // check the filter of pattern
            result = checkForValue(regEx, remote_ip, qRemotIP);
            if (result) {
                result = checkForValue(regEx, alias, qAlias);
            }
            if (result) {
                result = checkForValue(regEx, user_name, qLogin);
            }
            if (result) {
                // Status must match exactly unless the criterion is -1.
                result = (status == -1) || (qStatus == status);
            }

            // check the range of longs
            if (result) {
                // qRequests is checked against the enquire range and qValid against the valid
                // range; the int bounds widen to long.
                result = checkForLong(qRequests, enquire_from, enquire_to);
            }
            if (result) {
                result = checkForLong(qValid, valid_from, valid_to);
            }
        }
        return result;
    }

    /**
     * A null pattern or a null value counts as a match, so missing session data never excludes a
     * session; otherwise the value must match the glob pattern.
     */
    private boolean checkForValue(RegExHelper regEx, String filterValue, String value) {
        boolean result = true;

        if ((filterValue != null) && (value != null)) {
            result = regEx.match(filterValue, value, false);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Bounds are inclusive, and a -1 on either side switches that side off. Example: from 5, to -1
     * lets 5 and 900 pass but rejects 3; from 5, to 10 rejects 11.
     */
    private boolean checkForLong(long a, long from, long to) {
        boolean result = true;

        if ((from == -1) && (to == -1)) {
            // range is not set!
            result = true;
        } else {
            if ((from > -1) && (a < from)) {
                return false;
            }
            if ((to > -1) && (a > to)) {
                return false;
            }
        }
        return result;
    }

    // check if the Filter is active
    private void checkFilterActive() {

        // Counts only the criteria isSessionValid uses; web_server and paraColumn do not switch
        // this flag on.
        filterActive = false;
        if (remote_ip != null) {
            filterActive = true;
        }
        if (alias != null) {
            filterActive = true;
        }
        if (user_name != null) {
            filterActive = true;
        }
        if (status > -1) {
            filterActive = true;
        }
        if ((enquire_from > -1) || (enquire_to > -1)) {
            filterActive = true;
        }
        if ((valid_from > -1) || (valid_to > -1)) {
            filterActive = true;
        }
    }

    // Set resp. get the First Index Counter
    public void setStarIndex(int idx) {
        // Sets the first entry index directly, without the clamp to zero in refreshForPage.
        startIndex = idx;
    }

    public int getStarIndex() {
        return startIndex;
    }

    public boolean isFilterActive() {
        // Broader than filterActive: it is also true when only web_server or a parameter column
        // (index above -1) is set.
        boolean result = filterActive;
        if (!result) {
            if ((web_server != null) || (alias != null) || (getParaColumnAsInt() > -1)) {
                result = true;
            }
        }
        return result;
    }

    public void increasFilterCounter() {
        filterCounter++;
    }

    public void increasFilterCounter(int delta) {
        // The delta is added unchecked, so a negative delta lowers the count.
        filterCounter += delta;
    }

    public int getFilterCounter() {
        return filterCounter;
    }

    public void resetFilterCounter() {
        filterCounter = 0;
    }

    public void setRequestorSessionID(String sessionSID) {
        this.requestorSessionID = sessionSID;
    }

    public  String getRequestorSessionID() {
        return requestorSessionID;
    }
    public Map<ServerIpObject, Object> getSessionReplicationsInfo()
    {
        // Returns the map field itself, so callers fill it in place; being transient, it is null
        // after deserialization.
        return this.sessionReplicationsInfo;
    }
    public List<SessionInfoBean> getSessionInfosResultList()
    {
        return sessionInfosResultList;
    }

    public void setSessionInfosResultList(List<SessionInfoBean> sessionInfosResultList)
    {
        this.sessionInfosResultList = sessionInfosResultList;
    }
}
