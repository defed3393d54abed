/*
 * External repository connector subtype of the connector transport item. Its connectors are
 * children of the repository registry attribute, and the listing leaves out any child that has a
 * "bridge" child. It stores no credentials to clear. Loose-end handling only matters when no
 * repository extension point factory is found for the connector; depending on the dialog setting
 * the user is then asked, or the item is marked not to import. Import replaces a same-named child,
 * writes the registry and restarts the repository connectors.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.integration.common.impl.ExtensionPoints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.repository.RepositoryConnectorService;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the external repository transport item.
 * 
 *
 */
@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExternalRepositoryConnector extends ConnectorBaseTransportItem {

    private static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    
    /**
     * Returned as the subtype name; the constructor passes the same literal as its type name.
     */
    public static final String EXTERNAL_REPOSITORY_CONNECTOR_TYPE = "externalRepositoryConnector";

    public ExternalRepositoryConnector() {
        super("externalRepositoryConnector", "trp-externalRepositoryConnector");
    }


    @Override
    public void deletePasswordValue(Attribute connectorAttr) {
        // NOP
    }

    @Override
    public void deleteUserNameValue(Attribute connectorAttr) {
        // NOP
   }

    @Override
    public String getConnectorSubtypeName() {
        return EXTERNAL_REPOSITORY_CONNECTOR_TYPE;
    }
    
    
    @Override
    public Attribute getConnectorsRootAttr(Session session) {
        Attribute result = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.repository");
        return result;
    }
    
    @Override
    public List getConnectorEntries(Session session) {
        // get the root attribute to read them
        Attribute rootAttr = getConnectorsRootAttr(session);
        if (rootAttr != null) {
            // remove all connectors that have a bridge attribute
            Set<String> livelinkConnectors = new HashSet<String>();
            // Names are collected first and removed afterwards, so the child iterator is not used
            // while children are being removed.
            Iterator iter = BAO.Attribute().getChildIterator(rootAttr);
            // collect all children with a bridge attribute
            while (iter.hasNext()) {
                Attribute currentAttr = (Attribute) iter.next();
                Attribute bridgeAttr = BAO.Attribute().getChildByNameNoEx(currentAttr, "bridge");
                if (bridgeAttr != null) {
                    livelinkConnectors.add(currentAttr.getName());
                }
            }
            // remove all collected child connectors
            for (Iterator<String> it = livelinkConnectors.iterator(); it.hasNext();) {
                String connectorName = it.next();
                Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorName);
                BAO.Attribute().removeChild(rootAttr, oldChild);
            }
        }
        // The helper is also called when the root attribute is null.
        List result = ConnectorTransportItemHelper.getConnectorEntries(rootAttr);
        return result;
    }
    
    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new ExternalRepositoryConnectorTIDialogHelper(this);
    }


    //--- Handling of external repository ---------------------
    
    @Override
    public TransportItemImportResult handleLooseEnds(Session session, Attribute connectorAttr,
                                            ConnectorTransportItem connectorTransportItem) {
        TransportItemImportResultImpl result = null;
        CisResourceBundle rsrc = session.getResourceBundle();
        // For a connector named "repo" the title becomes the localized label followed by ":
        // 'repo'".
        String title = rsrc.get("trp-externalRepositoryConnector") + ": '" + connectorTransportItem.getConnectorName()
            + "'";

        // check, if the extension-point 'ExtensionPoints.REPOSITORY' is existing
        ExtensionPointFactory factory =
            ConnectorTransportItemHelper.getExtensionPointFactory(connectorAttr, ExtensionPoints.REPOSITORY);
        // A null factory means the repository extension point could not be provided for this
        // connector; only then does the "libNotInClasspathImportBehaviour" setting apply,
        // otherwise the result stays null.
        if (factory == null) {

            if ("interactiveDialog"
                .equals(connectorTransportItem.getDialogDataValue("libNotInClasspathImportBehaviour"))) {
                // The interactive case asks the user to choose between importing and not
                // importing.
                ListComponentModel listCompModel = ConnectorTransportItemHelper.doInteractiveDialogImportOrNotImport(title);
                result = new TransportItemImportResultImpl();
                result.setInteractiveActions(listCompModel);
            } else if ("doNotImport".equals(connectorTransportItem.getDialogDataValue("libNotInClasspathImportBehaviour"))
                ) {
                // Marks the item so that importConnector below skips it.
                connectorTransportItem.setDoNotImportToTrue();
            }
        }
        // Null unless an interactive choice is needed.
        return result;
    }

    @Override
    public void importConnector(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {

        // Skips items marked doNotImport during loose-end handling, and does nothing for a null
        // attribute.
        if (!connectorTransportItem.isDoNotImportTrue() && connectorAttr != null) {
            Attribute externalRepositoryConnectorAttr =
                ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.repository");
            Attribute oldChild =
                BAO.Attribute().getChildByNameNoEx(externalRepositoryConnectorAttr, connectorAttr.getName());
            if (oldChild != null) {
                BAO.Attribute().removeChild(externalRepositoryConnectorAttr, oldChild);
            }
            BAO.Attribute().appendChild(externalRepositoryConnectorAttr, connectorAttr);
            ConnectorTransportItemHelper.writeAttributeToRegistry(session, externalRepositoryConnectorAttr);

            // restart the repository service
            transport_packagesLogger.debug("Restart the repository services for connector import, connector={}",
                connectorAttr.getName());

            // The restart comes after the registry write so the repository connectors start with
            // the new configuration; the service is looked up anew on each import.
            RepositoryConnectorService factoryService = (RepositoryConnectorService) Startup.getDiscoverSingleton()
                .find(SingletonEnum.REPOSITORY_CONNECTOR_SERVICE);
            factoryService.startRepositoryConnectors();
        }
    }

    @Override
    public void setExternConfiguration(ConnectorTransportItem connectorTransportItem) {
        // handle behaviour for a library missing from the classpath
        if ("interactiveDialog".equals(connectorTransportItem
            .getDialogDataValue("libNotInClasspathImportBehaviour"))) {
            // Unlike the database connector, an interactive setting becomes "doNotImport", so an
            // import without a dialog skips the connector when its library is missing.
            connectorTransportItem.setDialogDataValue("libNotInClasspathImportBehaviour",
                "doNotImport");   
        }
    }

}
