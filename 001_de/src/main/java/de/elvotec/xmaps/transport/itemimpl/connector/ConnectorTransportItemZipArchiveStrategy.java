/*
 * Writes one connector transport item into a package archive and reads it back. On export the
 * item's connector subtype supplies the connector attribute; the strategy marks it protected when
 * the item asks for that, lets the subtype handle username and password, serializes it to XML
 * under the item's data folder and lets the subtype add extra files there, then records a report
 * line for success or failure. On import it builds a path of the form
 * connector/<entryName>/data/<connectorType>.xml, parses that XML back into an attribute and hands
 * it to the item's importObject. Read or parse failures are logged and yield a null result instead
 * of an exception.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.util.i18n.CisResourceBundle;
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

/**
 * Strategy implementation to import or export a {@link ConnectorTransportItem} to or from a zip archive
 *
 */
@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConnectorTransportItemZipArchiveStrategy implements TransportItemStrategy {

    /**
     * Shared by export and import; failures are logged here at info or debug level and are not
     * rethrown, so processing of other package items goes on.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    @Override
    public void exportItem(Session session, TransportItem baseitem, TransportItemContext context) {
        // The cast and the lookups down to the report line run before the try block, so an
        // exception here reaches the caller instead of producing a FAILED report line.
        ConnectorTransportItem item = (ConnectorTransportItem) baseitem;

        int itemNo = context.getCurrentItemNumber();
        // The prefix combines the type name with the current item number, so each item gets its
        // own folder in the archive; every entry written below starts with it.
        String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(baseitem.getTypeName(), itemNo);

        String connectorTypeName = item.getConnectorTypeName();

        ConnectorBaseTransportItem subtypeItem = item.getConnectorInstance(connectorTypeName);
        String connectorName = item.getConnectorName();

        CisResourceBundle rsrc = session.getResourceBundle();
        String connectorDisplayName = rsrc.get(subtypeItem.getTypeResourceKey());
        // The same report line is reused for every outcome, with " - FAILED" or " - FAILED
        // EXCEPTION" appended on the error paths.
        String reportLine = item.getReportLine(connectorDisplayName, connectorName);

        try {
            final String processInfoKey = context.getProcessInfoKey();
            // The process info is fetched under the context's key so that the progress detail
            // names the connector being exported.
            ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            processInfo.setProgressDetail(reportLine);

            OutputHandler outputHandler = context.getOutHandler();

            // metadata
            TransportPackageImExHelper.writeItemMetadata(baseitem, outputHandler, zipEntryPrefix);

            // data
            Attribute connectorAttr = subtypeItem.getConnectorAttr(session, baseitem);
            // A null attribute means the subtype found no connector of this type; the metadata
            // entry has already been written, and the item is reported with the error flag set to
            // true.
            if (connectorAttr != null) {
                // The protection flag and the credential handling both change the attribute before
                // it is serialized, so the XML holds their result.
                checkProtectedFlag(item, connectorAttr);
                subtypeItem.handleExportOfUserNameAndPassword(connectorAttr, item);
                // Whether the XML is encrypted is decided by the output handler, not by the item.
                String exportXml = TransportPackageImExHelper.userAttributeToXml(connectorAttr,
                    TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
                // Assuming a prefix "x/", the type "databaseConnector" gives the entry
                // "x/data/databaseConnector.xml"; the import side reads the same data/<type>.xml
                // layout below its own prefix.
                final String dataEntryPath = zipEntryPrefix + "data" + "/" + connectorTypeName + ".xml";
                outputHandler.write(dataEntryPath, exportXml, "UTF-8");

                // add additional data of the given connector
                subtypeItem.exportAdditionalData(session, context, baseitem, zipEntryPrefix + "data", processInfo);
                
                // The last argument false marks a successful entry; the error branches pass true.
                item.addToReport(session, reportLine, context, false);
            } else {
                item.addToReport(session, reportLine + " - FAILED", context, true);
                transport_packagesLogger.debug(
                    "Cannot export connector into zip archive, connector not found connector={}", connectorTypeName);
            }
        } catch (Exception e) {
            // Any exception inside the try, including one from a subtype's additional export, is
            // turned into a failed report line rather than ending the export.
            item.addToReport(session, reportLine + " - FAILED EXCEPTION", context, true);
            transport_packagesLogger.info(
                "Unexpected exception while exporting a ConnectorTransportItem into ZIP archive, connectorType={}", e,
                connectorTypeName);
        }
    }

    /**
     * Only ever sets the flag: if the item is not dialog-protected, an existing attr_protected
     * value stays as it was. When protected, the child is created if missing and its value is then
     * set to "true" in both cases, so an existing child holding another value is overwritten.
     */
    private void checkProtectedFlag(ConnectorTransportItem item, Attribute connectorAttr) {
        Attribute protectedAttr = BAO.Attribute().getChildByNameNoEx(connectorAttr, "attr_protected");
        if (item.isDialogProtected()) {
            if (protectedAttr == null) {
                protectedAttr = BAO.Attribute().newAttribute("attr_protected", "true");
                BAO.Attribute().appendChild(connectorAttr, protectedAttr);
            }
            
            protectedAttr.setValue("true");
        }
    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItem baseitem, TransportItemContext context) {
        ConnectorTransportItem item = (ConnectorTransportItem) baseitem;
        String connectorSubtypeName = item.getConnectorTypeName();

        transport_packagesLogger.trace("import connector transport item subtype={}", connectorSubtypeName);

        // The entry name is read from the context under this key and must have been placed there
        // by the caller; it becomes the folder below "connector/".
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        InputHandler inputHandler = context.getInputHandler();

        TransportItemImportResult result = importItem(session, item, entryName, inputHandler, context);

        return result;
    }

    private TransportItemImportResult importItem(Session session, ConnectorTransportItem item, String entryName,
                                                 InputHandler inputHandler, TransportItemContext context) {

        TransportItemImportResult result = null;
        // For example, an entry name "e1" and type "databaseConnector" lead to the file
        // "connector/e1/data/databaseConnector.xml".
        String zipEntryPrefix = "connector" + "/" + entryName;

        // import xml
        Attribute connectorAttr = null;
        InputStream in = null;
        String filename = null;
        try {
            // The filename is assigned before the stream is opened so the log message below can
            // show the path that failed.
            filename = zipEntryPrefix + "/" + "data" + "/" + item.getConnectorTypeName() + ".xml";

            in = inputHandler.getInputStream(filename);
            String exportXml = FileUtils.getSourceCode(in, "UTF-8");
            connectorAttr = TransportPackageImExHelper.xmlToUserAttribute(exportXml);
        } catch (Exception e) {
            String connectorName = null;
            if (item != null) {
                connectorName = item.getConnectorName();
            }
            
            transport_packagesLogger.info(
                    "Unexpected exception while reading connector data from zip archive, connectorName={} filename={} prefix={}",
                    e, connectorName, filename, zipEntryPrefix);
        } finally {
            // Runs on success and failure alike; closeQuietly also accepts a null stream, which is
            // the case when opening failed.
            IOUtils.closeQuietly(in);
        }
        
        // Only a parsed attribute reaches importObject; otherwise the method returns null, which
        // callers must accept as "nothing imported".
        if (connectorAttr != null) {
            result = item.importObject(session, connectorAttr, context);
        } else {
            String connectorName = null;
            if (item != null) {
                connectorName = item.getConnectorName();
            }
            
            transport_packagesLogger.debug(
                "Cannot restore connector from zip archive name={} prefix={}", connectorName, zipEntryPrefix);
        }
        return result;
    }

}
