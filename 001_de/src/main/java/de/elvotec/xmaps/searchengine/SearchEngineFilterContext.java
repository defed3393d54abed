package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueQuery;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.taskqueue.TaskQueueEntryIdentity;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object has all parameter and values for filling in the SearchEngineFilter class.
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineFilterContext implements Serializable {

    private static Logger logger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    /**
     * Serial UID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Mapping from the server name to a set of queues name
     * <p>
     * Example serverQueue.get("SERVER1") creates set of all queues handled by the server SERVER1
     */
    private Map<String, Set<String>> serverQueue = new HashMap<>();

    /**
     * Queue name mapping.
     * <p>
     * Maps the internally used format "connector (servername)" to the queue name.
     */
    private Map<String, String> queueNameMapping;

    /**
     * Queue name mapping.
     * <p>
     * Maps the queue name back to the internally used format "connector (servername)".
     */
    private Map<String, String> backQueueNameMapping;

    /**
     * All available queues.
     */
    private Set<String> queues = new HashSet<>();

    /**
     * All available projects.
     */
    private Set<String> projects = new HashSet<>();

    /**
     * Query for display information of available connectors and queues
     */
    private TaskQueueQuery tempQuery;

    /**
     * Query for select queue entries
     */
    private TaskQueueQuery activeQuery;

    /**
     * Pagination of queue entries list
     */
    private Page<TaskQueueEntryIdentity> page;

    /**
     * Filter Definition String.
     */
    private String filterString;

    /**
     * Size of requests to the database.
     */
    private int page_size;

    /**
     * State of the SelectAll checkbox.
     */
    private boolean selectAll;

    /**
     * Flag showing, if the error hyperlinks should be set for failed task queue entries/
     */
    private boolean errorTags;

    /**
     * Page size defaults to 20.
     */
    public SearchEngineFilterContext() {
        queueNameMapping = new HashMap<String, String>();
        backQueueNameMapping = new HashMap<String, String>();
        filterString = null;
        this.page_size = 20;
        selectAll = false;
    }

    /**
     * This is to store the Task Queue's connectior name and its corresponding server name. The Server Alias is used as the name of the key in the HASH
     * Map and the name "connector (server)" is added to the set of values against the key.
     *
     * @param serverAlias   the name of the server an the key in the Hash Map.
     * @param queueName     name of the queue.
     * @param connectorName name of the connector.
     */
    public void setServerQueue(String serverAlias, String queueName, String connectorName) {
        // The display name is "connector (server)", e.g. "idx (SERVER1)"; this key links the
        // per-server sets, the global queue set and both name mappings.
        String name = connectorName + " (" + serverAlias + ")";
        Set<String> set = serverQueue.get(serverAlias);
        if (set == null) {
            set = new HashSet<String>();
            serverQueue.put(serverAlias, set);
        }
        set.add(name);
        this.queues.add(name);
        this.queueNameMapping.put(name, queueName);
        // The reverse mapping keeps only the last display name for a queue name that is registered
        // more than once.
        this.backQueueNameMapping.put(queueName, name);

    }


    /**
     * Store the page (given by database access manager)
     *
     * @param page the query result for pagination.
     */
    public void setPage(Page<TaskQueueEntryIdentity> page) {
        this.page = page;
    }

    /**
     * Returns the query result for pagination
     *
     * @return the <tt>Page</tt> of pagination.
     */
    public Page<TaskQueueEntryIdentity> getPage() {
        return page;
    }

    /**
     * Get the flag moreUp (for pagination).
     *
     * @return <tt>true</tt> if moreUp is available, else <tt>false</tt>.
     */
    public boolean isMoreUp() {
        boolean result = false;
        if (page != null) {
            result = page.moreUp();
        }
        return result;
    }

    /**
     * Get the flag moreDown (for pagination).
     *
     * @return <tt>true</tt> if moreDown is available, else <tt>false</tt>.
     */
    public boolean isMoreDown() {
        boolean result = false;
        if (page != null) {
            result = page.moreDown();
        }
        return result;
    }

    /**
     * Is the "SelectAll" checkbox marked.
     *
     * @return <tt>true</tt> if the "SelectAll" checkbox marked, else <tt>false</tt>.
     */
    public boolean isSelectAll() {
        return selectAll;
    }

    /**
     * Set the "SelectAll" flag.
     *
     * @param selectAll state of the "SelectAll" checkbox
     */
    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    /**
     * Set the page size.
     *
     * @param page_size the number of history records on page.
     */
    public void setPageSize(int page_size) {
        this.page_size = page_size;
    }

    public int getPageSize() {
        return page_size;
    }

    /**
     * This to store the list of Projects to a HashSet.
     *
     * @param prjs List of the projects stored in the database.
     */
    public void setProjects(List<String> prjs) {
        // Projects are added to the existing set; earlier entries are never cleared.
        if (prjs != null) {
            this.projects.addAll(prjs);
        }
    }

    /**
     * Returns the Set of Projects stored in Database.
     *
     * @return HastSet of project names.
     */
    public Set<String> getProjects() {
        // Returns the live set, so callers can change it.
        return this.projects;
    }

    /**
     * Returns the Set of TaskQueue names.
     *
     * @return HastSet of task queue names.
     */
    public Set<String> getQueues() {
        return this.queues;
    }

    /**
     * Returns the serverQueue Map
     *
     * @return HashMap of Queues names stored against the Server Alias.
     */
    public Map<String, Set<String>> getServerQueue() {
        return this.serverQueue;
    }

    /**
     * This is to get the Iterator of Projects stored in HasSet
     *
     * @return the iterator for project list.
     */
    public Iterator<String> getProjectsIterator() {

        return this.projects.iterator();
    }

    /**
     * This is to get the Iterator of Queues stored in HasSet
     *
     * @return the iterator of task queue list.
     */
    public Iterator<String> getQueuesIterator() {
        // Requires setTempQuery to have run first, or tempQuery is null.
        String tempServer = tempQuery.getServer();
        // An empty server means all servers, so every queue is listed.
        if ("".equals(tempServer)) {
            return this.queues.iterator();
        }
        Set<String> serverQueues = this.serverQueue.get(tempServer);
        Iterator<String> result = serverQueues == null ? null : serverQueues.iterator();
        if (result == null) {
            // create empty iterator
            result = Collections.<String>emptyList().iterator();
        }
        return result;
    }


    /**
     * This is to know if the Queues available to the system is empty
     *
     * @return <tt>true</tt> if no queues are available, else <tt>false</tt>.
     */
    public boolean isQueuesEmpty() {
        // Checks servers rather than the queue set; both are filled together in setServerQueue.
        return this.serverQueue.isEmpty();
    }


    /**
     * This method is to get the iterator of Server Name List.
     *
     * @return iterator of server list
     */
    public Iterator<String> getServerQueueKeyIterator() {
        Set<String> set = this.serverQueue.keySet();
        return set.iterator();
    }


    /**
     * This method is to set the temporary query parameter with the first server and its queues.
     */
    public void setTempQuery() {
        // Picks the first key of a HashMap, so which server is chosen first is not fixed.
        if (!this.serverQueue.isEmpty()) {
            Iterator<String> iter = getServerQueueKeyIterator();
            String tempServer = iter.next();
            Set<String> tempQueues = serverQueue.get(tempServer);

            this.tempQuery = new TaskQueueQuery(tempQueues, tempServer, "", Status.NEW.name());
        } else {
            // With no servers the query uses an empty server, which the iterators read as all
            // servers.
            this.tempQuery = new TaskQueueQuery(new HashSet<String>(), "", "", Status.NEW.name());
        }
    }

    /**
     * Get the value od Selected Server Name from the temporary query.
     *
     * @return selected server of the temporary fequest
     */
    public String getSelectedServer() {
        return tempQuery.getServer();
    }

    /**
     * Get the value of Selected Project from the temporary query.
     *
     * @return selected project of the temporary fequest
     */
    public String getSelectedProject() {
        return tempQuery.getProject();
    }

    /**
     * Get the value of the status from the temporary query.
     *
     * @return selected status of the temporary fequest
     */
    public String getSelectedStatus() {
        return tempQuery.getStatus();
    }

    /**
     * Find out whether the queue selected or not
     *
     * @param queueName internal name of the queue
     * @return boolean indicate whether the queue is select or not
     */
    public boolean isSelectedQueue(String queueName) {
        // Compares against the display names "connector (server)".
        return tempQuery.getQueues().contains(queueName);
    }

    /**
     * Get the number of queues for selection
     *
     * @return number of queue to display
     */
    public int getQueuesSize() {
        String tempServer = tempQuery.getServer();
        if ("".equals(tempServer)) {
            return this.queues.size();
        }
        // Like getQueuesIterator, an unknown server here has no queues.
        Set<String> serverQueues = this.serverQueue.get(tempServer);
        return serverQueues == null ? 0 : serverQueues.size();
    }

    /**
     * Set the parameters in temporary query.
     *
     * @param server  selected server name
     * @param project selected project name
     * @param status  selected status name
     * @param queues  set of selected queue names.
     */
    public void updateTempQuery(String server, String project, String status, String[] queues) {
        tempQuery.setServer(server);
        tempQuery.setProject(project);
        tempQuery.setStatus(status);
        tempQuery.setQueues(queues);
    }


    /**
     * Set the active query to a copy of the temporary query.
     */
    public void setActiveQuery() {
        try {
            // The active query is a copy, so later changes to the temporary query do not affect
            // it.
            activeQuery = tempQuery.clone();
        } catch (CloneNotSupportedException ex) {
            // If cloning fails, the previous active query is kept.
            logger.trace("SearchEngineFilterContext.setActiveQuery", ex, new Object[0]);
        }
    }

    /**
     * Get the active query.
     *
     * @return the active query
     */
    public TaskQueueQuery getActiveQuery() {
        return activeQuery;
    }

    /**
     * Get the string to display active parameters.
     *
     * @return filter string
     */
    public String getFilterString() {
        return filterString;
    }

    /**
     * Create the string for activated parameters and owner resource bundle as reference for translations.
     *
     * @param rsrc resource bundle with translations
     */
    public void createFilterString(CisResourceBundle rsrc) {
        // Without an active query the filter string keeps its old value.
        if (activeQuery != null) {
            StringBuilder buffer = new StringBuilder();

            String val = activeQuery.getServer();
            if (BasicStringTool.isEmptyString(val)) {
                val = "*";
            }
            buffer.append(rsrc.get("hflServer")).append(" = ").append(val).append(' ');

            val = activeQuery.getProject();
            if (BasicStringTool.isEmptyString(val)) {
                val = "*";
            }
            buffer.append(rsrc.get("lblProject")).append(" = ").append(val).append(' ');

            buffer.append(rsrc.get("hflState")).append(" = ");
            String status = activeQuery.getStatus();
            // "*" stands for any status and is shown as is; other statuses are looked up by key
            // "opt_" plus the lowercased name.
            if ("*".equals(status)) {
                buffer.append(status);
            } else {
                buffer.append(rsrc.get("opt_" + StringUtils.toLowerCase(status)));
            }

            filterString = buffer.toString();
        }
    }


    /**
     * Map queueName used internally to the queue name.
     *
     * @param queueName Name like "connector (servername)"
     */
    public String mapQueueName(String queueName) {
        String result = this.queueNameMapping.get(queueName);
        return result;
    }

    /**
     * Map from the queue name back to internally used queueName.
     *
     * @param queueName the queue name
     */
    public String backMapQueueName(String queueName) {
        String result = this.backQueueNameMapping.get(queueName);
        return result;
    }

    /**
     * Set flag, if the error tags should be inserted for failed task queue entries
     *
     * @param errorTags flag, if error tags should be inserted
     */
    public void setErrorTags(boolean errorTags) {
        this.errorTags = errorTags;
    }

    /**
     * Find out, if the error tags should be inserted for failed task queue entries
     *
     * @return <tt>true</tt> if error tags should be inserted, else <tt>false</tt>
     */
    public boolean isErrorTags() {
        return errorTags;
    }
}
