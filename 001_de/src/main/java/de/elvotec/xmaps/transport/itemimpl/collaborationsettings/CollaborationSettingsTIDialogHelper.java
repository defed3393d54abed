/*
 * Defines the dialog for a collaboration-settings transport item and chooses which toolbar buttons
 * the edit dialog shows. getDialogDefinition returns three rows. actionToolbar computes a button
 * value and then delegates to the sub-dialog helper's own actionToolbar.
 */
package de.elvotec.xmaps.transport.itemimpl.collaborationsettings;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormToolbar;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollaborationSettingsTIDialogHelper extends TransportItemDialogHelper {

	private static final long serialVersionUID = 1L;

	@Override
	public String[][] getDialogDefinition() {
		// The entry-exists checkbox carries the same CollaborationSettings suffix that
		// CollaborationSettingsTransportItem appends to its entry-exists key.
		String[][] result = new String[][] {
				{"CollaborationSettingsText", null, "cis-label", "display-never", "A", "B", null},
				{"transport_groups", null, "cis-text", "display-ever", null, null, null},
				{"entryExistsBehaviourCollaborationSettings", null, "cis-checkbox", "display-ever", null, null, null} };
		return result;
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 * @see de.elvotec.xmaps.transport.gui.TransportItemDialogHelper#actionToolbar(de.elvotec.idea.bb.weblet.support.AttributeDialogHelper,
	 *      de.elvotec.idea.bb.weblet.support.WebletSession,
	 *      de.elvotec.idea.bb.weblet.support.webform.WebFormToolbar, boolean, int)
	 */
	@Override
	public void actionToolbar(AttributeDialogHelper subDiaHelper, WebletSession session, WebFormToolbar toolBar,
			boolean isInfo, int buttonFlags) {
		// button flags: full set by default, reduced set once the edited attribute has children
		int buttons = 15;
		// A caller value of 0 is passed through unchanged and takes precedence over the child
		// check. Any other caller value is replaced: for example, 7 becomes 2 if the edited
		// attribute has children and 15 if it has none.
		if (buttonFlags == 0) {
			buttons = buttonFlags;
		} else if (!subDiaHelper.getEditAttribute().childsIsEmpty()) {
			buttons = 2;
		}
		subDiaHelper.actionToolbar(session, toolBar, isInfo, buttons);
	}
}
