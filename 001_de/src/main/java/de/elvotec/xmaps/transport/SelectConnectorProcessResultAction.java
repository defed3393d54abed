/*
 * Reads the outcome of the connector-selection dialog from the request and returns the selected
 * connector name. It removes the pick list from the session and consumes the status and result
 * parameters. If the dialog sent neither "itemSelected" nor "noneSelected", it falls back to the
 * attribute value passed to the constructor.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(
				revision="$Revision: 61735 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectConnectorProcessResultAction extends AbstractDialogHelperAction {
	private WebletSession session;
	private DSWebletRequest request;
	private String oldAttrValue;

	public SelectConnectorProcessResultAction(WebletSession session, DSWebletRequest request, String oldAttrValue) {
		this.session = session;
		this.request = request;
		this.oldAttrValue = oldAttrValue;
	}

	@Override
	public Object execute() {
		String result = "";

		this.session.removeAttribute("indexingtask.selectable_values");
		String selectionStatus = request.getParameter("txIndexTask-ItemSelectionStatus");
		request.removeParameter("txIndexTask-ItemSelectionStatus");

		// "itemSelected" returns the result parameter, and "noneSelected" clears the value to "".
		// A null status fails both equals checks and keeps oldAttrValue.
		if ("itemSelected".equals(selectionStatus)) {
			result = request.getParameter("txIndexTask-ItemSelectionResult");
			request.removeParameter("txIndexTask-ItemSelectionResult");
		} else if ("noneSelected".equals(selectionStatus)) {
			result = "";
		} else {
			result = this.oldAttrValue;
		}

		return result;
	}
}
