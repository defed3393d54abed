/*
 * Writes one scheduled asynchronous job into a transport ZIP archive and restores it from one.
 * Export finds the job by name among the scheduler's schedules, blanks the user and password
 * parameters unless the item allows exporting them, optionally marks the job protected, and stores
 * it as XML under data/asynchjob.xml below the item's entry prefix. Import reads the same relative
 * file below asynchjob/ plus the package entry name taken from the context. It then blanks
 * credentials according to the item's import flags and passes the attribute to the item's
 * importObject. Failures on either side are logged and reported rather than thrown.
 */
package de.elvotec.xmaps.transport.itemimpl.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.asynch.SchedulerSupportUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.util.ParameterHandler;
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

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AsynchTransportItemZipArchiveStrategy implements TransportItemStrategy {
	/**
	 * Shared by all instances; export and import problems go to the transport packages log
	 * category.
	 */
	private static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	@Override
	public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
		AsynchTransportItem asynchJobTransportItem = (AsynchTransportItem) transportItem;
		String jobName = asynchJobTransportItem.getJobName();

		// The prefix is derived from the type name and the item's running number in the context,
		// and both the metadata and the data entry below are written under it.
		String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(),
				context.getCurrentItemNumber());

		String reportLine = "asynchjob: " + jobName;
		try {
			// write item metadata
			OutputHandler outputHandler = context.getOutHandler();
			TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);

			// load asynch jobs
			Attribute asynchJobs = SchedulerSupportUtils.getSchedules();
			// If no schedule has this name, the else branch adds the report line with " - FAILED"
			// marked as an error and logs at debug level.
			Attribute asynchJobAttr = BAO.Attribute().getChildByNameNoEx(asynchJobs, jobName);

			// write asynch job
			if (asynchJobAttr != null) {
				ParameterHandler handler = new AttributeParameterHandler(asynchJobAttr, AttributeConstants.Source.USER);
				if (!asynchJobTransportItem.isExportUsername()) {
					handler.setParameter("User", "");
				}
				if (!asynchJobTransportItem.isExportPassword()) {
					handler.setParameter("Password", "");
				}
				if (asynchJobTransportItem.isDialogProtected()) {
					handler.setParameter("attr_protected", "true");
				}
				// Whether the serialized attribute is encrypted follows the output handler's
				// setting. The XML is written as UTF-8 to the prefix plus "data/asynchjob.xml";
				// for example, prefix P gives Pdata/asynchjob.xml.
				String exportXml = TransportPackageImExHelper.userAttributeToXml(asynchJobAttr,
						TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
				String dataEntryPath = zipEntryPrefix + "data"
						+ "/" + "asynchjob"
						+ ".xml";
				outputHandler.write(dataEntryPath, exportXml, "UTF-8");
				asynchJobTransportItem.addToReport(session, reportLine, context, false);
			} else {
				reportLine += " - FAILED";
				asynchJobTransportItem.addToReport(session, reportLine, context, true);
				transport_packagesLogger.debug(
						"Cannot export asyhcn job into zip archive, asynch job not found {}", //$NON-NLS-1$
						jobName);
			}
		} catch (Exception e) {
			// Any exception, including one from writing the metadata, is logged at info level and
			// reported with an " - Exception" suffix; nothing is rethrown to the caller.
			transport_packagesLogger.info(
					"Unexpected exception while exporting a AsyhncJobTransportItem into ZIP archive, asynchJob={}", e,
					jobName);
			asynchJobTransportItem.addToReport(session, reportLine + " - Exception", context, true);
		}
	}

	@Override
	public TransportItemImportResult importItem(Session session, TransportItem transportItem,
			TransportItemContext context) {

		// The package entry name is expected in the context under rde.trpackage.packageEntryName
		// before import is called.
		String entryName = (String) context.get("rde.trpackage.packageEntryName");
		InputHandler inputHandler = context.getInputHandler();
		AsynchTransportItem asynchJobTransportItem = (AsynchTransportItem) transportItem;
		TransportItemImportResult result = importItem(session, asynchJobTransportItem, entryName, inputHandler,
				context);

		return result;
	}

	private TransportItemImportResult importItem(Session session, AsynchTransportItem asynchJobTransportItem,
			String entryName, InputHandler inputHandler, TransportItemContext context) {
		TransportItemImportResult result = null;
		Attribute asynchJobAttr = null;
		// For entry name 7, the file read is asynchjob/7/data/asynchjob.xml.
		String zipEntryPrefix = "asynchjob/" + entryName;

		InputStream in = null;
		try {
			in = inputHandler.getInputStream(zipEntryPrefix + "/" + "data"
					+ "/" + "asynchjob"
					+ ".xml");
			// A missing entry or unparsable XML leaves asynchJobAttr null, so the method then
			// returns null instead of an import result.
			String exportXml = FileUtils.getSourceCode(in, "UTF-8");
			asynchJobAttr = TransportPackageImExHelper.xmlToUserAttribute(exportXml);
		} catch (Exception e) {
			String jobName = null;
			if (asynchJobTransportItem != null) {
				jobName = asynchJobTransportItem.getJobName();
			}
			transport_packagesLogger.info(
					"Unexpected exception while reading asynch job data from zip archive, asynch job={}", e, jobName); //$NON-NLS-1$
		} finally {
			// closeQuietly also copes with in still being null when opening the stream failed.
			IOUtils.closeQuietly(in);
		}

		if (asynchJobAttr != null) {
			ParameterHandler handler = new AttributeParameterHandler(asynchJobAttr, AttributeConstants.Source.USER);
			// Credentials are blanked on the attribute just read, so importObject receives an
			// empty User and Password unless the item's import flags allow them.
			if (!asynchJobTransportItem.isImportUsername()) {
				handler.setParameter("User", "");
			}
			if (!asynchJobTransportItem.isImportPassword()) {
				handler.setParameter("Password", "");
			}
			result = asynchJobTransportItem.importObject(session, asynchJobAttr, context);
		} else {
			transport_packagesLogger.debug("Cannot restore asynch job from zip archive "); //$NON-NLS-1$
		}

		return result;
	}

}
