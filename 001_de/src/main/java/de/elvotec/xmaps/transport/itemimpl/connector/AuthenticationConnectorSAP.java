/*
 * Transports SAP logon ticket connectors by putting the connector attribute into the registry
 * container "reddot.idea.auth.saplogonticket" and saving that container. Any child with the same
 * name is dropped first. handleLooseEnds always returns null, and because setExternConfiguration
 * is not overridden here, the superclass version applies.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationConnectorSAP extends ConnectorBaseTransportItem {

  /**
   * Subtype key, also read by AuthenticationConnectorSapTIDialogHelper; with the "trp-" prefix it
   * is the label resource key passed to the superclass.
   */
  public static final String AUTHENTICATION_SAP_CONNECTOR_TYPE = "authenticationConnectorSAP";
	
  public AuthenticationConnectorSAP() {
    super(AUTHENTICATION_SAP_CONNECTOR_TYPE, "trp-authenticationConnectorSAP");
  }
  
  @Override
  public String getConnectorSubtypeName() {
    return AUTHENTICATION_SAP_CONNECTOR_TYPE;
  }
  
  
  @Override
  public TransportItemDialogHelper getDialogHelper() {
    return new AuthenticationConnectorSapTIDialogHelper(this);
  }
  
  @Override
  public TransportItemImportResult handleLooseEnds(Session session,
    Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
    // Null means there are no interactive actions for SAP connectors.
    return null;
  }
  

  @Override
  public Attribute getConnectorsRootAttr(Session session) {
    Attribute result = null;
    
    // This must name the same container that importConnector writes.
    result = ConnectorTransportItemHelper.getAttributeFromRegistry(
        session, "reddot.idea.auth.saplogonticket");
    
    return result;
  }
  
  @Override
  public void importConnector(Session session, Attribute connectorAttr,
      ConnectorTransportItem connectorTransportItem) {
    // Load parent container
    Attribute rootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(
        session, "reddot.idea.auth.saplogonticket");
    
    // Check if container contains already a reference to the provider
    Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorAttr.getName()); 
    // The earlier copy is removed before the new one is appended, so re-importing keeps one child
    // per name in the container.
    if (oldChild != null)
      BAO.Attribute().removeChild(rootAttr, oldChild);

    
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
