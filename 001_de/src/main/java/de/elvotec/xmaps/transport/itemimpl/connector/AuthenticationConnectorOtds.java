/*
 * Transports OTDS authentication connectors into the registry container
 * "reddot.idea.auth.otdsauthentication". A child with the same name is removed first. The imported
 * connector is then switched off by setting its "active" child to "false", appended, and the
 * container is written back. No user input is gathered, so handleLooseEnds returns null and
 * setExternConfiguration does nothing.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationConnectorOtds extends ConnectorBaseTransportItem {

  /**
   * Subtype key, also read by AuthenticationConnectorOtdsTIDialogHelper; with the "trp-" prefix it
   * is the label resource key passed to the superclass.
   */
  public static final String AUTHENTICATION_SSO_CONNECTOR_TYPE = "authenticationConnectorOTDS";
	
  public AuthenticationConnectorOtds() {
    super(AUTHENTICATION_SSO_CONNECTOR_TYPE, "trp-authenticationConnectorOTDS");
  }
  
  @Override
  public String getConnectorSubtypeName() {
    return AUTHENTICATION_SSO_CONNECTOR_TYPE;
  }
  
  
  @Override
  public TransportItemDialogHelper getDialogHelper() {
    return new AuthenticationConnectorOtdsTIDialogHelper(this);
  }

  @Override
  public void setExternConfiguration(ConnectorTransportItem connectorTransportItem) {
    // do nothing
  }
  
  @Override
  public TransportItemImportResult handleLooseEnds(Session session,
    Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
    // Null means there are no interactive actions; this type never builds any.
    return null;
  }
  

  @Override
  public Attribute getConnectorsRootAttr(Session session) {
    Attribute result = null;
    
    // This must name the same container that importConnector writes.
    result = ConnectorTransportItemHelper.getAttributeFromRegistry(
        session, "reddot.idea.auth.otdsauthentication");
    
    return result;
  }
  
  @Override
  public void importConnector(Session session, Attribute connectorAttr,
      ConnectorTransportItem connectorTransportItem) {
    // Load parent container
    Attribute rootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(
        session, "reddot.idea.auth.otdsauthentication");
    
    // Check if container contains already a reference to the provider
    Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorAttr.getName()); 
    // The earlier copy is removed before the append, so a re-import replaces it and the name stays
    // unique in the container.
    if (oldChild != null)
      BAO.Attribute().removeChild(rootAttr, oldChild);

    // Imported connector is deactivated
    Attribute activeAttr = BAO.Attribute().getChildByNameNoEx(connectorAttr, "active");
    // The flag is set only when the connector already has an "active" child; none is created
    // otherwise. This happens before the append and the write, so the stored copy is the
    // deactivated one.
    if (activeAttr != null) 
      BAO.Attribute().setValue(activeAttr, "false");
    
    // Set child provider
    BAO.Attribute().appendChild(rootAttr, connectorAttr);
    
    // Save parent container
    ConnectorTransportItemHelper.writeAttributeToRegistry(session, rootAttr);

  }
  

  @Override
  public void deletePasswordValue(Attribute connectorAttr) {
    // nothing to do in this case
  }

  @Override
  public void deleteUserNameValue(Attribute connectorAttr) {
    // nothing to do in this case
  }
}
