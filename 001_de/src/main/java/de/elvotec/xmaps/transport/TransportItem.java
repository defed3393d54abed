package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.io.Serializable;

/**
 * Interface for transport item implementations. gets called during data export and import
 **/
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 68093 $")
public interface TransportItem extends Serializable {

	/**
	 * Return a (unique) string considered as type of this transport object
	 *
	 * @return Identifer for this item
	 */
	String getTypeName();

	/**
	 * Return an ListDialogHelper containing information needed for creating the MRTM-GUI,
	 * otherwise return null if there should the default MRTM dialog should be used
	 */
	TransportItemDialogHelper getDialogHelper();

	/**
	 * Initialize the item with data that has been provided in the MRTM dialog. This will be additionally
	 * called during import to initialize the item with content from the temporary model
	 *
	 * @param dialogDataAttr Attribute containing the data
	 */
	void fromDialogData(Attribute dialogDataAttr);

	/**
	 * Initalize item with data from metadata. This will be called after the import model
	 * is read from the zip to enable the transport item for data manipulation before import.
	 *
	 * @param metadataAttr Attribute containing the data
	 */
	void fromMetadata(Attribute metadataAttr);

	/**
	 * The attribute that will be exported with the metadata
	 *
	 * @return never null, if attribute is null, an empty proxy attribute will be created
	 */
	Attribute getMetadata();

	/**
	 * Will be called during the export of the item to transport.
	 *
	 * @param rexSession
	 * @param context
	 */
	void exportItem(Session rexSession, TransportItemContext context, SingletonEnum serviceId);

	/**
	 * Will be called after the TRItem was initilaized from the tmp folder in the zip input stream.
	 *
	 * @param rexSession
	 * @return a TransportItemImportResult. If interactive actions are provided,
	 * they will be used by the MRTM Panel for additional Informations needed for user decision
	 * in the import dialog
	 */
	TransportItemImportResult importItem(Session rexSession, TransportItemContext context, SingletonEnum serviceId);

	/***
	 * Will be called, when the current object should be put into a import package
	 *
	 * @param rexSession The current session
	 * @param pObj       The object that can processed
	 * @param context    The transport item context
	 */
	TransportItemImportResult importObject(Session rexSession, Object pObj, TransportItemContext context);

	/**
	 * Set an interactive behavior action
	 *
	 * @param selectedItem from the GUI dialog
	 */
	void setInteractiveImportAction(String selectedItem);

	/**
	 * Get the information is the import is already final.
	 *
	 * @return true if the import is current, false if not
	 */
	boolean isFinished();

	/**
	 * Get the information is there shoul dbe a proecss info created after the last import item is processed
	 *
	 * @return true if a proecss info should be created, otherwise false
	 */
	boolean isProcessAfterImport();

	/**
	 * Get the key for a const resource
	 *
	 * @return the key for the const resource, which is used to fetch the resource from the resources
	 */
	String getResourceKey();

	/**
	 * Set an external configuration like an idea configuration.
	 */
	void setExternConfiguration();

	/**
	 * Will be called when the current item is processed
	 *
	 * @param rexSession The current session
	 * @param pi          The process info after we  have processed all items
	 */
	 void processImportObject(Session rexSession, ProcessInfo pi);
}
