package com.weldero.deliveryserver.clustercommunication.model;

import de.elvotec.common.revision.RevisionInfo;

/**
 *  In order to refresh licence in all nodes
 */
@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class LicenceAction implements Action {
	/**
	 * Fixed UID keeps serialized instances compatible across nodes as long as the class shape is
	 * kept.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public ActionType getActionType() {
		return ActionType.LICENCE;
	}

}
