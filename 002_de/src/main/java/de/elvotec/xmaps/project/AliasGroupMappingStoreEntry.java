/*
 * Caches, per project, a read-only map from alias names to group ids that is read through the
 * content manager. init loads the map for every database the database service lists, and
 * getAliasGroupMap falls back to opening the project's database when no entry is cached yet.
 * Cluster notifications keep the cache current: a string action whose key starts with the
 * alias-map prefix or a database OPEN action reloads a project, and a CLOSEDB action drops it. All
 * entries live in one ConcurrentHashMap that these paths share.
 */
package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.DatabaseAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.model.DefaultStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RevisionInfo(revision = "$Revision: 66725 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AliasGroupMappingStoreEntry extends DefaultStoreEntry {


    /**
     * Keyed by project id, which is also the database alias; ConcurrentHashMap rejects null keys
     * and values, which is why readProject never stores null.
     */
    private final Map<String, Map<String, String>> store;

    /**
     * Constructor
     */
    public AliasGroupMappingStoreEntry() {
        store = new ConcurrentHashMap<String, Map<String, String>>();
    }

    /**
     * Read all databases and initialize the store
     */
    public void init() {
        // Loads each project once at startup so that later lookups usually hit the cache.
        for (Iterator<Database> iter = DatabaseServiceImpl.databases(); iter.hasNext();) {
            Database database = iter.next();
            readProject(database.getDBIdent().getProjectId());
        }
    }

    /**
     * Returns a map with aliasName to groupId Mapping.<br/>
     * <b>NOTE</b>: If this method is invoked before the notification has arrived,
     * this method will initialize this data and a subsequent invocation will deliver the contents.
     *
     * @param project the database alias
     * @return the aliasName to groupId mapping
     */
    public Map<String, String> getAliasGroupMap(String project) {
        // A null project id makes ConcurrentHashMap throw NullPointerException.
        Map<String, String> result = store.get(project);
        if (result == null) {
            //lazy loading
            //getDatabase initializes new Databases and triggers the notification.
            DatabaseServiceImpl.getDatabase(DBIdent.getProject(project));
            // Can still be null when opening the database did not lead to an entry being stored.
            result = store.get(project);
        }
        return result;
    }

    /*
     *  (non-Javadoc)
     * @see com.weldero.deliveryserver.configuration.api.StoreEntry#handleNotification(com.weldero.deliveryserver.clustercommunication.api.Notification)
     */
    @Override
    public NotificationResult handleNotification(Notification notification) {
        // Returned for every notification, whether or not it changed the cache.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        switch (notification.getType()) {
            case NOTIFICATION: {
                ActionNotification actionNotification = (ActionNotification) notification;
                for (Action action : actionNotification) {
                    switch (action.getActionType()) {
                        case STRING:
                            StringAction stringAction = ((StringAction) action);
                            String key = stringAction.getActionKey();
                            // A key such as "contentGroupAliasMap_shop" gives substring(20 + 1) =
                            // "shop"; the extra one skips the separator, and a key equal to the
                            // bare prefix would throw StringIndexOutOfBoundsException.
                            if (key.startsWith("contentGroupAliasMap")) {
                                //contentGroupAliasMap_"projectName" is the Key
                                String projectName = key.substring("contentGroupAliasMap".length() + 1);
                                readProject(projectName);
                            }
                            break;
                        case DATABASE:
                            DatabaseAction databaseAction = ((DatabaseAction) action);
                            switch (databaseAction.getDatabaseActionType()) {
                                case CLOSEDB:
                                    // After removal the next getAliasGroupMap call for this alias
                                    // takes the lazy loading path again.
                                    store.remove(databaseAction.getDbAlias());
                                    break;
                                case OPEN:
                                    // Database action types other than CLOSEDB and OPEN, and
                                    // notification types other than NOTIFICATION, leave the cache
                                    // unchanged.
                                    readProject(databaseAction.getDbAlias());
                                    break;
                            }
                            break;
                    }
                }
            }
        }
        return result;
    }

    /*
     *  (non-Javadoc)
     * @see com.weldero.deliveryserver.configuration.api.StoreEntry#removeFromStore(com.weldero.deliveryserver.clustercommunication.api.Notification)
     */
    @Override
    public boolean removeFromStore(Notification notification) {
        // This entry is never removed from the store because of a notification.
        return false;
    }

    private void readProject(String projectId) {
        DBIdent dbIdent = DBIdent.getProject(projectId);
        ContentManager contentManager = ManagerFactory.getContentManager();
        Map<String, String> map = contentManager.readGroupAliasMap(dbIdent);
        // Substitutes an empty map for a missing one, because ConcurrentHashMap cannot hold null
        // values; callers then see "no aliases" instead of a missing project.
        if (map == null) {
            map = Collections.emptyMap();
        }
        // Replaces any earlier map for the project, and the unmodifiable wrapper stops callers
        // from changing the cached entries.
        store.put(projectId, Collections.unmodifiableMap(map));
    }
}
