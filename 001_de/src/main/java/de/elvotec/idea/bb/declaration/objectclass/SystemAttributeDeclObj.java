/*
 * Declares a system attribute under the fixed name "__SystemAttribute__" with the base seven
 * standard parameters. Only the four-argument constructor exists, so the class name is always set.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;

/**
 * SystemAttribute.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SystemAttributeDeclObj extends AttributeDeclObj {

	public SystemAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__SystemAttribute__",
				path,
				currentValue,
				newValue,
				argValue);
	}

	public String getName() {
		return "__SystemAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}
}
