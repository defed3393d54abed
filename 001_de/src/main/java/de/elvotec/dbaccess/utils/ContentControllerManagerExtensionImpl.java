/*
 * Links content controller events to cluster messaging and to the search engine task queue.
 * Actions are created here but returned as plain Objects, and callers hand them back to
 * sendNotification, which casts them and dispatches them together in one notification. Each search
 * engine method queues one content task, identified either by content object or by path, with an
 * INSERT, UPDATE or DELETE action. Flat attribute deletion is passed on to TargetIndexUtils.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.project.content.ContentControllerManagerExtension;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.xmaps.dynament.TargetIndexUtils;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ContentControllerManagerExtensionImpl implements ContentControllerManagerExtension {
    @Override
    public Object createContentAction(String project, String contentId, short contentType, boolean isFinal, int swapType, String fullPath, boolean xsrfRequired) {
        // The action is returned as an Object, but sendNotification casts it back to
        // ContentAction. A content action argument there must therefore come from this method, or
        // the cast throws a ClassCastException.
        return new ContentAction(project, contentId, contentType, isFinal, swapType, fullPath, xsrfRequired);
    }

    @Override
    public Object createStringAction(String string) {
        return new StringAction(string);
    }

    @Override
    public void sendNotification(Object iContentAction, Object iStringAction, boolean attributeChanged) {

        // Either argument may be null, because casting null succeeds and the checks below simply
        // leave that action out. If both are null, a notification with no actions is still
        // dispatched.
        ContentAction contentAction = (ContentAction) iContentAction;
        StringAction stringAction = (StringAction) iStringAction;

        ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
        if (null != contentAction) {
            // The attribute-changed flag is set on the action object itself before it is added to
            // the notification.
            contentAction.setAttributeChanged(attributeChanged);
            actionNotification.add(contentAction);
        }
        if (null != stringAction) {
            actionNotification.add(stringAction);
        }
        ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);
    }

    @Override
    public void insertSE(String projectId, StandardContent content) {
        SearchEngineUtils.insertContentTask(projectId, content, SearchEngineTaskAction.Action.INSERT);
    }

    /**
     * The path overloads of deleteSE and insertSE pass a path string instead of a content object
     * to the same task call.
     */
    @Override
    public void deleteSE(String projectId, String oldFullPath) {
        SearchEngineUtils.insertContentTask(projectId, oldFullPath, SearchEngineTaskAction.Action.DELETE);
    }

    @Override
    public void updateSE(String projectId, StandardContent content) {
        SearchEngineUtils.insertContentTask(projectId, content, SearchEngineTaskAction.Action.UPDATE);
    }

    @Override
    public void deleteSE(String projectId, StandardContent content) {
        SearchEngineUtils.insertContentTask(projectId, content, SearchEngineTaskAction.Action.DELETE);
    }

    @Override
    public void insertSE(String projectId, String newContentPath) {
        SearchEngineUtils.insertContentTask(projectId, newContentPath, SearchEngineTaskAction.Action.INSERT);
    }

    @Override
    public void deleteFlatAttributes(DBIdent dbIdent, TransactionHandler tha, StandardContent standardContent) {
        TargetIndexUtils.deleteFlatAttributes(dbIdent, tha, standardContent);
    }
}
