/*
 * A test applied either to a whole table line or to a single string value.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface Criteria {
	
	public boolean matches(TableLine line);
	
	public boolean matches(String value);
}
