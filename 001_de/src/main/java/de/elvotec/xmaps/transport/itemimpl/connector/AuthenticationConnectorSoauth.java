/*
 * Describes socialAuth authentication connectors for transport packages. The type name given to
 * the base class is also the dialog data key under which getConnectorAttr reads the chosen
 * connector name. Both lookup and import work on the registry node
 * reddot.idea.auth.socialauthentication. The user name, password and extern configuration hooks do
 * nothing and there are no loose ends, so import only swaps the connector's child under that node
 * and writes the node back.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

/**
 * Transport item for socialAuth authentication connectors
 *
 */

@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationConnectorSoauth extends ConnectorBaseTransportItem {

   public static final String AUTHENTICATION_SSO_CONNECTOR_TYPE = "authenticationConnectorSoauth";

   public AuthenticationConnectorSoauth() {
      // The type name is also the name attribute of AuthenticationConnectorSoauthTIDialogHelper,
      // and the resource key is that name with the prefix trp-.
      super(AUTHENTICATION_SSO_CONNECTOR_TYPE, "trp-"+AUTHENTICATION_SSO_CONNECTOR_TYPE);
   }

   @Override
   public String getConnectorSubtypeName() {
      return AUTHENTICATION_SSO_CONNECTOR_TYPE;
   }

   @Override
   public Attribute getConnectorsRootAttr(Session session) {
      Attribute result = ConnectorTransportItemHelper.getAttributeFromRegistry(session,
            "reddot.idea.auth.socialauthentication");
      return result;
   }

   @Override
   public TransportItemDialogHelper getDialogHelper() {
      return new AuthenticationConnectorSoauthTIDialogHelper(this);
   }

   
   @Override
   public void deleteUserNameValue(Attribute connectorAttr) {
      // no action
   }

   @Override
   public void deletePasswordValue(Attribute connectorAttr) {
      // no action
   }

   /**
    * Returning null means this type gives no loose-end result, which is why its dialog helper has
    * no loose-end fieldset.
    */
   @Override
   public TransportItemImportResult handleLooseEnds(Session session, Attribute connectorAttr,
         ConnectorTransportItem connectorTransportItem) {
      // no loose ends here
      return null;
   }

   @Override
   public void importConnector(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
      // replace the old child
      Attribute rootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(session,
            "reddot.idea.auth.socialauthentication");

      // Removing the same-named entry first leaves one child for this connector name instead of
      // the old one beside the new one.
      Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorAttr.getName());
      if (oldChild != null) {
         BAO.Attribute().removeChild(rootAttr, oldChild);
      }
      BAO.Attribute().appendChild(rootAttr, connectorAttr);

      // The changed root is written back so the swap takes effect in the registry;
      // connectorTransportItem is not used here.
      ConnectorTransportItemHelper.writeAttributeToRegistry(session, rootAttr);
   }

   @Override
   public void setExternConfiguration(ConnectorTransportItem cti) {
      // no action
   }

}
