/*
 * Moves web component definitions between a project's database tree and a transport archive.
 * exportItem writes the item's metadata, looks up the named child in the project's
 * webcomponentsdef tree and writes it as UTF-8 XML to a data entry under the item's zip prefix,
 * reporting success, a missing definition or an exception. importItem builds a data entry path
 * from the type name and the package entry name held in the context, parses that entry into an
 * attribute and hands it to the transport item's importObject, which does the database write.
 * Failures while reading or parsing are logged and give a null result instead of being thrown.
 */
package de.elvotec.xmaps.transport.itemimpl.webcomponentdef;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentDefZipArchiveStrategy implements TransportItemStrategy {

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        WebComponentDefTransportItem webComponentDefItem = (WebComponentDefTransportItem) transportItem;
        String projectId = webComponentDefItem.getProjectId();
        String componentName = webComponentDefItem.getWebComponentName();
        // The prefix is built from the type name and the current item number held by the context.
        String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(),
                context.getCurrentItemNumber());
        String reportLine = webComponentDefItem.getReportLine(componentName, projectId);
        try {
            OutputHandler outputHandler = context.getOutHandler();
            // Metadata is written before the lookup, so it is in the archive even when the
            // definition turns out to be missing.
            TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);

            Attribute rulesAttrTree = TransportPackageHelper.getAttributeFromDb(session, "webcomponentsdef",
                    "webcomponentsdef", projectId);
            Attribute cmpDefAttr = BAO.Attribute().getChildByNameNoEx(rulesAttrTree, componentName);

            // A missing definition is reported with the error flag and logged at debug level, and
            // no data entry is written.
            if (cmpDefAttr != null) {
                // Whether the XML is encrypted follows the output handler's setting.
                String exportXml = TransportPackageImExHelper.userAttributeToXml(cmpDefAttr,
                        TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
                // Example: with prefix P the entry path is P followed by data/webcomponentdef.xml.
                String dataEntryPath = zipEntryPrefix + "data" + "/"
                        + WebComponentDefTransportItem.TYPE_NAME + ".xml";
                outputHandler.write(dataEntryPath, exportXml, "UTF-8");

                webComponentDefItem.addToReport(session, reportLine, context, false);
            } else {
                reportLine = reportLine + " - FAILED";
                webComponentDefItem.addToReport(session, reportLine, context, true);
                transport_packagesLogger
                        .debug("Cannot export web component definition into zip archive, rule not found component={}, project={}",
                        componentName, projectId);
            }
        } catch (Exception e) {
            // Any exception, including one from writing metadata or reading the database, is
            // logged and reported with " - EXCEPTION" and is not rethrown.
            transport_packagesLogger
                    .info("Unexpected exception while exporting a web component definition into ZIP archive, component={}, project={}",
                    e, componentName, projectId);
            webComponentDefItem.addToReport(session, reportLine + " - EXCEPTION", context, true);
        }
    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
        transport_packagesLogger.trace("import Web Component definition ");

        // The package entry name comes from the context under this key and, joined with the type
        // name, locates the item's folder in the archive.
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        InputHandler inputHandler = context.getInputHandler();

        WebComponentDefTransportItem webComponentDefItem = (WebComponentDefTransportItem) transportItem;

        TransportItemImportResult result = importItem(session, webComponentDefItem, entryName, inputHandler, context);
        return result;
    }

    private TransportItemImportResult importItem(Session session, WebComponentDefTransportItem webComponentDefItem,
                                                 String zipEntryName, InputHandler inputHandler, TransportItemContext context) {
        TransportItemImportResult result = null;
        // Example: entry name 3 gives the prefix webcomponentdef/3 and the data path
        // webcomponentdef/3/data/webcomponentdef.xml.
        String zipEntryPrefix = WebComponentDefTransportItem.TYPE_NAME + "/" + zipEntryName;
        Attribute componentDefAttr = null;
        InputStream in = null;
        try {
            // read data of web component definition
            in = inputHandler.getInputStream(zipEntryPrefix + "/" + "data" + "/"
                    + WebComponentDefTransportItem.TYPE_NAME + ".xml");
            // Read as UTF-8, the encoding that export writes with.
            String exportXml = FileUtils.getSourceCode(in, "UTF-8");
            componentDefAttr = TransportPackageImExHelper.xmlToUserAttribute(exportXml);
        } catch (Exception e) {
            // The names are used only in the log message and are taken from the item when it is
            // present.
            String componentName = null;
            String projectId = null;
            if (webComponentDefItem != null) {
                componentName = webComponentDefItem.getWebComponentName();
                projectId = webComponentDefItem.getProjectId();
            }
            transport_packagesLogger
                    .info("Unexpected exception while reading web component definition data from zip archive, componentName={}, project={}",
                    e, componentName, projectId);
        } finally {
            // closeQuietly ignores a null stream and any error on close, so this runs whether or
            // not reading failed.
            IOUtils.closeQuietly(in);
        }

        // When reading or parsing failed, nothing is imported and the result stays null.
        if (componentDefAttr != null) {
            // import web component definition
            result = webComponentDefItem.importObject(session, componentDefAttr, context);
        } else {
            transport_packagesLogger.debug("Cannot restore web component definition from zip archive ");
        }
        return result;
    }
}
