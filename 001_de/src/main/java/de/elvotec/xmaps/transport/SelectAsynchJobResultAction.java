/*
 * Reads the outcome of the job-selection dialog and returns the chosen job name. The pick list is
 * removed from the session first. The status parameter then decides the result: "itemSelected"
 * returns the result parameter, "noneSelected" returns an empty string, and any other status,
 * including a missing one, keeps the previous value.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(
				revision="$Revision: 61735 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectAsynchJobResultAction extends AbstractDialogHelperAction {
	private WebletSession session;

	private DSWebletRequest req;

	private String oldAttrValue;

	public String execute(WebletSession session, DSWebletRequest req, String oldAttrValue) {
		this.session = session;
		this.req = req;
		this.oldAttrValue = oldAttrValue;
		return (String) execute();
	}

	@Override
	public Object execute() {
		String result = "";

		session.removeAttribute("indexingtask.selectable_values");
		String selectionStatus = req.getParameter("txIndexTask-ItemSelectionStatus");
		// Each dialog parameter is removed right after it is read, so it is consumed only once.
		req.removeParameter("txIndexTask-ItemSelectionStatus");
		if ("itemSelected".equals(selectionStatus)) {
			result = req.getParameter("txIndexTask-ItemSelectionResult");
			req.removeParameter("txIndexTask-ItemSelectionResult");
		} else if ("noneSelected".equals(selectionStatus)) {
			result = "";
		} else {
			// Reached on cancel or when no status was sent, so the attribute keeps its earlier
			// value.
			result = this.oldAttrValue;
		}

		return result;
	}
}
