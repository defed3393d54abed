/*
 * Moves one management server element between the registry and a transport zip archive. Export
 * writes the item's metadata and then the element as XML under an entry prefix built from the type
 * name and the item number, and adds a report line. Import reads the XML back from the item's
 * entry, turns it into an attribute and hands it to the item's importObject, which decides whether
 * to overwrite and whether a dialog is needed. Errors are logged and reported instead of thrown.
 */
package de.elvotec.xmaps.transport.itemimpl;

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
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.itemimpl.connector.ConnectorTransportItemHelper;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * transport item strategy (export into and import from zip archive)
 */
@RevisionInfo(
		revision = "$Revision: 68093 $",
		name = "$Name: 16.0.0.687_201612052302 $")
@SuppressWarnings("UnusedDeclaration")
public class ManagementServerTransportItemZipArchiveStrategy implements TransportItemStrategy {

	private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	@Override
	public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
		ManagementServerTransportItem managementServerTransportItem = (ManagementServerTransportItem) transportItem;
		String elementName = managementServerTransportItem.getElementName();

		// The prefix combines the type name with the current item number, so each item in a
		// package gets its own entries.
		String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(), context.getCurrentItemNumber());
		String reportLine = managementServerTransportItem.getReportLine();
		try {

			OutputHandler outputHandler = context.getOutHandler();
			// Metadata is written before the element is looked up, so it is in the archive even
			// when the element is missing.
			TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);

			Attribute elementsRootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.configuration.cms.elements");
			Attribute elementAttr = BAO.Attribute().getChildByNameNoEx(elementsRootAttr, elementName);

			if (elementAttr != null) {
				String exportXml;
				// Encryption of the XML follows the setting read from the output handler.
				exportXml = TransportPackageImExHelper.userAttributeToXml(elementAttr, TransportPackageImExHelper.isEncryptionEnabled(outputHandler));

				// The data entry lies under the prefix, in the "data" folder, named after
				// TYPE_NAME, for example prefix + "data/managementserver.xml".
				String dataEntryPath = zipEntryPrefix + "data" + "/" + ManagementServerTransportItem.TYPE_NAME
						+ ".xml";
				outputHandler.write(dataEntryPath, exportXml, "UTF-8");
				managementServerTransportItem.addToReport(session, reportLine, context, false);
			} else { // element name does not exist in registry
				// A missing element is reported with " - FAILED" and the error flag set; nothing
				// else is written for it.
				reportLine = reportLine + " - FAILED";
				transport_packagesLogger.debug("Cannot export management server element into zip archive, element not found, element={}:{}",
						null, new Object[] {elementName});
				managementServerTransportItem.addToReport(session, reportLine, context, true);
			}
		} catch (Exception e) {
			transport_packagesLogger.info("Unexpected exception while exporting a ManagementServerTransportItem into ZIP archive, element={}:{}",
					e, new Object[] {null, elementName});
			// Any failure while exporting is reported with " - EXCEPTION" and the error flag set,
			// so the export goes on with the next item.
			managementServerTransportItem.addToReport(session, reportLine + " - EXCEPTION", context, true);
		}
	}

	@Override
	public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
		// The entry name comes from the context; together with TYPE_NAME it locates this item's
		// data in the archive.
		String entryName = (String) context.get("rde.trpackage.packageEntryName");
		InputHandler inputHandler = context.getInputHandler();
		ManagementServerTransportItem managementServerTransportItem = (ManagementServerTransportItem) transportItem;

		TransportItemImportResult result =
				importItem(session, managementServerTransportItem, entryName, inputHandler, context);

		return result;
	}

	/**
	 * import element from zip archive
	 */
	private TransportItemImportResult importItem(Session session, ManagementServerTransportItem managementServerTransportItem,
			String entryName, InputHandler inputHandler, TransportItemContext context) {
		TransportItemImportResult result = null;

		Attribute elementAttr = null;
		// With entry name E, the data is read from "managementserver/E/data/managementserver.xml".
		String zipEntryPrefix = ManagementServerTransportItem.TYPE_NAME + "/" + entryName;

		InputStream in = null;
		try {
			in = inputHandler.getInputStream(zipEntryPrefix + "/" + "data" + "/"
					+ ManagementServerTransportItem.TYPE_NAME + ".xml");
			String exportXml = FileUtils.getSourceCode(in, "UTF-8");
			elementAttr = TransportPackageImExHelper.xmlToUserAttribute(exportXml);
		} catch (Exception e) {
			// The element name is only looked up for the log message; a read failure leaves
			// elementAttr null.
			String elementName = null;
			if (managementServerTransportItem != null) {
				elementName = managementServerTransportItem.getElementName();
			}
			transport_packagesLogger.info("Unexpected exception while reading management server element data from zip archive, element={}:{}",
					e, new Object[] {null, elementName});
		} finally {
			// Closes the stream on success and on failure; closeQuietly also takes a null stream
			// if opening failed.
			IOUtils.closeQuietly(in);
		}
		if (elementAttr != null) {
			// When the item already holds an element from an earlier pass, this freshly read
			// element is ignored and the dialog results are applied instead.
			result = managementServerTransportItem.importObject(session, elementAttr, context);
		} else {
			// When the data cannot be read, null is returned and importObject is not called, so
			// the item's finished state is not changed here.
			transport_packagesLogger.debug("Cannot restore management server element from zip archive ", new Object[] {});
		}
		return result;
	}

}
