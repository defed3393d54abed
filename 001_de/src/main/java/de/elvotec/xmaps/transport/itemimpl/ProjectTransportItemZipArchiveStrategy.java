/*
 * Exports a project transport item into a transport package and hands its import to the item
 * itself. exportItem turns the item's settings into a temporary export content definition and
 * sends it with the zip path to the XEXP "DeltaStaging" iolet. The package's output handler is
 * first stored in the session under "xexp_zip_output_handler". On success the item metadata is
 * written and a plain report line is added. A message response, an exception or a project that
 * does not exist each add an error line instead. importItem builds the entry prefix from the
 * package entry name held in the context, adds a report line to the process info and passes the
 * data path, wrapped in TempProjectData, to the item's importObject.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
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

import java.io.File;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectTransportItemZipArchiveStrategy implements TransportItemStrategy {

    private final static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /** @see de.elvotec.xmaps.transport.TransportItemStrategy#exportItem(de.elvotec.idea.bb.base.Session,
     * de.elvotec.xmaps.transport.TransportItem, de.elvotec.xmaps.transport.TransportItemContext) */
    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        ProjectTransportItem projectTransportItem = (ProjectTransportItem) transportItem;
        String project = projectTransportItem.getProjectId();
        transport_packagesLogger.trace("Export project transport item project={}", new Object[]{project});
        String reportLine = "Project: " + project;
        // The project must exist; if not, nothing is exported and the report line ends with " -
        // not exist".
        if (ProjectPropertyUtils.projectExists(project)) {
            ExportContentDefinition exportDef = BAO.ExportContentDefinition().newExportContentDefinition();
            // Both the default and the working directory are set to a "temp" folder under the
            // export directory.
            String baseDir = TransportPackageImExHelper.getExportDir() + File.separator + "temp";
            exportDef.setDefaultDirectory(baseDir);
            exportDef.setDirectory(baseDir);
            BAO.ExportContentDefinition().setDefinitionMode(exportDef, 1);
            BAO.ExportContentDefinition().setStatus(exportDef, projectTransportItem.getContentStatus());
            BAO.ExportContentDefinition().setExportArchive(exportDef, projectTransportItem.getExportProjectArchive());
            BAO.ExportContentDefinition().setDefinitionName(exportDef, "tempExportDefinition");
            Set selectedGroups = projectTransportItem.getGroupsAsSet();
            // An empty group selection is passed as null rather than as an empty set.
            BAO.ExportContentDefinition().setGroups(exportDef, (selectedGroups.isEmpty()) ? null : selectedGroups);
            // A period bound of 0 means none was chosen, so its setter is skipped.
            if (projectTransportItem.getUpdatePeriodFrom() != 0) {
                BAO.ExportContentDefinition().setUpdateFrom(exportDef, projectTransportItem.getUpdatePeriodFrom());
            }
            if (projectTransportItem.getUpdatePeriodTo() != 0) {
                BAO.ExportContentDefinition().setUpdateTo(exportDef, projectTransportItem.getUpdatePeriodTo());
            }
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "DeltaStaging", null);
            request.setParameter("project-alias", projectTransportItem.getProjectId());
            request.setParameter("export-alias", "tempExportDefAlias");
            request.setParameter("name", "tempExportDefinition");
            // timestamped directory name for this export
            String exportDir = "temp_project_export_" + Long.toString(System.currentTimeMillis());
            request.setParameter("fixDirName", exportDir);
            request.setParameter("export_content_definition", exportDef);
            request.setParameter("doNotFlushReportToDatabase", "true");
            int itemNo = context.getCurrentItemNumber();
            // The item number from the context makes the prefix unique per item; the project data
            // goes under that prefix plus "data", the separator and the project id.
            String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(), itemNo);
            String dataPrefix = zipEntryPrefix + "data" + BasicPFS.NEUTRAL_FILE_SEPARATOR + projectTransportItem.getProjectId();
            request.setParameter("transport_path", dataPrefix);
            request.setParameter("archive", Boolean.toString(projectTransportItem.getExportProjectArchive()));
            OutputHandler outputHandler = context.getOutHandler();
            // Must be in the session before handleRequest so the export can write to the package's
            // output handler.
            session.putValue("xexp_zip_output_handler", outputHandler);
            try {
                request.setParameter("isPartOfTransportPackage", Boolean.TRUE);
                IoletResponse resp = session.handleRequest(request);
                // A Message response means the export failed; it is logged at debug level and
                // reported as an error, and no metadata is written.
                if (IoletUtils.isMessage(resp)) {
                    Message msg = (Message) resp.getValue();
                    transport_packagesLogger.debug("Export of project into temporary directory not successful: {}project={}",
                            new Object[]{msg.getText(), projectTransportItem.getProjectId()});
                    projectTransportItem.addToReport(session, reportLine + " - EXCEPTION", context, true);
                } else {
                    transport_packagesLogger.trace("Copy project export from temporary directory into zip archive project={}",
                            new Object[]{projectTransportItem.getProjectId()});
                    // Metadata is written under the same prefix only after a successful export.
                    TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
                    projectTransportItem.addToReport(session, reportLine, context, false);
                }
            } catch (Exception e) {
                transport_packagesLogger.info("Unexpected exception while exporting a project transport item, project={}", e,
                        new Object[]{projectTransportItem.getProjectId()});
                projectTransportItem.addToReport(session, reportLine + " - EXCEPTION", context, true);
            }
        } else {
            projectTransportItem.addToReport(session, reportLine + " - not exist", context, true);
        }
    }

    /** @see de.elvotec.xmaps.transport.TransportItemStrategy#importItem(de.elvotec.idea.bb.base.Session,
     * de.elvotec.xmaps.transport.TransportItem, de.elvotec.xmaps.transport.TransportItemContext) */
    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
        ProjectTransportItem projectTransportItem = (ProjectTransportItem) transportItem;
        transport_packagesLogger.debug("import ProjectTransportItem project={}", new Object[]{projectTransportItem.getProjectId()});
        // The entry name comes from the context key "rde.trpackage.packageEntryName" and is put
        // after "project" and the neutral separator.
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        String zipEntryPrefix = "project" + BasicPFS.NEUTRAL_FILE_SEPARATOR + entryName;
        TransportItemImportResult result = importItem(session, projectTransportItem, zipEntryPrefix, context);
        return result;
    }

    private TransportItemImportResult importItem(Session session, ProjectTransportItem projectTransportItem, String zipEntryPrefix, TransportItemContext context) {
        TransportItemImportResult result;
        String reportLine = "Project: " + projectTransportItem.getProjectId();
        String processInfoKey = context.getProcessInfoKey();
        // Gets or creates the process info for the context's key so the report line joins that
        // process's report.
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        processInfo.addToReport(reportLine);
        // For example, an entry prefix of P becomes P, the separator and "data".
        String projectDataPrefix = zipEntryPrefix + BasicPFS.NEUTRAL_FILE_SEPARATOR + "data";
        // Only the import directory is set; the base directory is null here.
        TempProjectData tempProjectData = new TempProjectData(null, projectDataPrefix);
        result = projectTransportItem.importObject(session, tempProjectData, context);
        return result;
    }

    @RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
    static class TempProjectData {
        private final String baseDir;
        private final String importDir;

        TempProjectData(String baseDir, String importDir) {
            this.baseDir = baseDir;
            this.importDir = importDir;
        }

        String getBaseDir() {
            return baseDir;
        }

        String getImportDir() {
            return importDir;
        }
    }
}
