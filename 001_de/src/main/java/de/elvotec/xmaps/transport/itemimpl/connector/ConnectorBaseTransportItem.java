package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.SelectConnectorPrepareAction;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.List;

/**
 * Base class for connector transport items.
 *
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class ConnectorBaseTransportItem {

   private static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

   /**
    * Not set by the constructor, so it stays null until setConnectorName is called, and toString
    * prints "null" until then.
    */
   private String connectorName;
   private String connectorTypeName;
   private String typeResourceKey;

   protected ConnectorBaseTransportItem(String connectorTypeName, String typeResourceKey) {
      this.connectorTypeName = connectorTypeName;
      this.typeResourceKey = typeResourceKey;
   }

   /**
    * The implementing sub classes provide a dialog helper that returns
    * a dialog definition for the connectors transport package dialog
    * 
    * @return the dialog helper
    */
   public abstract TransportItemDialogHelper getDialogHelper();

   /**
    * Returns the name of the connector subtype.
    *
    * @return the connector subtype
    */
   public abstract String getConnectorSubtypeName();

   /**
    * Returns the subtype specific root attribute of the connectors.
    * This attribute is used to find the connector in the getConnectorAttr()
    * and to get connector entries in getConnectorEntries().
    * 
    * @param session
    * @return the connectors root attribute
    */
   public abstract Attribute getConnectorsRootAttr(Session session);

   /**
    * Empty implementation that can be overwritten by subclasses
    * if necessary (f.e. when additional data should be exported).
    * 
    * @param session
    * @param context
    * @param transportItem
    * @param zipEntryDataPrefix - the transport packages folder of the additional entries
    * 
    * @return the exported additional data
    */
   public String exportAdditionalData(Session session, TransportItemContext context, TransportItem item,
         String zipEntryDataPrefix, ProcessInfo pi) {
      // no action
      return null;
   }

   /**
    * Let the subclasses delete the user name value from the attribute if it is
    * unusable for the other side of remote connection or the value shouldn't be
    * exported
    * 
    * @param connectorAttr
    */
   public abstract void deleteUserNameValue(Attribute connectorAttr);

   /**
    * Let the subclasses delete the password value from the attribute if it is
    * unusable for the other side of remote connection or the value shouldn't be
    * exported
    * 
    * @param connectorAttr
    */
   public abstract void deletePasswordValue(Attribute connectorAttr);

   /**
    * Method to handle loose ends
    * 
    * @param connectorTransportItem
    * @return the import result
    */
   public abstract TransportItemImportResult handleLooseEnds(Session session, Attribute attr,
         ConnectorTransportItem connectorTransportItem);

   /**
    * Import of the connector to the cms.
    * 
    * @param connectorAttr
    * @param connectorTransportItem
    */
   public abstract void importConnector(Session session, Attribute connectorAttr,
         ConnectorTransportItem connectorTransportItem);

   /**
    * Returns a list of ConnectorEntry representing the key/value pairs
    * for the connectors of a certain type.
    * This method uses the method getConnectorsRootAttr()
    * to get the root attr of the connectors.
    * 
    * @param session
    * @return the connector entries
    */
   public List<SelectConnectorPrepareAction.ConnectorEntry> getConnectorEntries(Session session) {
      Attribute rootAttr = getConnectorsRootAttr(session);
      List<SelectConnectorPrepareAction.ConnectorEntry> result = ConnectorTransportItemHelper.getConnectorEntries(rootAttr);
      return result;
   }

   /**
    * Does nothing by default. Subclasses override it to adjust connector data before export.
    */
   public void setExternConfiguration(ConnectorTransportItem cti) {
      /*
       * This hook method allows to process the connectors additional data
       * (if there was some possibly!) before exporting the connectors transport package.
       * 
       * If you have, for example, a portlet connector with JDBC-settings
       * that should be manipulated so that the transport package handles
       * the connections to another server.
       * 
       * The attribute holding the JDBC-settings is accessible via the connector data.
       */
   }

   /**
    * Returns the attribute of a specific connector.
    * Can be overwritten by subclasses in special cases.
    * 
    * This method leaves it to the subclasses to set the connectors root attribute.
    * 
    * @param session
    * @param transportItem
    * @return the connector attribute or null if not found
    */
   public Attribute getConnectorAttr(Session session, TransportItem transportItem) {
      // The cast throws ClassCastException if the item is not a ConnectorTransportItem.
      ConnectorTransportItem connectorTransportItem = (ConnectorTransportItem) transportItem;
      Attribute result = null;
      Attribute connectorsRootAttr = getConnectorsRootAttr(session);

      // Get the name of the connector, connectorTypeName is the name of the db attribute under which
      // the connector name can be retrieved
      String connectorName = connectorTransportItem.getDialogDataValue(connectorTransportItem.getConnectorTypeName());
      // If the dialog holds no connector name, no lookup is done and the method returns null after
      // the trace log.
      if (connectorName != null) {
         result = BAO.Attribute().getChildByNameNoEx(connectorsRootAttr, connectorName);
      }

      if (result == null) {
         transport_packagesLogger.trace("connector not found name={}", new Object[]{connectorName});
      }
      return result;
   }

   /**
    * Default method that does nothing. Can be overwritten by subclasses if needed
    * (f.e. processing of the input done via the dialog).
    * 
    * @param session
    * @param context
    * @param listModel
    * @param currentConnectorAttr
    * @param attrName
    * @param newAttrValue
    */
   public void handleInputFromDialog(Session session, TransportItemContext context, ListComponentModel listModel,
         Attribute currentConnectorAttr, String attrName, String newAttrValue) {
      // no action
   }

   /**
    * Empty implementation that can be overwritten by subclasses
    * if necessary (f.e. when importing a database connector attribute
    * must be fixed to avoid exceptions). 
    * 
    * @param session
    * @param pi
    */
   public void processImportObject(Session session, ProcessInfo pi) {
      // no action
   }

   /**
    * Manages the do not export option of the user name
    * 
    * @param connectorAttr
    */
   public void handleExportOfUserNameAndPassword(Attribute connectorAttr,
         ConnectorTransportItem connectorTransportItem) {
      // Removal changes the connector attribute in place. Whether anything is actually removed
      // depends on the subclass, because some implement deletion as a no-op.
      if (BasicStringTool.isPositive(connectorTransportItem.getDialogDataValue("doNotExportUserName"))) {
         deleteUserNameValue(connectorAttr);
      }
      if (BasicStringTool.isPositive(connectorTransportItem.getDialogDataValue("doNotExportPassword"))) {
         deletePasswordValue(connectorAttr);
      }
   }

   /**
    * Manages the do not import option for the user name
    * 
    * @param connectorAttr
    */
   public void handleImportOfUserNameAndPassword(Attribute connectorAttr,
         ConnectorTransportItem connectorTransportItem) {
      // Uses separate dialog flags from export, so the two directions are controlled
      // independently.
      if (BasicStringTool.isPositive(connectorTransportItem.getDialogDataValue("doNotImportUserName"))) {
         deleteUserNameValue(connectorAttr);
      }
      if (BasicStringTool.isPositive(connectorTransportItem.getDialogDataValue("doNotImportPassword"))) {
         deletePasswordValue(connectorAttr);
      }
   }

   /**
    * Helper method to set an arbitrary attribute value (possibly located as a child of the connector attr)
    * 
    * @param connectorAttr
    * @param attrPath
    * @param value
    */
   public void setAttributeValue(Attribute connectorAttr, String attrPath, String value) {
      // A path that does not resolve is skipped without an error, so a misspelled path silently
      // leaves the value unchanged.
      Attribute attr = BAO.Attribute().getAttributeByNameNoEx(connectorAttr, attrPath);
      if (attr != null) {
         attr.setValue(value);
      }
   }
   /**
    * Getter for the connector type name.
    * 
    * @return the connector type name
    */
   public String getConnectorTypeName() {
      return connectorTypeName;
   }

   public String getTypeResourceKey() {
      return typeResourceKey;
   }

   public void setConnectorName(String connectorName) {
      this.connectorName = connectorName;
   }


   public String getConnectorName() {
     return connectorName;
   }

   @Override
   public String toString() {
      return "connectorName=" + this.connectorName + ", connectorTypeName=" + this.connectorTypeName;
   }
}
