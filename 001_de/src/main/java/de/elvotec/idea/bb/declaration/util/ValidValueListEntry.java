/*
 * One allowed value, number, range or pattern; match tells whether a text satisfies it.
 */
package de.elvotec.idea.bb.declaration.util;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ValidValueListEntry {

  public boolean match(String value);

}
