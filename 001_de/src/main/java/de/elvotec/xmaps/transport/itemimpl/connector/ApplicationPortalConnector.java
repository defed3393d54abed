/*
 * Transports application portal connectors by putting the connector attribute into the registry
 * container "reddot.portal.applications" and writing that container back. A child with the same
 * name is replaced, not duplicated. The three URL settings loginUrl, logoutUrl and reloginUrl each
 * hold "importValue" or "interactiveDialog". handleLooseEnds turns each "interactiveDialog"
 * setting into a text-field row filled with the connector's current value. setExternConfiguration
 * switches all three settings to "importValue", so handleLooseEnds run after it finds nothing to
 * ask and returns null.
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

@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ApplicationPortalConnector extends ConnectorBaseTransportItem {

  /**
   * Subtype key, also read by ApplicationPortalConnectorTIDialogHelper; with the "trp-" prefix it
   * is the resource key that the constructor passes on and that handleLooseEnds uses for its
   * title.
   */
  public static final String APPLICATION_PORTAL_CONNECTOR_TYPE = "applicationPortalConnector";
	
  public ApplicationPortalConnector() {
    super(APPLICATION_PORTAL_CONNECTOR_TYPE, "trp-applicationPortalConnector");
  }
  
  @Override
  public String getConnectorSubtypeName() {
    return APPLICATION_PORTAL_CONNECTOR_TYPE;
  }
  
  
  @Override
  public TransportItemDialogHelper getDialogHelper() {
    return new ApplicationPortalConnectorTIDialogHelper(this);
  }

  /**
   * Only an exact "interactiveDialog" value is rewritten to "importValue"; settings that are null
   * or already "importValue" are left as they are, and each URL is checked on its own.
   */
  @Override
  public void setExternConfiguration(ConnectorTransportItem connectorTransportItem) {
    if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("loginUrl")))
      connectorTransportItem.setDialogDataValue("loginUrl", "importValue");
    if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("logoutUrl")))
      connectorTransportItem.setDialogDataValue("logoutUrl", "importValue");
    if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("reloginUrl")))
      connectorTransportItem.setDialogDataValue("reloginUrl", "importValue");
  }
  
  @Override
  public TransportItemImportResult handleLooseEnds(Session session,
      Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
    CisResourceBundle rsrc = session.getResourceBundle();
    TransportItemImportResultImpl result = null;
    
    // Example: for a connector named "Portal1" the title is the localized label for
    // "trp-applicationPortalConnector" followed by ": 'Portal1'".
    String title = rsrc.get("trp-applicationPortalConnector") + ": '" + connectorTransportItem.getConnectorName() + "'";
    String[] columnHeaders = new String[] { "hdrType", "hdrValue" };
    ListComponentModel listCompModel = TransportPackageHelper.getInitialListModelForTextFieldImportActions(title, columnHeaders);
    
    // Is a login URL necessary
    if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("loginUrl"))) {
      // The row is filled with the value connectorAttr currently holds for this URL, so the user
      // edits that value instead of starting from an empty field.
      String oldUrl = BAO.Attribute().getAttrValue(connectorAttr, "app-auth-loginurl");
      TransportPackageHelper.addTextfieldImportAction(listCompModel,
          "app-auth-loginurl", rsrc.get("app-app-auth-loginurl"), 80, 150, false, oldUrl);
    }
    
    // Is a logout URL necessary
    if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("logoutUrl"))) {
      String oldUrl = BAO.Attribute().getAttrValue(connectorAttr, "app-auth-logouturl");
      TransportPackageHelper.addTextfieldImportAction(listCompModel, 
          "app-auth-logouturl", rsrc.get("app-app-auth-logouturl"), 80, 150, false, oldUrl);
    }
    
    // Is a relogin URL necessary
    if ("interactiveDialog".equals(connectorTransportItem.getDialogDataValue("reloginUrl"))) {
      String oldUrl = BAO.Attribute().getAttrValue(connectorAttr, "app-auth-reloginurl");
      TransportPackageHelper.addTextfieldImportAction(listCompModel, 
          "app-auth-reloginurl", rsrc.get("app-app-auth-reloginurl"), 80, 150, false, oldUrl);
    }
    
    // A result is built only when at least one URL asks for input; otherwise null is returned.
    // Example: if only logoutUrl is "interactiveDialog", one row is added and the result carries
    // one interactive action.
    if (listCompModel.getRowData().size() > 0) {
      result = new TransportItemImportResultImpl();
      result.setInteractiveActions(listCompModel);

    }
    
    return result;
  }
  

  @Override
  public Attribute getConnectorsRootAttr(Session session) {
    Attribute result = null;
    
    // This must name the same registry container that importConnector updates, or lookup and
    // import would work on different places.
    result = ConnectorTransportItemHelper.getAttributeFromRegistry(
        session, "reddot.portal.applications");
    
    return result;
  }
  
  @Override
  public void importConnector(Session session, Attribute connectorAttr,
      ConnectorTransportItem connectorTransportItem) {
    // Load parent container
    Attribute rootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(
        session, "reddot.portal.applications");
    
    // Check if container contains already a reference to the provider
    Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorAttr.getName()); 
    // Removing the old child before appending keeps one child per name, so a re-imported connector
    // replaces its earlier copy. The container is written to the registry only once, after both
    // changes.
    if (oldChild != null)
      BAO.Attribute().removeChild(rootAttr, oldChild);

    
    // Set child provider
    BAO.Attribute().appendChild(rootAttr, connectorAttr);
    
    // Save parent container
    ConnectorTransportItemHelper.writeAttributeToRegistry(session, rootAttr);

  }

  /**
   * Both credential hooks leave connectorAttr unchanged for this connector type.
   */
  @Override
  public void deletePasswordValue(Attribute connectorAttr) {
    // Nothing to do here
  }

  @Override
  public void deleteUserNameValue(Attribute connectorAttr) {
    // Nothing to do here
  }
}
