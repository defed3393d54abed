/*
 * Exports a content group tree with its contents into a zip archive, and reads such an entry back
 * for import. Export walks the same tree twice in pre-order. The first pass writes the group data
 * and collects the group paths. The second pass writes the contents while a set of swap types sits
 * in the context. That set is then written as a swap path properties file. Import builds two zip
 * iterators, loads any swap path mappings onto the item, and passes control to the item's
 * importObject.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.db.SwapPathHelper;
import de.elvotec.xmaps.db.SwapPathMapping;
import de.elvotec.xmaps.transport.ContentGroupTraversalCallback;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentGroupTransportItemZipArchiveStrategy implements TransportItemStrategy {
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * @see TransportItemStrategy#exportItem(de.elvotec.idea.bb.base.Session,  TransportItem, TransportItemContext)
     */
    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        // The cast runs before the try block, so an item of another type ends in a
        // ClassCastException for the caller instead of a report line.
        ContentGroupTransportItem contentGroupTransportItem = (ContentGroupTransportItem) transportItem;

        String projectId = contentGroupTransportItem.getProject();
        String contentGroupName = contentGroupTransportItem.getContentGroupName();

        // The prefix comes from the type name and the current item number, so each exported item
        // writes its entries under its own prefix.
        String zipEntryPrefix = ContentTransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(), context.getCurrentItemNumber());

        try {
            // get the content group to export
            OutputHandler outputHandler = context.getOutHandler();

            // An unknown project is not an exception here; it only adds a report line and writes
            // nothing.
            DBIdent projectIdent = DBIdent.getProject(projectId);
            if (projectIdent != null) {
                ContentGroupController groupController = ControllerFactory.getContentGroupController(projectIdent);
                // The whole tree is read once and reused by both traversals below.
                ContentGroup contentGroup = groupController.readContentGroupTree(session, contentGroupName, -1);
                if (contentGroup != null) {
                    // A TreeSet keeps the collected group paths sorted and drops duplicates.
                    SortedSet<String> groupPaths = new TreeSet<>();
                    ContentGroupTraversalCallback traversalCallback = new ZipArchiveContentGroupDataTraversalCallback(outputHandler, zipEntryPrefix, context, projectId, groupPaths);
                    ContentTransportPackageImExHelper.preOrderContentGroupTraversal(session, contentGroup, traversalCallback);
                    // The paths are stored on the item only after the first traversal, so the set
                    // is complete.
                    contentGroupTransportItem.setGroupPaths(groupPaths);
                    // The item metadata is written once the first traversal has filled in the
                    // group paths.
                    ContentTransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
                    
                    Set<Integer> usedSwapTypes = new HashSet<>();
                    // The set goes into the context before the second traversal, which gets the
                    // same context. The swap types gathered during that traversal are read back
                    // from this entry.
                    context.put("rde.trpackage.usedSwapTypes", usedSwapTypes);
                    ContentGroupTraversalCallback traversalCallback2 = new ZipArchiveContentTraversalCallback(contentGroupTransportItem.getProject(), context, zipEntryPrefix);
                    ContentTransportPackageImExHelper.preOrderContentGroupTraversal(session, contentGroup, traversalCallback2);
                    // Removing the key hands back the stored set and leaves no set in the context
                    // for later items.
                    usedSwapTypes = (Set<Integer>) context.remove("rde.trpackage.usedSwapTypes");
                    exportSwapPathProperties(session, outputHandler, zipEntryPrefix, usedSwapTypes, projectId);
                } else {
                    String reportLine = contentGroupTransportItem.getReportLine(projectId, contentGroupName, "contentgroup not exist");
                    contentGroupTransportItem.addToReport(session, reportLine, context, true);
                }
            } else {
                String reportLine = contentGroupTransportItem.getReportLine(projectId, contentGroupName, "project not exist");
                contentGroupTransportItem.addToReport(session, reportLine, context, true);
            }
        } catch (Exception e) {
            // Any failure during export, including I/O from the handler, is logged and turned into
            // a report line with the flag set, so the export of other items can go on.
            transport_packagesLogger.info("Unexpected exception while exporting a contentGroupTransportItem into ZIP archive, contentGroup={}:{}", e, new Object[]{projectId, contentGroupName});
            String reportLine = contentGroupTransportItem.getReportLine(projectId, contentGroupName, "Exception");
            contentGroupTransportItem.addToReport(session, reportLine, context, true);
        }
    }

    /**
     * @see TransportItemStrategy#importItem(de.elvotec.idea.bb.base.Session,  TransportItem, TransportItemContext)
     */
    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
        transport_packagesLogger.debug("import ContentTransportItem ", new Object[0]);

        //Get zipEntryPrefix from the context set before this method call.
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        // For an entry name "item1" the prefix is "contentgroup/item1", and the group data is then
        // read from "contentgroup/item1/data".
        String zipEntryPrefix = "contentgroup/" + entryName;
        InputHandler inputHandler = context.getInputHandler();
        TransportItemImportResult result = importItem(session, (ContentGroupTransportItem) transportItem, zipEntryPrefix, inputHandler, context);
        return result;
    }

    /**
     * Write the used swap types as swap path properties for the contentgroup
     *
     * @param session        the session
     * @param outputHandler  the output handler
     * @param zipEntryPrefix the zip entry prefix
     * @param usedSwapTypes  the swap types used by the exported contents
     * @param projectId     the projectId
     */
    private void exportSwapPathProperties(Session session, OutputHandler outputHandler, String zipEntryPrefix, Set<Integer> usedSwapTypes, String projectId) {
        // write swap paths if not empty
        if (!usedSwapTypes.isEmpty()) {
            // write swap path properties file
            Properties swapPathProperties = SwapPathHelper.createSwapPathProperties(session, usedSwapTypes, projectId);
            // No separator is added before "data", so the separator must come from the prefix
            // itself. For a prefix "p/" the entry is "p/data/swappath.properties".
            String swapPropsPrefix = zipEntryPrefix + "data" + "/" + "swappath.properties";
            try {
                // A write failure is only logged, so the export of this item still counts as done.
                outputHandler.write(swapPropsPrefix, swapPathProperties);
            } catch (IOException e) {
                transport_packagesLogger.info("Unexpected exception while storing swap path properties, {}", e, new Object[]{swapPropsPrefix});
            }
        }
    }

    /**
     * Creates the zip iterators and calls the transportItem's importObject() function
     * @param zipEntryPrefix entry prefix for later use
     */
    private TransportItemImportResult importItem(Session session, ContentGroupTransportItem contentGroupTransportItem, String zipEntryPrefix, InputHandler inputHandler,
                                                 TransportItemContext context) {
        // The item gets both iterators in this fixed order: index 0 yields content groups from the
        // data entries, and index 1 yields strings from the subitems entries.
        Iterator[] importIterators = new Iterator[2];
        String groupDataPrefix = zipEntryPrefix + "/" + "data";
        Iterator<ContentGroup> zipContentGroupIter = new ZipArchiveContentGroupIterator(contentGroupTransportItem, inputHandler, groupDataPrefix);
        importIterators[0] = zipContentGroupIter;
        String contentItemsPrefix = zipEntryPrefix + "/" + "subitems";
        Iterator<String> zipContentTransportItemIter = new ZipArchiveContentTransportItemIterator(session, context, inputHandler, contentItemsPrefix);
        importIterators[1] = zipContentTransportItemIter;

        String swapPropsPrefix = groupDataPrefix + "/" + "swappath.properties";
        InputStream in = null;
        try {
            Properties swapProperties = new Properties();
            // The properties file is optional. Without it, an empty Properties object is passed on
            // and yields whatever mappings an empty set gives.
            if (inputHandler.exists(swapPropsPrefix)) {
                in = inputHandler.getInputStream(swapPropsPrefix);
                if (in != null) {
                    swapProperties.load(in);
                    // The stream is closed right after loading. The finally block closes it again
                    // quietly, which also covers a load that threw before this line.
                    IOUtils.closeQuietly(in);
                }
            }
            List<SwapPathMapping> swapPathMappings = SwapPathHelper.getSwapPathMappings(swapProperties, contentGroupTransportItem.getProject());
            // Mappings are set only when there are any, so an empty result leaves the item's
            // mappings as they were.
            if (!swapPathMappings.isEmpty()) {
                contentGroupTransportItem.setSwapPathMappings(swapPathMappings);
            }
        } catch (Exception e) {
            // A failure while reading swap properties is logged and the import goes on without
            // those mappings.
            transport_packagesLogger.info("Unexpected exception while getting swap properties, {}", e, new Object[]{swapPropsPrefix});
        } finally {
            IOUtils.closeQuietly(in);
        }
        // The item's own result is returned unchanged to the public importItem.
        TransportItemImportResult result = contentGroupTransportItem.importObject(session, importIterators, context);

        return result;
    }

}
