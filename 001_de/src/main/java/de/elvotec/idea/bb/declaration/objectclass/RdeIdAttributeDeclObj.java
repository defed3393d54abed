/*
 * Declares an attribute under the fixed name "__RdeIdAttribute__" with the base seven standard
 * parameters. Only the four-argument constructor exists, so the class name is always set.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RdeIdAttributeDeclObj extends AttributeDeclObj {

	public RdeIdAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__RdeIdAttribute__", path, currentValue, newValue, argValue);
	}

	public String getName() {
		return "__RdeIdAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}
}
