/*
 * Imports reporting connectors in a transport package. getConnectorsRootAttr fetches the root
 * attribute holding every reporting connector through an iolet request. handleLooseEnds turns each
 * of four connector settings marked "interactiveDialog" into a prefilled text-field row for the
 * user. The one exception is the tracking recorder URL in a non-interactive thread, which is
 * written straight into the connector attribute. importConnector swaps the connector into that
 * root, writes the whole root back and sends a cluster notification. setExternConfiguration
 * switches every interactive setting to "importValue" so that no row is built.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

/**
 * reportingConnector <BR>
 * handle LOOSE_ENDS: server url, database connector, tracking recorder urls
 *
 */
@RevisionInfo(revision = "$Revision: 67929 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReportingConnector extends ConnectorBaseTransportItem {

    /**
     * Two loggers: failures while writing the root attribute go to the transport-packages log, and
     * failures while reading it go to the general log.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Used as this item's subtype name, as the row name in the dialog layout and, after "trp-", as
     * the resource key for the dialog title.
     */
    public static final String REPORTING_CONNECTOR_TYPE = "reportingConnector";

    /**
     * Names of child attributes inside one connector attribute; handleLooseEnds also uses each one
     * as the action name of its dialog row.
     */
    private static final String PATH_ALTERNATIVE_SERVER_URL = "server_url";
    private static final String PATH_DATABASE_CONNECTOR = "rdbConnector";
    private static final String PATH_TRACKING_RECORDER_URL = "ReportDataServletUrl";
    private static final String PATH_TRACKING_RECORDER_URL_CONSOLIDATION = "ReportDataServletUrlConsolidation";

    public ReportingConnector() {
        // The second argument "trp-reportingConnector" is the same resource key that
        // handleLooseEnds looks up for its dialog title.
        super(REPORTING_CONNECTOR_TYPE, "trp-" + REPORTING_CONNECTOR_TYPE);
    }

    @Override
    public void deletePasswordValue(Attribute connectorAttr) {
        // Does nothing, so a request to clear passwords leaves a reporting connector attribute
        // unchanged.
        return;
    }

    @Override
    public void deleteUserNameValue(Attribute connectorAttr) {
        // Does nothing, so a request to clear user names leaves a reporting connector attribute
        // unchanged.
        return;
    }
    
    @Override
    public String getConnectorSubtypeName() {
        return REPORTING_CONNECTOR_TYPE;
    }

    @Override
    public Attribute getConnectorsRootAttr(Session session) {
        Attribute result = null;
        // The request goes to the IREP iolet with no payload; its response value is expected to be
        // the root attribute whose children are the connectors.
        IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.IREP, "ReadConnectorDataFromDB", null);
        try {
            IoletResponse resp = session.handleRequest(req);
            result = (Attribute) resp.getValue();
            // When the store has no connector data yet, an empty root named "reporting-connectors"
            // is returned, so importConnector still has a parent to append to.
            if (result == null) {
                result = BAO.Attribute().newAttribute("reporting-connectors");
            }
        } catch (Exception e) {
            // Any exception is only logged; result then stays null and callers receive null
            // instead of an exception.
            logLogger.info("", e);
        }
        return result;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new ReportingConnectorTIDialogHelper(this);
    }

    @Override
    public TransportItemImportResult handleLooseEnds(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        CisResourceBundle rsrc = session.getResourceBundle();
        TransportItemImportResultImpl result = null;
        // For a connector named "Sales", the title is the localized type label followed by ":
        // 'Sales'".
        String title = rsrc.get("trp-" + REPORTING_CONNECTOR_TYPE) + ": '" + connectorTransportItem.getConnectorName() + "'";
        String[] columnHeaders = { "hdrType", "hdrValue" };
        ListComponentModel listCompModel = TransportPackageHelper.getInitialListModelForTextFieldImportActions(title, columnHeaders);
        // A setting only gets a row when its dialog value is "interactiveDialog"; any other value
        // keeps the imported value untouched. The row is prefilled with the value the imported
        // attribute holds now.
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("alternativeServerUrl"))) {
            String oldUrl = BAO.Attribute().getAttrValue(connectorAttr, PATH_ALTERNATIVE_SERVER_URL);
            // The boolean passed as false here is the same flag that RepositoryConnector sets to
            // true only for its password paths.
            TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_ALTERNATIVE_SERVER_URL, rsrc.get("trp-alternativeServerUrl"), 80,
                    150, false, oldUrl);
        }
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("databaseConnector"))) {
            String oldDatabaseConnector = BAO.Attribute().getAttrValue(connectorAttr, PATH_DATABASE_CONNECTOR);
            TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_DATABASE_CONNECTOR, rsrc.get("trp-databaseConnector"), 80, 150,
                    false, oldDatabaseConnector);
        }
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("trackingRecorderUrl"))) {
            // In an interactive thread the user is asked as usual. Otherwise the URL is
            // overwritten at once and no row is added.
            if (ThreadCenter.getThreadInfo().isInteractive()) {
                String oldDatabaseConnector = BAO.Attribute().getAttrValue(connectorAttr, PATH_TRACKING_RECORDER_URL);
                TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_TRACKING_RECORDER_URL, rsrc.get("trp-trackingRecorderUrl"), 80, 150,
                        false, oldDatabaseConnector);
            } else {
                // non interactive import: set this server's ip in the tracking recorder url
                ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
                BAO.Attribute().setAttrValue(connectorAttr, PATH_TRACKING_RECORDER_URL, "http://" + serverInfo.getServerIpAddress().getHostAddress() + ":8080/rdtrcrec/reportdata");
            }
        }
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("trackingRecorderUrlConsolidation"))) {
            String oldDatabaseConnector = BAO.Attribute().getAttrValue(connectorAttr, PATH_TRACKING_RECORDER_URL_CONSOLIDATION);
            TransportPackageHelper.addTextfieldImportAction(listCompModel, PATH_TRACKING_RECORDER_URL_CONSOLIDATION, rsrc.get("trp-trackingRecorderUrlConsolidation"),
                    80, 150, false, oldDatabaseConnector);
        }
        // Null means there is nothing to ask. For example, if only trackingRecorderUrl is
        // interactive in a non-interactive thread, its value is set directly, no row exists, and
        // null is returned.
        if (listCompModel.getRowData().size() > 0) {
            result = new TransportItemImportResultImpl();
            result.setInteractiveActions(listCompModel);
        }
        return result;
    }

    @Override
    public void importConnector(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        // The root is re-read from the store on each import, so the connector is merged into the
        // current data.
        Attribute rootAttr = getConnectorsRootAttr(session);
        // replace an existing connector of the same name
        Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorAttr.getName());
        // The same-named child is removed before the append, so this import does not leave two
        // children with that name.
        if (oldChild != null) {
            BAO.Attribute().removeChild(rootAttr, oldChild);
        }
        BAO.Attribute().appendChild(rootAttr, connectorAttr);
        // The whole root, not just the one connector, is sent to the IUSERATTRDB iolet under the
        // bind name "reporting-connectors-RDEMASTER".
        IoletRequest ioletReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "WriteUserAttribute", rootAttr);
        ioletReq.setParameter("userattriolet.bindname", "reporting-connectors-RDEMASTER");
        try {
            IoletResponse ioletResp = session.handleRequest(ioletReq);
            Integer respCode = (Integer) ioletResp.getValue();
            // A null code counts as success, and a nonzero code is only logged; in neither case
            // does the method stop.
            if (respCode != null && respCode.intValue() != 0) {
                transport_packagesLogger.info("Problem occured while writing report connector root attribute into database code={}", new Object[] { respCode });
            }
        } catch (Exception e) {
            transport_packagesLogger.info("Unexpected exception while writing report connector root attribute into database", e);
        }
        // Other cluster nodes are notified even when the write above logged a problem.
        ClusterCommunicationUtils.sendStandardNotification("reporting:connector-data");
    }

    @Override
    public void setExternConfiguration(ConnectorTransportItem connectorTransportItem) {
        // alternative server url
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("alternativeServerUrl"))) {
            connectorTransportItem.setDialogDataValue("alternativeServerUrl", "importValue");
        }
        // database connector
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("databaseConnector"))) {
            connectorTransportItem.setDialogDataValue("databaseConnector", "importValue");
        }
        // tracking recorder url
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("trackingRecorderUrl"))) {
            connectorTransportItem.setDialogDataValue("trackingRecorderUrl", "importValue");
        }
        // tracking recorder url consolidation
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("trackingRecorderUrlConsolidation"))) {
            connectorTransportItem.setDialogDataValue("trackingRecorderUrlConsolidation", "importValue");
        }
    }
}
