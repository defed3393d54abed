/*
 * Registry-entry transport item specialised for collaboration settings. It fixes the type name,
 * resource key, dialog helper and registry path, and exportOnlyIfEntryExists always answers true.
 * Its handling of entries that already exist comes from one dialog value stored under a suffixed
 * key, overriding the inherited choice.
 */
package de.elvotec.xmaps.transport.itemimpl.collaborationsettings;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.itemimpl.registryentry.RegistryEntryTransportItem;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollaborationSettingsTransportItem extends RegistryEntryTransportItem {

	private static final String TYPE_NAME = "collaborationsettings";

	private static final long serialVersionUID = 1L;

	public CollaborationSettingsTransportItem() {
		setResourceKey("trp-collaborationsettings");
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see de.elvotec.xmaps.transport.TransportItem#getEntryExistsBehaviourKey()
	 */
	@Override
	public String getEntryExistsBehaviourKey() {
		// Appending the suffix keeps this item's setting stored apart from the value under the
		// inherited key.
		return super.getEntryExistsBehaviourKey() + "CollaborationSettings";
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see de.elvotec.xmaps.transport.TransportItem#getEntryExistsBehaviour(de.elvotec.dbaccess.idea.bb.attr.Attribute)
	 */
	@Override
	public String getEntryExistsBehaviour(Attribute dialogData) {
		// default is to overwrite; a positive dialog value skips the import
		String result = "overwriteAndContinueRecursively";

		// The value is looked up in dialogData under the suffixed key, so
		// overwriteAndContinueRecursively and doNotImport are the only possible results.
		if (BasicStringTool.isPositive(
				TransportPackageHelper.getUserAttributeValue(dialogData, getEntryExistsBehaviourKey()))) {
			result = "doNotImport";
		}
		return result;
	}

	/**
	 * @return collaboration settings dialog helper
	 */
	@Override
	public TransportItemDialogHelper getDialogHelper() {
		// A new helper is created on each call; the helper shown holds no state tied to this item.
		return new CollaborationSettingsTIDialogHelper();
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see de.elvotec.xmaps.transport.TransportItem#exportOnlyIfEntryExists()
	 */
	@Override
	public boolean exportOnlyIfEntryExists() {
		return true;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see de.elvotec.xmaps.transport.itemimpl.registryentry.RegistryEntryTransportItem#getPath()
	 */
	@Override
	public String getPath() {
		// Constant for every instance: a pattern under reddot.sc_medias ending in a wildcard.
		return "reddot.sc_medias.*";
	}

}
