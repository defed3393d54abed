/*
 * Moves registry-entry transport items into and out of a ZIP archive. Export first writes the item
 * metadata. It then collects the matching registry paths, strips their children and writes each
 * entry as an XML file under the item's "data" folder. Import reads every XML file in that folder
 * into a map keyed by attribute path and passes the map to the item's importObject. If any file
 * fails, nothing is passed on.
 */
package de.elvotec.xmaps.transport.itemimpl.registryentry;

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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 68093 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class RegistryEntryTIZipArchiveStrategy implements TransportItemStrategy {

	private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	@Override
	public void exportItem(final Session session, final TransportItem transportItem,
			final TransportItemContext context) {
		final RegistryEntryTransportItem regEntryItem = (RegistryEntryTransportItem) transportItem;
		final String path = regEntryItem.getPath();
		final String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(),
				context.getCurrentItemNumber());
		final String reportLine = regEntryItem.getReportLine(path);
		try {
			final OutputHandler outputHandler = context.getOutHandler();
			// write metadata:
			TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);

			// get registry entry data based on settings:
			final RegistryEntryHelper regEntryHelper = RegistryEntryHelper.getInstance();
			final Set<String> attrPaths = regEntryHelper.collectAttributePaths(session, path);
			if (!attrPaths.isEmpty()) {
				// This branch runs only when some entry matched. For a plain path (no
				// export-only-if-exists flag, no placeholders, no wildcards), it makes sure the
				// literal path is included so that getRegistryEntries can create it.
				if (!regEntryItem.exportOnlyIfEntryExists() && !regEntryHelper.containsPlaceholders(path) && !regEntryHelper.containsWildCards(path)) {
					// add attrPath if necessary
					if (!attrPaths.contains(path)) {
						attrPaths.add(path);
					}
				}
				// only export entries without placeholders:
				if (!regEntryHelper.containsPlaceholders(regEntryItem.getPath())) {
					// A path with placeholders still gets its metadata written, but this skips
					// every data file and report line.
					final Map attributeData = regEntryHelper.getRegistryEntries(session, attrPaths, regEntryItem.getValues());

					// write the data part of the export
					int currentNo = 1;
					final Iterator iter = attributeData.entrySet().iterator();
					while (iter.hasNext()) {
						final Map.Entry mapEntry = (Map.Entry) iter.next();
						final Attribute currentAttr = (Attribute) mapEntry.getValue();
						// remove all children since TP export is supposed to export the root attribute only
						final List<Attribute> childAttrs = new LinkedList<Attribute>();
						// Children are copied into a list first and then removed, so the child
						// iterator is not changed while it is being walked. The entries are
						// detached copies, so the live registry keeps its children.
						final Iterator<Attribute> childIter = BAO.Attribute().getChildIterator(currentAttr);
						while (childIter.hasNext()) {
							childAttrs.add(childIter.next());
						}
						for (final Attribute currentChild : childAttrs) {
							BAO.Attribute().removeChild(currentAttr, currentChild);
						}
						final String exportXml = TransportPackageImExHelper.userAttributeToXml(currentAttr,
								TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
						// The counter starts at 1 and goes up for each entry, so every data file
						// in the folder has its own name.
						final String dataEntryPath = zipEntryPrefix + "data" + "/"
								+ regEntryItem.getTypeName() + "_" + TransportPackageHelper.get5DigitsFormattedInt(currentNo++) + ".xml";
						// write the export to the zip archive:
						outputHandler.write(dataEntryPath, exportXml, "UTF-8");
						regEntryItem.addToReport(session, regEntryItem.getReportLine(currentAttr.getPath()) + " - exported", context, false);
					}
				}
			} else {
				// An empty match set, which includes a plain path that does not exist, is reported
				// as FAILED.
				regEntryItem.addToReport(session, reportLine + "- FAILED", context, true);
			}
		} catch (final Exception e) {
			transport_packagesLogger.info("Unexpected exception while exporting a registry entry into ZIP archive, path={}",
					e, new Object[] { path });
			// Any exception during export is logged and reported as EXCEPTION instead of being
			// thrown.
			regEntryItem.addToReport(session, reportLine + "- EXCEPTION", context, true);
		}
	}

	@Override
	public TransportItemImportResult importItem(final Session session, final TransportItem transportItem,
			final TransportItemContext context) {
		transport_packagesLogger.trace("import registry entry ", new Object[0]);

		final String entryName = (String) context.get("rde.trpackage.packageEntryName");
		final InputHandler inputHandler = context.getInputHandler();
		final RegistryEntryTransportItem regEntryItem = (RegistryEntryTransportItem) transportItem;
		final TransportItemImportResult result = this.importItem(session, regEntryItem, entryName, inputHandler, context);
		return result;
	}

	private TransportItemImportResult importItem(final Session session,
			final RegistryEntryTransportItem regEntryItem,
			final String zipEntryName,
			final InputHandler inputHandler,
			final TransportItemContext context) {
		TransportItemImportResult result = null;
		// This prefix, "<typeName>/<entryName>", must match the folder layout that export writes.
		final String zipEntryPrefix = regEntryItem.getTypeName() + "/" + zipEntryName;
		// read the xml formatted data part:
		final Map<String, Attribute> registryEntries = new HashMap<String, Attribute>();
		final Collection<String> dataFileNames = inputHandler.getChildren(zipEntryPrefix + "/" + "data");
		boolean abort = false;
		for (final String fileName : dataFileNames) {
			InputStream in = null;
			try {
				in = inputHandler.getInputStream(zipEntryPrefix + "/" + "data" + "/"
						+ fileName);
				final String exportXml = FileUtils.getSourceCode(in, "UTF-8");
				final Attribute registryEntryAttr = TransportPackageImExHelper.xmlToUserAttribute(exportXml);
				// A later file with the same attribute path replaces the earlier one.
				registryEntries.put(registryEntryAttr.getPath(), registryEntryAttr);
			} catch (final Exception e) {
				transport_packagesLogger.info("Unexpected exception while reading registry entry data from zip archive, path={}",
						e, new Object[] { regEntryItem.getPath() });
				// After the first failure, the finally block closes the stream and the loop stops.
				// The method then returns null without calling importObject.
				abort = true;
			} finally {
				IOUtils.closeQuietly(in);
			}
			if (abort) {
				break;
			}
		}
		if (!abort) {
			result = regEntryItem.importObject(session, registryEntries, context);
		}
		return result;
	}

}
