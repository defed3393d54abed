package de.elvotec.xmaps.transport.itemimpl.connector;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactoryService;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointId;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.SelectConnectorPrepareAction;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Registry access and dialog building shared by the connector transport items: the connectors of
 * one type are the children of one registry attribute (e.g. "reddot.idea.rdb.services").
 */
public final class ConnectorTransportItemHelper {

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /** Name of the child of a connector attribute that names the extension (service id) it uses. */
    private static final String SERVICE_ID_ATTR = "gen_quelle";

    private ConnectorTransportItemHelper() {
    }

    /**
     * Returns the registry attribute at the given path; an attribute that does not exist yet is
     * created empty in the registry first.
     *
     * @param session the session of the transport
     * @param path the full registry path, e.g. "reddot.idea.rdb.services"
     * @return the registry attribute
     */
    public static Attribute getAttributeFromRegistry(Session session, String path) {
        RegistryService registryService = getRegistryService();
        Attribute result = registryService.getAttribute(path);
        if (result == null) {
            // E.g. "reddot.idea.rdb.services" gives parent "reddot.idea.rdb" and name "services".
            // A path without a dot gives parent "" and the whole path as name.
            int lastDot = path.lastIndexOf('.');
            String parentPath = lastDot < 0 ? "" : path.substring(0, lastDot);
            String name = path.substring(lastDot + 1);
            commit(registryService, parentPath, BAO.Attribute().newAttribute(name));
            // Read again after the commit, so the returned attribute is the one the registry now
            // holds.
            result = registryService.getAttribute(path);
        }
        // a loaded copy: the registry's own attribute is changed only through writeAttributeToRegistry
        return DBReplicationVisitor.defaultReplicate(result);
    }

    /**
     * Writes the given registry attribute (as returned by
     * {@link #getAttributeFromRegistry(Session, String)} and changed since) back to the registry.
     *
     * @param session the session of the transport
     * @param attr the changed registry attribute
     */
    public static void writeAttributeToRegistry(Session session, Attribute attr) {
        // The parent is taken from the attribute's own path, so the attribute is written back
        // where it was read.
        String path = attr.getPath();
        int lastDot = path.lastIndexOf('.');
        String parentPath = lastDot < 0 ? "" : path.substring(0, lastDot);
        commit(getRegistryService(), parentPath, attr);
    }

    private static void commit(RegistryService registryService, String parentPath, Attribute attr) {
        // try-with-resources closes the block in every case. commitOnCleanup is reached only if
        // setAttribute did not throw.
        try (RegistryModificationBlock block = registryService.beginModification()) {
            block.setAttribute(parentPath, attr);
            block.commitOnCleanup();
        } catch (Exception e) {
            transport_packagesLogger.error("Cannot write registry attribute path={}, name={}", e, parentPath, attr.getName());
            throw new IllegalStateException("Cannot write registry attribute " + attr.getName() + " below " + parentPath, e);
        }
    }

    /**
     * Returns one entry (name and description) for each connector below the given root attribute,
     * sorted by name.
     *
     * @param rootAttr the registry attribute holding the connectors of one type; may be null
     * @return the entries, empty if there are none
     */
    public static List<SelectConnectorPrepareAction.ConnectorEntry> getConnectorEntries(Attribute rootAttr) {
        List<SelectConnectorPrepareAction.ConnectorEntry> result = new ArrayList<SelectConnectorPrepareAction.ConnectorEntry>();
        if (rootAttr != null) {
            Iterator<Attribute> iter = BAO.Attribute().getChildIterator(rootAttr);
            while (iter != null && iter.hasNext()) {
                Attribute connector = iter.next();
                String description = BAO.Attribute().getChildValueNoEx(connector, "description");
                // A missing description becomes "", never null.
                result.add(new SelectConnectorPrepareAction.ConnectorEntry(connector.getName(), description == null ? "" : description));
            }
            // Sorted by ConnectorEntry's own ordering. A null root gives an empty list.
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Returns the factory of the extension that the connector uses (named by its "gen_quelle"
     * child) at the given extension point.
     *
     * @return the factory, or null if the connector names none or the extension is not installed
     */
    public static ExtensionPointFactory<?, ?> getExtensionPointFactory(Attribute connectorAttr, ExtensionPointId extensionPoint) {
        ExtensionPointFactory<?, ?> result = null;
        // Without a "gen_quelle" child, null is returned and the service is not looked up.
        String serviceId = BAO.Attribute().getChildValueNoEx(connectorAttr, SERVICE_ID_ATTR);
        if (serviceId != null) {
            ExtensionPointFactoryService epfs = Startup.getDiscoverSingleton().get(ExtensionPointFactoryService.class);
            // The service may be absent from discovery, in which case the result stays null.
            if (epfs != null) {
                result = epfs.getExtensionPointFactoryByID(extensionPoint, serviceId);
            }
        }
        return result;
    }

    /**
     * Builds the interactive import dialog that asks whether a connector is imported: the chosen
     * value ("importValue" or "doNotImport") comes back as the interactive import action.
     *
     * @param title the title naming the connector
     * @return the list model of the dialog
     */
    public static ListComponentModel doInteractiveDialogImportOrNotImport(String title) {
        ListComponentRowData.ListComponentCellData firstColumn = new ListComponentRowData.ListComponentCellData(title, null, false);
        // Capacity 2, for exactly the two choices below.
        List<ListComponentRowData.ListComponentCellData> secondColumn = new ArrayList<ListComponentRowData.ListComponentCellData>(2);
        // The first cell value of each choice ("importValue" or "doNotImport") is what comes back
        // as the interactive import action. ConnectorTransportItem checks for "doNotImport".
        secondColumn.add(new ListComponentRowData.ListComponentCellData("importValue", "optImportSetting", true));
        secondColumn.add(new ListComponentRowData.ListComponentCellData("doNotImport", "trp-optDoNotImport", true));
        return TransportPackageHelper.createImportActionList(null, new String[] { "trp-connector", "hdrAction" }, firstColumn, secondColumn);
    }

    private static RegistryService getRegistryService() {
        return Startup.getDiscoverSingleton().get(RegistryService.class);
    }
}
