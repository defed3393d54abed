/*
 * Takes the group set that the picker left in the session and returns it as one sorted string
 * joined with MULTIVALUE_SEPARATOR_TRIM. If no set is stored, it returns an empty string.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

@RevisionInfo(
				revision="$Revision: 61735 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectContentGroupsProcessResultAction extends AbstractDialogHelperAction {
	private WebletSession session;

	public String execute(WebletSession session) {
		this.session = session;

		return execute();
	}

	@Override
	public String execute() {

		StringBuilder result = new StringBuilder("");

		// The set is removed from the session as it is read, so a second call returns "". The
		// unchecked cast expects a set of Strings.
		Set<String> groups = (Set<String>) session.removeValue("de.elvotec.xmaps.db.ExportWeblet.groups");
		if (null != groups) {
			// make it sorted
			SortedSet<String> sortedGroups = new TreeSet<String>(groups);
			for (Iterator<String> iter = sortedGroups.iterator(); iter.hasNext();) {
				String currentGroup = iter.next();
				result.append(currentGroup);
				// The separator goes only between items, never after the last one. For example,
				// {"b", "a"} becomes "a", then the separator, then "b".
				if (iter.hasNext()) {
					result.append(AttributeConstants.MULTIVALUE_SEPARATOR_TRIM);
				}
			}
		}
		return result.toString();
	}
}
