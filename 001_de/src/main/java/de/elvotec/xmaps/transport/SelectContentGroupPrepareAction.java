/*
 * Prepares a jump to the "xcontentgrp" groups-structure weblet for choosing one content group. It
 * writes the project id, the object type filter and the picker mode into the caller's request
 * parameter map. The session argument of the overload is not stored or used.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(
				revision="$Revision: 61735 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectContentGroupPrepareAction extends AbstractDialogHelperAction {

	private Map<String, String> requestParams;
	private String projectId;

	public WebletCallData execute(WebletSession session, Map<String, String> requestParams, String projectId) {
		this.requestParams = requestParams;
		this.projectId = projectId;

		return execute();
	}

	@Override
	public WebletCallData execute() {

		// The caller's map is changed in place and nothing is copied, so these entries stay in
		// that map after the call.
		requestParams.put("txProjectID", this.projectId);
		// show all objects and not only objects of specific types
		requestParams.put("paramType", Short.toString((short) -1));
		// This single-group action sends mode "6", while SelectContentGroupsPrepareAction sends
		// "5". Both are written as decimal strings.
		requestParams.put("xmaps.contentgroup.mode", Integer.toString(6));

		WebletCallData result = new WebletCallData("xcontentgrp", "groups structure", true);

		return result;
	}

}
