/*
 * Exports and imports one project-property transport item within a ZIP transport package. Export
 * checks that the project exists, then builds an XEXP "DeltaStaging" iolet request, hands the
 * context's output handler to that iolet through a session value and runs it through the session.
 * The item's metadata is written only when the response is not a message. Each outcome adds one
 * report line to the item. Import derives the item's data path from the package entry name in the
 * context and delegates the actual import to the item's own importObject.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

/**
 * Export and import strategy of transport item {@link ProjectPropertyTransportItem} for ZIP Archive packages.
 *
 */
@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectPropertyTransportItemZipArchiveStrategy implements TransportItemStrategy {

    /** Logger for this class */
    private final static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    @Override
    public void exportItem(final Session session, final TransportItem transportItem, final TransportItemContext context) {

        final ProjectPropertyTransportItem projectPropertyTransportItem = (ProjectPropertyTransportItem) transportItem;

        final String project = projectPropertyTransportItem.getProjectId();
        transport_packagesLogger.trace("Export project property transport item project={}", project);
        final String reportLine = "Project Settings: " + project;

        // A missing project is not exported; it only gets a " - not exist" report line flagged as
        // an error.
        if (ProjectPropertyUtils.projectExists(project)) {
            final IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "DeltaStaging", null);
            // project settings parameters
            request.setParameter("project-alias", projectPropertyTransportItem.getProjectId());
            request.setParameter("export-alias", "tempExportDefAlias");
            request.setParameter("name", "tempExportDefinition");
            // The current time in milliseconds keeps the temporary directory name apart from
            // earlier exports, e.g. 12345 gives "temp_project_export_12345".
            final String exportDir = "temp_project_export_" + Long.toString(System.currentTimeMillis());
            request.setParameter("fixDirName", exportDir); // unique temporary directory name
            request.setParameter("doNotFlushReportToDatabase", "true");
            // export handler parameters
            final String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(), context.getCurrentItemNumber());
            // Data is placed under the item's own entry prefix, then "data", then the project id
            // as a subfolder, so items of the same package do not collide in the archive.
            final String dataPrefix = zipEntryPrefix + "data" + BasicPFS.NEUTRAL_FILE_SEPARATOR + projectPropertyTransportItem.getProjectId();
            request.setParameter("transport_path", dataPrefix);

            request.setParameter("project_property_transport", projectPropertyTransportItem.getProjectProperty());
            final OutputHandler outputHandler = context.getOutHandler();
            // hand the output handler to the XEXP iolet via the session
            session.putValue("xexp_zip_output_handler", outputHandler);

            try {
                request.setParameter("isPartOfTransportPackage", Boolean.TRUE);
                final IoletResponse resp = session.handleRequest(request);

                // A Message value in the response means the export failed; the report line is then
                // flagged and no item metadata is written, so the archive holds no metadata entry
                // for this item.
                if (IoletUtils.isMessage(resp)) {
                    final Message msg = (Message) resp.getValue();
                    transport_packagesLogger.debug("Export of project into temporary directory not successful: {}project={}", msg.getText(), projectPropertyTransportItem.getProjectId());
                    projectPropertyTransportItem.addToReport(session, reportLine + " - EXCEPTION", context, true);
                } else {
                    transport_packagesLogger.trace("Copy project export from temporary directory into zip archive project={}", projectPropertyTransportItem.getProjectId());
                    // Metadata goes under the same zipEntryPrefix used for the data, keeping both
                    // parts of the item together.
                    TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
                    projectPropertyTransportItem.addToReport(session, reportLine, context, false);
                }

            } catch (Exception e) {
                // Any exception from the request is caught here, so one failing item does not stop
                // the export of the rest of the package.
                projectPropertyTransportItem.addToReport(session, reportLine + " - EXCEPTION", context, true);
                transport_packagesLogger.info("Unexpected exception while exporting a project transport item, project={}", e, projectPropertyTransportItem.getProjectId());
            }
        } else {
            projectPropertyTransportItem.addToReport(session, reportLine + " - not exist", context, true);
        }
    }

    @Override
    public TransportItemImportResult importItem(final Session session, final TransportItem transportItem, final TransportItemContext context) {
        final ProjectPropertyTransportItem projectPropertyTransportItem = (ProjectPropertyTransportItem) transportItem;
        transport_packagesLogger.debug("import ProjectPropertyTransportItem project={}", projectPropertyTransportItem.getProjectId());

        // The package entry name is read from the context under this key, so the caller must have
        // stored it there before import.
        final String entryName = (String) context.get("rde.trpackage.packageEntryName");
        // The prefix is "project_property", a separator and then the entry name; the private
        // overload appends a separator and "data" to it.
        final String zipEntryPrefix = "project_property" + BasicPFS.NEUTRAL_FILE_SEPARATOR + entryName;

        final TransportItemImportResult result = importItem(session, projectPropertyTransportItem, zipEntryPrefix, context);
        return result;
    }

    private TransportItemImportResult importItem(final Session session, final ProjectPropertyTransportItem projectPropertyTransportItem, final String zipEntryPrefix, final TransportItemContext context) {
        final String reportLine = "Project property: " + projectPropertyTransportItem.getProjectId();

        final String processInfoKey = context.getProcessInfoKey();
        // forceProcessKey obtains the process info for the context's key so the report line
        // appears in the running import's report.
        final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        processInfo.addToReport(reportLine);

        final String projectDataPrefix = zipEntryPrefix + BasicPFS.NEUTRAL_FILE_SEPARATOR + "data";
        // The item reads its data from this path, so it must be set before importObject is called.
        projectPropertyTransportItem.setImportPath(projectDataPrefix);

        // The result of the item's own import is passed back unchanged; no extra error handling
        // happens here.
        final TransportItemImportResult result = projectPropertyTransportItem.importObject(session, null, context);
        return result;
    }

}
