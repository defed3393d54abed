/*
 * Defines what every exporter offers: callers configure it through the setters (report, session,
 * content definition, database alias, zip output handler, transport path) and then call export
 * with a target path. The nested factory creates an exporter by reflection from a class name and
 * sets the alias at once, so any exporter it returns already carries its database.
 */
package de.elvotec.idea.bb.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.xmaps.transport.OutputHandler;

/**
 * Interface common implemented by all exporters.
 * <p/>
 */
@RevisionInfo(revision = "$Revision: 64986 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface BaseExporter {
    /**
     * Reports its result as a boolean; database failures can surface as DatabaseException.
     */
    public boolean export(String path) throws DatabaseException;

    public void setReport(ImexReport rep);

    public void setFinalOnly(boolean finalOnly);

    public void setSession(IoletSession aSession);

    public void setImexInfoGuidString(String aExportInfoGuidString);

    public void setExportCntDef(ExportContentDefinition aExportCntDef);

    public void setDbAlias(String projectId);

    public String getDbAlias();

    public void setZipOutputHandler(OutputHandler zipOutputHandler);

    public OutputHandler getZipOutputHandler();

    public void setProjectTransportPath(String path);

    public String getProjectTransportPath();

    /**
     * Creates an exporter instance by class name.
     */
    @RevisionInfo(revision = "$Revision: 64986 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class BaseExporterFactory {

        /**
         * The named class needs an accessible no-argument constructor; any failure to load,
         * create, cast or set the alias is wrapped in DatabaseException IDB0005E, which keeps the
         * original cause.
         */
        public static BaseExporter getExporter(String className, String dbAlias) {
            BaseExporter exporter = null;

            try {
                exporter = (BaseExporter) Class.forName(className).newInstance();
                exporter.setDbAlias(dbAlias);
            } catch (Exception e) {
                throw new DatabaseException("IDB0005E", e.toString(), e);
            }
            return exporter;
        }
    }
}
