/*
 * Prepares the multi-select content-group picker. It splits the previous multi-value string into a
 * set of preselected groups and stores that set in the session under
 * "de.elvotec.xmaps.db.ExportWeblet.groups". It then writes the project id and mode "5" into the
 * request parameters and returns call data for "xcontentgrp".
 * SelectContentGroupsProcessResultAction later removes that set and joins it back into one string.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

@RevisionInfo(
				revision="$Revision: 61735 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectContentGroupsPrepareAction extends AbstractDialogHelperAction {
	private WebletSession session;

	private String oldValue;
	private String projectId;
	private Map requestParams;

	public WebletCallData execute(WebletSession session, String oldValue, String projectId, Map requestParams) {
		this.session = session;
		this.oldValue = oldValue;
		this.projectId = projectId;
		this.requestParams = requestParams;

		return execute();
	}

	@Override
	public WebletCallData execute() {

		Set<String> selectedGroups = new HashSet<String>();

		// A null or empty old value leaves the set empty, so nothing is preselected.
		// StringTokenizer treats each separator character as a delimiter and skips empty tokens,
		// and the HashSet collapses repeated names.
		if (oldValue != null && oldValue.length() != 0) {
			StringTokenizer st = new StringTokenizer(oldValue, AttributeConstants.MULTIVALUE_SEPARATOR_TRIM);
			while (st.hasMoreTokens()) {
				selectedGroups.add(st.nextToken());
			}
		}
		// The cast holds because HashSet is Serializable. The set is stored even when it is empty.
		session.putValue("de.elvotec.xmaps.db.ExportWeblet.groups", (Serializable) selectedGroups);
		requestParams.put("txProjectID", this.projectId);
		requestParams.put("xmaps.contentgroup.mode", Integer.toString(5));

		WebletCallData result = new WebletCallData("xcontentgrp", "groups structure", true);

		return result;
	}

}
