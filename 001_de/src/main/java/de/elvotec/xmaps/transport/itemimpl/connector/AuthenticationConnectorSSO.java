/*
 * Transports single sign-on connectors into the registry container "reddot.idea.cmssso", replacing
 * any child with the same name. Each private key is a child of "privateKeys" with a
 * "digestPattern" and a "hiddenKey". These are imported as they are, or asked for when
 * "digestPatternAndKey" is "interactiveDialog". In that case handleLooseEnds builds two text-field
 * rows per key, named privateKeys.<item>.<child>. setExternConfiguration resets the choice to
 * "importValue", after which handleLooseEnds returns null.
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

import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationConnectorSSO extends ConnectorBaseTransportItem {

  /**
   * Subtype key, also read by AuthenticationConnectorSsoTIDialogHelper; with the "trp-" prefix it
   * is the resource key for the constructor label and the loose-ends title.
   */
  public static final String AUTHENTICATION_SSO_CONNECTOR_TYPE = "authenticationConnectorSSO";
	
  public AuthenticationConnectorSSO() {
    super(AUTHENTICATION_SSO_CONNECTOR_TYPE, "trp-authenticationConnectorSSO");
  }
  
  @Override
  public String getConnectorSubtypeName() {
    return AUTHENTICATION_SSO_CONNECTOR_TYPE;
  }
  
  
  @Override
  public TransportItemDialogHelper getDialogHelper() {
    return new AuthenticationConnectorSsoTIDialogHelper(this);
  }

  @Override
  public void setExternConfiguration(ConnectorTransportItem connectorTransportItem) {
    // replace the interactive dialog by importing the source values
    if ("interactiveDialog".equals(
            connectorTransportItem.getDialogDataValue("digestPatternAndKey"))) {
      // Only an exact "interactiveDialog" value is replaced; null or any other value stays
      // unchanged.
      connectorTransportItem.setDialogDataValue("digestPatternAndKey", "importValue");
    }
  }
  
  @Override
  public TransportItemImportResult handleLooseEnds(Session session,
    Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
    CisResourceBundle rsrc = session.getResourceBundle();
    TransportItemImportResultImpl result = null;
    
    // Example: for a connector named "Sso1" the title is the localized
    // "trp-authenticationConnectorSSO" label followed by ": 'Sso1'".
    String title = rsrc.get("trp-authenticationConnectorSSO") + ": '" + connectorTransportItem.getConnectorName() + "'";
    String[] columnHeaders = new String[] { "hdrType", "hdrValue" };
    ListComponentModel listCompModel = TransportPackageHelper.getInitialListModelForTextFieldImportActions(title, columnHeaders);
    
    // digest pattern /privateKeys/item/hiddenKey   
    if ("interactiveDialog".equals(
            connectorTransportItem.getDialogDataValue("digestPatternAndKey"))) {
      Attribute privateKeysAttr = null;
      privateKeysAttr = BAO.Attribute().getChildByNameNoEx(connectorAttr, "privateKeys");
      
      // Without a "privateKeys" child no rows are added, and the method returns null even though
      // the interactive choice is set.
      if (privateKeysAttr != null) {
        // The iterator is raw, so each element is cast to Attribute; the loop expects every child
        // of privateKeys to be one.
        Iterator iter = BAO.Attribute().getChildIterator(privateKeysAttr);
        while ( iter.hasNext() ) {
          Attribute itemAttr = (Attribute) iter.next();
          
          // handle attr: digestPattern          
          Attribute digestPatternAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "digestPattern");
          // A missing child is created and attached to the item, so this method also changes
          // connectorAttr. Each item has both children before its rows are built.
          if (digestPatternAttr == null) {
            digestPatternAttr = BAO.Attribute().newAttribute("digestPattern");
            BAO.Attribute().appendChild(itemAttr, digestPatternAttr);
          }
          // Example: an item named "k1" yields the row name "privateKeys.k1.digestPattern"; the
          // hiddenKey row below yields "privateKeys.k1.hiddenKey".
          String digestPatternName = "privateKeys." + itemAttr.getName() + "." + digestPatternAttr.getName();
          String digestPatternValue = digestPatternAttr.getValue();
          TransportPackageHelper.addTextfieldImportAction(listCompModel, digestPatternName, rsrc.get("hflCmsSSO-digestPattern"), 80, 150, false, digestPatternValue);
              
          // handle attr keyParam          
          Attribute keyParamAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "hiddenKey");
          if (keyParamAttr == null) {
            keyParamAttr = BAO.Attribute().newAttribute("hiddenKey");
            BAO.Attribute().appendChild(itemAttr, keyParamAttr);
          }
          String keyParamName = "privateKeys." + itemAttr.getName() + "." + keyParamAttr.getName();
          String keyParamValue = keyParamAttr.getValue();
          // This row differs from the digest pattern row in its name, its label and the true flag;
          // it is the only call in these connectors that passes true.
          TransportPackageHelper.addTextfieldImportAction(listCompModel, keyParamName, rsrc.get("hflCmsSSO-hiddenKey"), 80, 150, true, keyParamValue);
        }
      }
    }
    
       // create result TI if necessary
    if (listCompModel.getRowData().size() > 0) {
      // Example: two private-key items give four rows and a non-null result; no items give an
      // empty list and null.
      result = new TransportItemImportResultImpl();
      result.setInteractiveActions(listCompModel);
    }
    
    return result;
  }

  @Override
  public Attribute getConnectorsRootAttr(Session session) {
    Attribute result = null;
    
    // This must name the same container that importConnector writes.
    result = ConnectorTransportItemHelper.getAttributeFromRegistry(
        session, "reddot.idea.cmssso");
    
    return result;
  }
  
  @Override
  public void importConnector(Session session, Attribute connectorAttr,
      ConnectorTransportItem connectorTransportItem) {
    // Load parent container
    Attribute rootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(
        session, "reddot.idea.cmssso");
    
    // Check if container contains already a reference to the provider
    Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorAttr.getName()); 
    // The earlier copy is removed before the append, so a re-import replaces it rather than adding
    // a second child with that name.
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
