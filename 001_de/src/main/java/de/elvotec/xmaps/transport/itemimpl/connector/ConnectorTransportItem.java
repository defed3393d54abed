package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Transport item of type "connector": one connector (database, repository, authentication, ...)
 * of the registry. The kind of connector is given by its connector type (subtype, a
 * {@link ConnectorBaseTransportItem}), which does the type specific work.
 * <p>
 * The dialog data of the item holds a sub dialog named by the connector type (e.g.
 * "databaseConnector"); its child of the same name holds the name of the connector, the other
 * children the options of the dialog of that type.
 */
public class ConnectorTransportItem extends AbstractTransportItem {

    private static final long serialVersionUID = 1L;

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    private static final String TYPE_NAME = "connector";

    /** Dialog option: do not import the connector if one of the same name exists. */
    private static final String DO_NOT_IMPORT = "doNotImportIfObjectExists";

    /** The connector types by type name, in display order. */
    private transient ListOrderedMap connectorTypes;

    /** The connector type of this item, or null while none is chosen. */
    private String connectorTypeName;

    /** The attribute holding the dialog values of the connector type. */
    private Attribute dialogValuesAttr;

    /** Set by the connector type when the connector is not to be imported. */
    private boolean doNotImport;

    /** The imported connector waiting for the answer of an interactive dialog. */
    private Attribute pendingConnectorAttr;

    public ConnectorTransportItem() {
        setResourceKey("trp-connector");
        // The map is transient, so readObject builds it again the same way.
        connectorTypes = ConnectorTransportUtils.initConnectorTypes();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // After deserialization the transient map is null. It must be rebuilt before
        // getConnectorInstance is called.
        connectorTypes = ConnectorTransportUtils.initConnectorTypes();
        // connectorTypeName is serialized, but the rebuilt subtype has to be given its connector
        // name again.
        ConnectorBaseTransportItem subtype = getConnectorInstance(connectorTypeName);
        if (subtype != null) {
            subtype.setConnectorName(getConnectorName());
        }
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * @return all connector types, in display order
     */
    @SuppressWarnings("unchecked")
    public List<ConnectorBaseTransportItem> getAllConnectorTypes() {
        // A copy, so changes to the returned list do not touch the type map.
        return new ArrayList<ConnectorBaseTransportItem>(connectorTypes.values());
    }

    /**
     * @param typeName the connector type name, e.g. "databaseConnector"
     * @return the connector type of that name, or null if there is none
     */
    public ConnectorBaseTransportItem getConnectorInstance(String typeName) {
        // A null type name gives null without consulting the map.
        return typeName == null ? null : (ConnectorBaseTransportItem) connectorTypes.get(typeName);
    }

    /**
     * @return the connector type name of this item, or null while none is chosen
     */
    public String getConnectorTypeName() {
        return connectorTypeName;
    }

    /**
     * @return the name of the connector, as entered in the dialog
     */
    public String getConnectorName() {
        // The name is stored under the child named by the type name, so it is null while no type
        // is chosen.
        return getDialogDataValue(connectorTypeName);
    }

    /**
     * @return the dialog helper of the connector type; without a type, the dialog that offers
     *         one sub dialog per connector type
     */
    @Override
    public TransportItemDialogHelper getDialogHelper() {
        ConnectorBaseTransportItem subtype = getConnectorInstance(connectorTypeName);
        // A new helper is built on each call from the current type list.
        return subtype != null ? subtype.getDialogHelper() : new ConnectorTypesDialogHelper(getAllConnectorTypes());
    }

    @Override
    public void fromDialogData(Attribute dialogData) {
        super.fromDialogData(dialogData);
        // Reset first, so that dialog data without a known type child leaves the item untyped with
        // its values read from dialogData itself.
        connectorTypeName = null;
        dialogValuesAttr = dialogData;
        if (dialogData != null) {
            Iterator<Attribute> iter = BAO.Attribute().getChildIterator(dialogData);
            // Stops at the first child named like a known type. Later type children are ignored.
            while (iter != null && iter.hasNext() && connectorTypeName == null) {
                Attribute child = iter.next();
                if (connectorTypes.containsKey(child.getName())) {
                    connectorTypeName = child.getName();
                    // a sub dialog of the type holds the values, else they stand beside it
                    if (!child.childsIsEmpty()) {
                        dialogValuesAttr = child;
                    }
                }
            }
        }
        // Done after dialogValuesAttr is settled, because getConnectorName reads from it.
        ConnectorBaseTransportItem subtype = getConnectorInstance(connectorTypeName);
        if (subtype != null) {
            subtype.setConnectorName(getConnectorName());
        }
    }

    /**
     * Reads the item from its metadata: the dialog data kept there by {@link #getMetadata()}.
     */
    @Override
    public void fromMetadata(Attribute metadataAttr) {
        Attribute dialogData = null;
        // Only the first child of originalDialogDataAttr is used. Without one,
        // fromDialogData(null) leaves the item without a type.
        Attribute original = BAO.Attribute().getChildByNameNoEx(metadataAttr, "originalDialogDataAttr");
        if (original != null) {
            Iterator<Attribute> iter = BAO.Attribute().getChildIterator(original);
            if (iter != null && iter.hasNext()) {
                dialogData = iter.next();
            }
        }
        fromDialogData(dialogData);
    }

    /**
     * @return the value of the given option of the dialog, or null if it is not set
     */
    public String getDialogDataValue(String name) {
        String result = null;
        // Null before any dialog data is read or for a null name, rather than an exception.
        if (dialogValuesAttr != null && name != null) {
            result = BAO.Attribute().getChildValueNoEx(dialogValuesAttr, name);
        }
        return result;
    }

    /**
     * Sets an option of the dialog (e.g. to turn an interactive choice into a fixed one).
     */
    public void setDialogDataValue(String name, String value) {
        // Ignored while there is no dialog data. A missing option is appended as a new child, and
        // an existing one is changed in place.
        if (dialogValuesAttr != null && name != null) {
            Attribute attr = BAO.Attribute().getChildByNameNoEx(dialogValuesAttr, name);
            if (attr == null) {
                BAO.Attribute().appendChild(dialogValuesAttr, BAO.Attribute().newAttribute(name, value));
            } else {
                attr.setValue(value);
            }
        }
    }

    /**
     * Marks the connector as not to be imported.
     */
    public void setDoNotImportToTrue() {
        doNotImport = true;
    }

    /**
     * @return true if the connector is not to be imported
     */
    public boolean isDoNotImportTrue() {
        return doNotImport;
    }

    /**
     * @return the line that reports this item, e.g. "Database connector: 'mydb'"
     */
    public String getReportLine(String connectorDisplayName, String connectorName) {
        // E.g. ("Database connector", "mydb") gives "Database connector: 'mydb'". A null name
        // shows as 'null'.
        return connectorDisplayName + ": '" + connectorName + "'";
    }

    @Override
    public void setExternConfiguration() {
        ConnectorBaseTransportItem subtype = getConnectorInstance(connectorTypeName);
        if (subtype != null) {
            subtype.setExternConfiguration(this);
        }
    }

    /**
     * Imports the connector read from the package (an {@link Attribute}). Loose ends of the
     * connector type may first need an interactive dialog; then the dialog is returned and the
     * import goes on when this method is called again after the dialog.
     */
    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        TransportItemImportResult result = null;
        ConnectorBaseTransportItem subtype = getConnectorInstance(connectorTypeName);
        String processInfoKey = context.getProcessInfoKey();
        // Uses the raw type name, because the localized name needs a subtype. It is replaced below
        // once the subtype is known.
        String reportLine = getReportLine(connectorTypeName, getConnectorName());
        if (subtype == null) {
            // An unknown or missing type is reported as failed and the item is finished. Nothing
            // is imported and null is returned.
            updateProcessInfoError(session, processInfoKey, reportLine + " - FAILED unknown connector type", false);
            setFinished(true);
            return null;
        }
        reportLine = getReportLine(session.getResourceBundle().get(subtype.getTypeResourceKey()), getConnectorName());
        updateProcessInfoDetails(session, processInfoKey, reportLine);

        Attribute connectorAttr;
        // pendingConnectorAttr tells the first call apart from the call after the interactive
        // dialog.
        if (pendingConnectorAttr == null) {
            connectorAttr = (Attribute) importObject;
            subtype.handleImportOfUserNameAndPassword(connectorAttr, this);
            // The import is skipped only when the option is set and a connector of that name
            // already exists. User name and password are handled before this check.
            if (BasicStringTool.isPositive(getDialogDataValue(DO_NOT_IMPORT)) && subtype.getConnectorAttr(session, this) != null) {
                addToReport(session, reportLine + " - not imported, exists", context, false);
                setFinished(true);
                return null;
            }
            result = subtype.handleLooseEnds(session, connectorAttr, this);
            // A result without interactive actions does not pause the import. It is returned at
            // the end, after the import.
            if (result != null && result.getInteractiveActions() != null) {
                // wait for the answer of the dialog
                pendingConnectorAttr = connectorAttr;
                // The item is not marked finished here, so it is called again after the dialog.
                return result;
            }
        } else {
            // back from the interactive dialog
            connectorAttr = pendingConnectorAttr;
            // Cleared at once, so a later call starts a fresh import.
            pendingConnectorAttr = null;
            // "doNotImport" is the value of the second choice built by
            // ConnectorTransportItemHelper.doInteractiveDialogImportOrNotImport.
            if ("doNotImport".equals(getInteractiveImportAction())) {
                setDoNotImportToTrue();
            }
            ListComponentModel listModel = (ListComponentModel) context.get("rde.trpackage.listComponentModel");
            if (listModel != null && listModel.getTextfieldParams() != null) {
                for (Map.Entry<String, String> input : listModel.getTextfieldParams().entrySet()) {
                    // Each text field value is written into the connector attribute before the
                    // subtype handles the input.
                    subtype.setAttributeValue(connectorAttr, input.getKey(), input.getValue());
                    subtype.handleInputFromDialog(session, context, listModel, connectorAttr, input.getKey(), input.getValue());
                }
            }
            result = null;
        }

        // doNotImport can be set by the subtype while handling loose ends or by the dialog answer.
        // Nothing in this class resets it.
        if (isDoNotImportTrue()) {
            addToReport(session, reportLine + " - not imported", context, false);
        } else {
            subtype.importConnector(session, connectorAttr, this);
            addToReport(session, reportLine + " - imported", context, false);
            transport_packagesLogger.debug("connector imported type={}, name={}", connectorTypeName, getConnectorName());
        }
        // Finished in both branches. The result may still be non-null when it carried no
        // interactive actions.
        setFinished(true);
        return result;
    }

    @Override
    public void processImportObject(Session session, ProcessInfo processInfo) {
        ConnectorBaseTransportItem subtype = getConnectorInstance(connectorTypeName);
        if (subtype != null) {
            subtype.processImportObject(session, processInfo);
        }
    }

    @Override
    public String toString() {
        return "ConnectorTransportItem{connectorTypeName=" + connectorTypeName + ", connectorName=" + getConnectorName() + '}';
    }

    /**
     * Dialog of a connector item whose type is not chosen yet: one sub dialog per connector type,
     * each named by the type and defined by the dialog helper of that type.
     */
    private static class ConnectorTypesDialogHelper extends TransportItemDialogHelper {

        private static final long serialVersionUID = 1L;

        private final String[][] definition;

        ConnectorTypesDialogHelper(List<ConnectorBaseTransportItem> types) {
            // One row per connector type, in display order.
            definition = new String[types.size()][];
            for (int i = 0; i < definition.length; i++) {
                String typeName = types.get(i).getConnectorTypeName();
                // Row layout {attribute name, action, element type, display mode, value, label
                // key, text}. The type name is both the sub dialog name and its label key, which
                // is how fromDialogData finds the chosen type.
                definition[i] = new String[] { typeName, null, "cis-dyndialogue", "display-ever", null, typeName, null };
            }
        }

        @Override
        public String[][] getDialogDefinition() {
            return definition;
        }
    }
}
