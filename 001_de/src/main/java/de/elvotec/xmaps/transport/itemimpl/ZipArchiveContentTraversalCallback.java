/*
 * For each content group handed to process, lists the group's contents and exports every content
 * item as its own content transport item into a numbered subitem entry of the zip archive. The
 * subitem counter lives on the instance and is never reset, so items from all groups visited by
 * one callback get distinct numbers starting at 1. The entry prefix is passed to the nested export
 * through the shared context and removed again after each item. Returning false stops the
 * traversal when the process info asks to stop.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.controller.project.content.ContentPage;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.ContentGroupTraversalCallback;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemFactory;

import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipArchiveContentTraversalCallback implements ContentGroupTraversalCallback {
    private final String projectId;
    private final TransportItemContext context;
    private final String pathPrefix;
    /**
     * Next subitem number; it is post-incremented for each exported item across all process calls.
     */
    private int subitemNo;

    public ZipArchiveContentTraversalCallback(String projectId, TransportItemContext context, String pathPrefix) {
        this.projectId = projectId;
        this.context = context;
        this.pathPrefix = pathPrefix;
        this.subitemNo = 1;
    }

    @Override
    public boolean process(Session session, ContentGroup group) {
        boolean continueProcess = true;

        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(projectId));
        // A null page means nothing to export for this group, and the traversal continues with
        // true.
        ContentPage page = contentController.listContents(session, group.getPath(), ContentStatus.DRAFTPRIORITY, -1);
        if (page != null) {
            Iterator iter = page.iterator();
            while (iter.hasNext()) {
                // The stop flag is checked before every item, so a cancel takes effect between two
                // content exports rather than only between groups.
                String processInfoKey = context.getProcessInfoKey();
                ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

                if (processInfo.getShallStop()) {
                    continueProcess = false;
                    return continueProcess;
                }

                StandardContent content = (StandardContent) iter.next();

                // prepare the content transport item instance
                ContentTransportItem contentTransportItem = (ContentTransportItem) TransportItemFactory.getInstance()
                        .getTransportItem("content");
                contentTransportItem.setProject(projectId);
                contentTransportItem.setContentName(BAO.StandardContent().getIdentity(content));

                // This behaviour is stored with the exported item.
                contentTransportItem.setDefaultImportBehaviour("createGroupsOnImport");

                // and let the content transport item export the content item
                // into the zip archive, using an entry that will bundle all
                // content item's data
                String contentEntryPrefix = pathPrefix
                        + "subitems"
                        + '/'
                        + ContentTransportPackageImExHelper.getZipEntryPrefix(
                                "content", subitemNo++);
                // Example: with pathPrefix "p/" and subitemNo 3, the prefix is "p/subitems/"
                // followed by getZipEntryPrefix("content", 3), and subitemNo becomes 4. The key is
                // removed after the export so later exports don't see a stale prefix.
                context.put("rde.trpackage.entryPrefix", contentEntryPrefix);
                contentTransportItem.exportItem(session, context,
                        SingletonEnum.TRANSPORT_ITEM_ZIP_ARCHIVE_STRATEGY_FACTORY);
                context.remove("rde.trpackage.entryPrefix");
            }
            // Only reached when every listed item was exported without a stop request.
            return continueProcess;
        }
        return continueProcess;
    }
}
