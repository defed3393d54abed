/*
 * Moves event definitions into and out of a zip transport package. Export writes the item
 * metadata, then the event's attribute tree as XML under the item's entry prefix at
 * "data/eventdefinition.xml", and reports success or failure. Import reads the same entry under
 * "eventdefinition/" plus the package entry name, parses it, and hands the tree to the item's
 * importObject, which does the actual write and may return a dialog. Errors on either side are
 * logged and reported rather than thrown.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@RevisionInfo(
        revision = "$Revision: 68093 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class EventDefinitionTransportItemZipArchiveStrategy implements TransportItemStrategy {

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context
    ) {
        EventDefinitionTransportItem eventDefinitionTransportItem = (EventDefinitionTransportItem) transportItem;
        String projectId = eventDefinitionTransportItem.getProject();
        String eventName = eventDefinitionTransportItem.getEventName();

        // The prefix is built from the type name and the current item number; import later
        // rebuilds the path from the literal "eventdefinition" and the package entry name, so both
        // must lead to the same data entry.
        String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(), context.getCurrentItemNumber());

        try {
            String currentPrjId = null;
            // An empty project id becomes null, the same way
            // EventDefinitionTransportItem.insertEvent treats it.
            if (null != projectId && projectId.length() != 0) {
                currentPrjId = projectId;
            }
            String processInfoKey = context.getProcessInfoKey();
            ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            String reportLine = eventDefinitionTransportItem.getReportLine(eventName, projectId, null);
            processInfo.setProgressDetail(reportLine);

            OutputHandler outputHandler = context.getOutHandler();
            // Metadata is written before the event is looked up, so it is in the package even when
            // the event is missing.
            TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);

            Attribute eventAttrTree = EventDeclarationHelper.readEventDeclarationsAttribute(session, currentPrjId);
            Attribute eventAttr = BAO.Attribute().getChildByNameNoEx(eventAttrTree, eventName);
            if (eventAttr != null) {
                // The XML is encrypted only when the output handler has encryption enabled.
                String exportXml = TransportPackageImExHelper.userAttributeToXml(eventAttr, TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
                String dataEntryPath = zipEntryPrefix + "data" + "/" + "eventdefinition" + ".xml";
                outputHandler.write(dataEntryPath, exportXml, "UTF-8");
                reportLine = eventDefinitionTransportItem.getReportLine(eventName, projectId, null);

                eventDefinitionTransportItem.addToReport(session, reportLine, context, false);
            } else {
                // A missing event is reported as failed with the error flag set, and is logged
                // only at debug level.
                reportLine += " - FAILED";
                eventDefinitionTransportItem.addToReport(session, reportLine, context, true);
                transport_packagesLogger.debug("Cannot export event into zip archive, event not found event={}:{}",
                        new Object[]{projectId, eventName});
            }
        } catch (Exception e) {
            transport_packagesLogger.info("Unexpected exception while exporting a EventDefinitionTransportItem into ZIP archive, event={}:{}",
                    e, new Object[]{projectId, eventName});
            //failed -> write to report       
            String reportLine = eventDefinitionTransportItem.getReportLine(eventName, projectId, "Exception");
            eventDefinitionTransportItem.addToReport(session, reportLine, context, true);
        }
    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context
    ) {
        // The context supplies the package entry name of the item currently being imported.
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        InputHandler inputHandler = context.getInputHandler();
        EventDefinitionTransportItem eventDefinitionTransportItem = (EventDefinitionTransportItem) transportItem;
        TransportItemImportResult result = importItem(session, eventDefinitionTransportItem, entryName, inputHandler, context);
        return result;
    }

    /**
     * Import an event definition from a zip package.
     *
     * @param session the session
     * @param eventDefinitionTransportItem event def transport item
     * @param entryName the name of this item package
     * @param inputHandler the import handler
     * @param context the transport item import context
     *
     */
    private TransportItemImportResult importItem(Session session, EventDefinitionTransportItem eventDefinitionTransportItem, String entryName, InputHandler inputHandler, TransportItemContext context
    ) {

        TransportItemImportResult result = null;
        Attribute eventAttr = null;

        // Example: entryName "3" reads the entry "eventdefinition/3/data/eventdefinition.xml".
        String zipEntryPrefix = "eventdefinition" + "/" + entryName;
        InputStream in = null;
        try {

            in = inputHandler.getInputStream(zipEntryPrefix + "/" + "data" + "/"
                    + "eventdefinition" + ".xml");
            String exportXml = FileUtils.getSourceCode(in, "UTF-8");
            eventAttr = TransportPackageImExHelper.xmlToUserAttribute(exportXml);

        } catch (Exception e) {
            String eventName = null;
            String projectId = null;
            if (eventDefinitionTransportItem != null) {
                eventName = eventDefinitionTransportItem.getEventName();
                projectId = eventDefinitionTransportItem.getProject();
            }
            transport_packagesLogger.info("Unexpected exception while reading event definition data from zip archive, event={}:{}",
                    e, new Object[]{projectId, eventName});
        } finally {
            // closeQuietly accepts a null stream and ignores errors on close.
            IOUtils.closeQuietly(in);
        }

        if (eventAttr != null) {
            // The item's result may hold the interactive list dialog; it is passed on to the
            // caller as it is.
            result = eventDefinitionTransportItem.importObject(session, eventAttr, context);
        } else {
            //problem by importing the resource, but nothing to do
            transport_packagesLogger.debug("Cannot restore event definition from zip archive ");
        }

        return result;
    }

}
