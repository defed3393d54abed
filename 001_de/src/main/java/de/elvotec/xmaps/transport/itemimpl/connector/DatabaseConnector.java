/*
 * Database connector subtype of the connector transport item. Connectors live as children of a
 * registry attribute for database services; import replaces any child of the same name and writes
 * the parent back to the registry. Username and password are held in the child attributes "login"
 * and "password" and are blanked when they must not travel. For loose ends it builds text-field
 * rows for the URL and credentials when the item's dialog settings ask for an interactive dialog,
 * and setExternConfiguration switches those settings to plain import instead.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

/**
 * Implementation of the database connector. 
 *
 */
@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DatabaseConnector extends ConnectorBaseTransportItem {
    
    /**
     * These names are used both as attribute paths and as row keys in the interactive dialog, so
     * the entered values map straight onto the attributes.
     */
    private static final String PATH_LOGIN = "login";
    private static final String PATH_PASSWORD = "password";
    
    public DatabaseConnector() {
        super("databaseConnector", "menAdminRdbTransportPackage");
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new DatabaseConnectorTIDialogHelper(this);
    }

    @Override
    public Attribute getConnectorsRootAttr(Session session) {
        Attribute result = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.rdb.services");
        return result;
    }

    @Override
    public String getConnectorSubtypeName() {
        return "databaseConnector";
    }


    //--- Handling of username and password ---------------------------

    @Override
    public void deletePasswordValue(Attribute connectorAttr) {
        // The password is set to an empty string rather than removed, so the child attribute stays
        // in place.
        setAttributeValue(connectorAttr, PATH_PASSWORD, "");
    }


    @Override
    public void deleteUserNameValue(Attribute connectorAttr) {
        setAttributeValue(connectorAttr, PATH_LOGIN, "");
    }


//--- Handling of loose ends, including password handling -----------

    @Override
    public TransportItemImportResult handleLooseEnds(Session session, Attribute connectorAttr,
                                                     ConnectorTransportItem connectorTransportItem) {
        CisResourceBundle rsrc = session.getResourceBundle();
        TransportItemImportResultImpl result = null;
        // For a connector named "main" the title becomes the localized label followed by ":
        // 'main'".
        String title = rsrc.get("trp-databaseConnector") + ": '" + connectorTransportItem.getConnectorName() + "'";
        String[] columnHeaders = { "hdrType", "hdrValue" };
        ListComponentModel listCompModel =
            TransportPackageHelper.getInitialListModelForTextFieldImportActions(title, columnHeaders);

        // url
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("url"))) {
            // The row is prefilled with the URL from the imported attribute so the user sees the
            // value being replaced.
            String oldUrl = BAO.Attribute().getAttrValue(connectorAttr, "url");
            TransportPackageHelper.addTextfieldImportAction(listCompModel, 
                "url", rsrc.get("trp-url"), 80, 150, false, oldUrl);
        }

        // username and password
        if ("interactiveDialog"
            .equals(connectorTransportItem.getDialogDataValue("usernameAndPasswordImportBehaviour"))) {
            // Login and password rows are added together under the one setting; the password row
            // is the only call here passing true for its boolean flag.
            String oldUserName = BAO.Attribute().getAttrValue(connectorAttr, PATH_LOGIN); 
            TransportPackageHelper.addTextfieldImportAction(listCompModel, 
                PATH_LOGIN, rsrc.get("hfl_rdb_login"), 80, 150, false, oldUserName);
            String oldPassword = BAO.Attribute().getAttrValue(connectorAttr, PATH_PASSWORD);
            TransportPackageHelper.addTextfieldImportAction(listCompModel, 
                PATH_PASSWORD, rsrc.get("lblPassword"), 80, 150, true, oldPassword);
        }

        // If neither setting was interactive, no rows exist and the method returns null, meaning
        // no user action is needed.
        if (listCompModel.getRowData().size() > 0) {
            result = new TransportItemImportResultImpl();
            result.setInteractiveActions(listCompModel);
        }
        
        return result;
    }

    @Override
    public void importConnector(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        
        Attribute rdbConnectorsAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.rdb.services");
        // Removing the same-named child before appending keeps one connector per name after a
        // re-import; the whole parent is then written back.
        Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rdbConnectorsAttr, connectorAttr.getName());
        if(oldChild != null) {
             BAO.Attribute().removeChild(rdbConnectorsAttr , oldChild); 
        }
        BAO.Attribute().appendChild(rdbConnectorsAttr, connectorAttr);
        ConnectorTransportItemHelper.writeAttributeToRegistry(session, rdbConnectorsAttr);
    }


    @Override
    public void setExternConfiguration(ConnectorTransportItem connectorTransportItem) {
        // url
        if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("url"))) {
            // Only interactive settings are changed, to "importValue", so the values from the
            // package are imported without asking; other settings are left as they are.
            connectorTransportItem.setDialogDataValue("url", "importValue");    
        }
        // username and password
        if ("interactiveDialog"
                .equals(connectorTransportItem.getDialogDataValue("usernameAndPasswordImportBehaviour"))) {
            connectorTransportItem.setDialogDataValue("usernameAndPasswordImportBehaviour",
                    "importValue");    
        }
    }

}
