/*
 * Checked exception with an optional message and no extra fields, so callers must catch or declare
 * it; it adds nothing beyond Exception.
 */
package de.elvotec.idea.apiutil.app.process;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
		revision = "$Revision: 61735 $",
		name = "$Name: 16.0.0.687_201612052302 $"
)
public class ProcessRemovalException extends Exception {

	private static final long serialVersionUID = -6486100803791979103L;

	public ProcessRemovalException() {
		super();
	}

	public ProcessRemovalException(String msg) {
		super(msg);
	}
}
