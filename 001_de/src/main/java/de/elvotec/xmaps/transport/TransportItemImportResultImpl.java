/*
 * Mutable holder for an import result. The interactive action model stays null until
 * setInteractiveActions is called, and the getter returns whatever reference was last stored.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.gui.ListComponentModel;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class TransportItemImportResultImpl implements TransportItemImportResult {

	private ListComponentModel interactiveActions;

	@Override
	public ListComponentModel getInteractiveActions() {
		return this.interactiveActions;
	}


	public void setInteractiveActions(ListComponentModel interactiveActions) {
		this.interactiveActions = interactiveActions;
	}
}
