/*
 * Base for items carried in transport packages. Export and import are delegated: each call finds a
 * TransportItemStrategy through the discovered factory, using the factory id and the item's type
 * name, and hands it this item and the context. Dialog data given to fromDialogData is kept,
 * embedded in the tree that getMetadata builds, and read for the protection flag. Helper methods
 * write progress, report and error lines into the session's ProcessInfo for a key, and errors also
 * go to an install report when the session holds one.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.util.discovery.SingletonEnum;

@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractTransportItem implements TransportItem {

    private static final long serialVersionUID = 3749984767812682748L;
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    /**
     * Logs one info line for each export or import, naming the concrete class.
     */
    private static final Logger coverage = LoggerFactory.getLogger(LoggerConstants.COVERAGE);

    private String typeName;
    private String resourceKey;

    private String interactiveImportAction;

    /**
     * Stays false until a subclass calls setFinished.
     */
    private boolean finished = false;
    private boolean processAfterImport;

    /**
     * Null until fromDialogData is called. While null, isDialogProtected returns false and the
     * dialog branch of getMetadata stays empty.
     */
    private Attribute originalDialogDataAttr;
    private boolean isExternItem = false;

    public AbstractTransportItem() {
        processAfterImport = false;
    }

    @Override
    public void setExternConfiguration() {
    }

    @Override
    public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId) {
        coverage.info("TRANSPORT:export:{}", getClass());
        TransportItemStrategy strategy = getStrategy(strategyFactoryId);
        strategy.exportItem(session, this, context);
    }

    /**
     * Reads the "attr_protected" child with a no-exception lookup and lets
     * BasicStringTool.isPositive decide. Without dialog data the item counts as unprotected.
     */
    public boolean isDialogProtected() {
        boolean result = false;
        if (originalDialogDataAttr != null) {
            String value = BAO.Attribute().getChildValueNoEx(originalDialogDataAttr, "attr_protected");
            result = BasicStringTool.isPositive(value);
        }
        return result;
    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId) {
        coverage.info("TRANSPORT:import:{}", getClass());
        TransportItemStrategy strategy = getStrategy(strategyFactoryId);
        // The strategy's result is returned unchanged. The lookup matches exportItem, so both
        // directions use the same strategy for a type and factory id.
        TransportItemImportResult result = strategy.importItem(session, this, context);
        return result;
    }

    @Override
    public void setInteractiveImportAction(String interactiveImportAction) {
        this.interactiveImportAction = interactiveImportAction;
    }

    @Override
    public String getResourceKey() {
        return resourceKey;
    }

    @Override
    public Attribute getMetadata() {
        // The root is named by the type name and gets three children in this order: version, an
        // empty "ext" for subclass data, and the dialog data branch.
        Attribute result = BAO.Attribute().newAttribute(getTypeName());
        String version = BuildNumber.getVERSION_OF_EXPORT();
        Attribute versionAttr = BAO.Attribute().newAttribute("version", version);
        BAO.Attribute().appendChild(result, versionAttr);

        // getExtraDataAttribute finds this child by the name "ext", so both places must keep the
        // same name.
        Attribute extAttr = BAO.Attribute().newAttribute("ext");
        BAO.Attribute().appendChild(result, extAttr);
        //
        // dialog data is added as a separate sub-branch
        //
        Attribute origDialogData = BAO.Attribute().newAttribute("originalDialogDataAttr");
        // Appended even without dialog data, so the branch always exists in the metadata, possibly
        // empty.
        BAO.Attribute().appendChild(result, origDialogData);
        if (originalDialogDataAttr != null) {
            BAO.Attribute().appendChild(origDialogData, originalDialogDataAttr);
        } else {
            transport_packagesLogger.trace("no dialog data available for transport item type={}", typeName);
        }

        return result;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isProcessAfterImport() {
        return processAfterImport;
    }

    public void setProcessAfterImport(boolean processAfterImport) {
        this.processAfterImport = processAfterImport;
    }

    @Override
    public void fromDialogData(Attribute dialogData) {
        originalDialogDataAttr = dialogData;
    }

    public boolean isExternItem() {
        return isExternItem;
    }

    public void setExternItem(boolean externItem) {
        isExternItem = externItem;
    }

    protected String getInteractiveImportAction() {
        return interactiveImportAction;
    }

    protected final void setResourceKey(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    protected void updateProcessInfoDetails(Session session, String processInfoKey, String detailsLine) {
        // Each helper fetches the ProcessInfo for the key afresh through forceProcessKey instead
        // of caching it.
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        processInfo.setProgressDetail(detailsLine);
    }

    protected void updateProcessInfoReport(Session session, String processInfoKey, String reportLine) {
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        processInfo.addToReport(reportLine);
    }

    /**
     * Adds the line to the error report and increments the error count. The stop flag is only ever
     * set here, never cleared.
     */
    protected void updateProcessInfoError(Session session, String processInfoKey, String errorReport, boolean stopped) {
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        processInfo.addToErrorReport(errorReport);
        processInfo.incrErrors();
        if (stopped) {
            processInfo.setShallStop(true);
        }
        // The install report is optional. When the session has none under
        // "session_install_report", only the ProcessInfo is updated.
        ImexReport report = (ImexReport) session.getValue("session_install_report");
        if (report != null) {
            report.println(Level.INFO, errorReport);
        }
    }

    protected Attribute getExtraDataAttribute(Attribute resultAttr) {
        // Expects a tree built by getMetadata, where the "ext" child lives.
        return BAO.Attribute().getAttributeByNameNoEx(resultAttr, "ext");
    }

    /**
     * Returns null for a null object or when the URN service creates no URN.
     */
    protected String getObjectURN(Object obj) {
        String result = null;
        if (obj != null) {
            URN urn = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService().createURN(obj);
            if (urn != null) {
                result = urn.toString();
            }
        }
        return result;
    }

    /**
     * Checks for the project database by trying to open it, and any exception counts as missing.
     * The line is logged at info level, with the stack trace at debug level. It becomes a
     * non-stopping process error only when processInfoKey is not null.
     */
    protected boolean databaseExists(Session session, String prjID, String processInfoKey, String reportLine) {
        boolean result = false;
        try {
            DatabaseServiceImpl.getDatabase(DBIdent.getProject(prjID));
            result = true;
        } catch (Exception ex) {
            transport_packagesLogger.info(reportLine);
            transport_packagesLogger.debug(reportLine, ex);
        }
        if (!result && processInfoKey != null) {
            updateProcessInfoError(session, processInfoKey, reportLine, false);
        }
        return result;
    }

    protected void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Looked up anew on every export and import, with nothing cached.
     */
    private TransportItemStrategy getStrategy(SingletonEnum strategyFactoryId) {
        TransportItemStrategyAbstractFactory strategyFactory = Startup.getDiscoverSingleton().get(TransportItemStrategyAbstractFactory.class);
        TransportItemStrategy strategy = strategyFactory.getFactory(strategyFactoryId).getStrategy(getTypeName());

        return strategy;
    }

    /**
     * Hook for subclasses, and a no-op here.
     */
    @Override
    public void processImportObject(Session session, ProcessInfo processInfo) {
        // do nothing by default
    }

    /**
     * Errors never set the stop flag here, because stopped is passed as false.
     */
    public void addToReport(Session session, String reportLine, TransportItemContext context, boolean isError) {
        String processInfoKey = context.getProcessInfoKey();
        if (isError) {
            updateProcessInfoError(session, processInfoKey, reportLine, false);
        } else {
            updateProcessInfoReport(session, processInfoKey, reportLine);
        }
    }

    /**
     * Gets the String representation of object.
     */
    @Override
    public abstract String toString();
}
