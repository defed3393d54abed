/*
 * Turns the content group that the group picker left in the session into its identity string. If
 * no group is stored, it returns the previous attribute value.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * WebletActionHelper. Implementation for Input-Field-Button = SelectContentGroup
 *
 */
@RevisionInfo(
				revision="$Revision: 61735 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectContentGroupProcessResultAction extends AbstractDialogHelperAction {
	private WebletSession session;

	private String oldAttrValue;

	public String execute(WebletSession session, String oldAttrValue) {
		this.session = session;
		this.oldAttrValue = oldAttrValue;

		return (String) execute();
	}

	@Override
	public Object execute() {
		String result = null;

		// The attribute is read and removed in one call, so a stored selection is consumed once. A
		// later call without a new selection falls back to oldAttrValue. The stored object must be
		// a ContentGroup for the cast to succeed.
		ContentGroup group = (ContentGroup) this.session.removeAttribute("session.contentgroup.select.group");
		if (group != null) {
			result = BAO.ContentGroup().getIdentity(group);
		} else {
			result = this.oldAttrValue;
		}

		return result;
	}
}
