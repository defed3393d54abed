/*
 * Keeps, per project, the set of content identifiers whose content is flagged as needing a valid
 * XSRF token, and answers lookups against it. init fills the map from every database that the
 * database service lists. Cluster notifications keep the map current: a content action adds or
 * removes one identifier, and a database close or open drops or re-reads a whole project.
 * isRequiresValidXsrfToken reads the map and, for a project that is missing, opens its database
 * under a local write lock. The map and every set in it are concurrent, so lookups can run while
 * notifications update them.
 */
package com.weldero.deliveryserver.configuration.model;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.DatabaseAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.lock.impl.LocalLockService;
import de.elvotec.liveserver.urn.model.StringURN;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RevisionInfo(revision = "$Revision: 64530 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XsrfContentStoreEntry extends DefaultStoreEntry {

    /**
     * XSRF store Map with project name as key and a set of XSRF protected
     * documents.
     */
    private final Map<String, Set<String>> store = new ConcurrentHashMap<>();

    @Override
    public void init() {
        // Keys the map by the project id of each listed database; readProject replaces any set
        // already stored for that key.
        for (Iterator<Database> iter = DatabaseServiceImpl.databases(); iter.hasNext();) {
            Database database = iter.next();
            readProject(database.getDBIdent().getProjectId());
        }
    }

    @Override
    public NotificationResult handleNotification(Notification notification) {
        // Every path returns this ignore result; the notification only updates the store as a side
        // effect.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        switch (notification.getType()) {
            case NOTIFICATION:
                ActionNotification actionNotification = (ActionNotification) notification;
                for (Action action : actionNotification) {
                    switch (action.getActionType()) {
                        case CONTENT:
                            ContentAction contentAction = (ContentAction) action;
                            // Only projects already loaded are updated. A content action for a
                            // project not in the map is dropped, and that project's set comes from
                            // readProject when it is loaded.
                            Set<String> requiresValidXsrfToken = store.get(contentAction.getProject());
                            if (requiresValidXsrfToken != null) {
                                // A flag change moves one identifier: required adds it and cleared
                                // removes it, while adding one already present or removing one
                                // that is absent changes nothing.
                                if (contentAction.isXsrfRequired()) {
                                    requiresValidXsrfToken.add(contentAction.getContentId());
                                } else {
                                    requiresValidXsrfToken.remove(contentAction.getContentId());
                                }
                            }
                            break;

                        case DATABASE:
                            DatabaseAction databaseAction = (DatabaseAction) action;
                            switch (databaseAction.getDatabaseActionType()) {
                                case CLOSEDB:
                                    // Closing drops the whole project, so the next lookup for it
                                    // goes through the reload path in isRequiresValidXsrfToken.
                                    store.remove(databaseAction.getDbAlias());
                                    break;
                                case OPEN:
                                    // Opening rebuilds the project's set from the database and
                                    // replaces the old one.
                                    readProject(databaseAction.getDbAlias());
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean removeFromStore(Notification notification) {
        // Reports false for every notification.
        return false;
    }

    private void readProject(String projectName) {
        // The new set is filled completely before the put below, so readers see either the old set
        // or the finished new one, never a half-filled one.
        Set<String> requiresValidXsrfToken = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        ContentManager manager = ManagerFactory.getContentManager();
        // 43: meta info key of the "requires valid XSRF token" flag
        Filter filter = FilterImpl.eq(43, Boolean.TRUE);
        // Lists only content whose flag matches the filter, so the set holds flagged entries only.
        // A project with nothing flagged gets an empty set, which still marks it as loaded.
        Page<ContentIdentity> page = manager.list(DBIdent.getProject(projectName), null, filter, -1, null);
        for (ContentIdentity contentIdentity : page) {
            requiresValidXsrfToken.add(contentIdentity.getIdentifier());
        }

        store.put(projectName, requiresValidXsrfToken);
    }

    /**
     * Returns true if the given project / filepath combination require a valid
     * XSRF token. If the file is unknown it will return false.
     *
     * Only documents with xsrf required are stored to the store. So if the
     * store does not contain the given filepath, return false.
     */
    public boolean isRequiresValidXsrfToken(String projectName, String xml) {
        Set<String> requiresValidXsrfToken = store.get(projectName);

        // A missing project was never loaded or has been closed. The write lock on a name built
        // from the project keeps concurrent callers for the same project from opening its database
        // at once, and the lookup after the open relies on it having filled the store.
        if (requiresValidXsrfToken == null) {
            StringURN stringURN = new StringURN("XsrfContentStoreEntry-" + projectName);
            LocalLockService.getInstance().lock(stringURN, LockType.WRITE);
            try {
                // try to open the database
                DatabaseServiceImpl.getDatabase(DBIdent.getProject(projectName));
                // read the data again
                requiresValidXsrfToken = store.get(projectName);
            } finally {
                LocalLockService.getInstance().unlock(stringURN);
            }
        }

        // Strips one leading slash only, so "/docs/a.xml" is looked up as "docs/a.xml" and
        // "//a.xml" as "/a.xml".
        if (xml.startsWith("/")) {
            xml = xml.substring(1);
        }

        boolean result = requiresValidXsrfToken.contains(xml);
        return result;
    }

}
