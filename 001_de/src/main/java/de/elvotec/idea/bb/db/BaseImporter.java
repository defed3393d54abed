/*
 * Defines what every importer offers: it is configured through setters for report, session, alias,
 * zip input handler, transport path, swap path mappings and several mode flags. Reload then runs
 * the import from a file together with the ImexMeta that describes that dump.
 */
package de.elvotec.idea.bb.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.xmaps.db.SwapPathMapping;
import de.elvotec.xmaps.transport.InputHandler;

import java.io.File;
import java.util.List;

/**
 * Interface common implemented by all importers.
 * <p/>
 */
@RevisionInfo(revision = "$Revision: 62990 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface BaseImporter {
    /**
     * Receives the file to import and the ImexMeta describing the dump; database failures can
     * surface as DatabaseException.
     */
    public boolean reload(File fs4ElementsImport, ImexMeta ms4ElementsImport) throws DatabaseException;

    public void setReport(ImexReport rep);

    public void setFinalOnly(boolean finalOnly);

    public void setImportFinalAsDraft(boolean importFinalAsDraft);

    public void setControlImport(boolean controlImport);

    public void setSession(IoletSession aSession);

    public String getDbAlias();

    public void setDbAlias(String projectId);

    public void setZipInputHandler(InputHandler zipInputHandler);

    public InputHandler getZipInputHandler();

    public void setProjectTransportPath(String projectTransportPath);

    public void setOverwriteImportedRepositoryWithDefault(boolean overwriteImportedRepositoryWithDefault);

    public void setSwapMapping(List<SwapPathMapping> swapMapping);

    public void setProjectElementsImportMode(String projectElementsImportMode);

}
